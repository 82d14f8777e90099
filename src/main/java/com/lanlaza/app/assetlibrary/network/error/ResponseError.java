/*
 * Wraps a Volley network response in an error type without adding any data of its own.
 */
package com.lanlaza.app.assetlibrary.network.error;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class ResponseError extends VolleyError {
    public ResponseError(NetworkResponse response) {
        super(response);
    }
}

/*
 * Keeps one Volley request queue for the whole process and passes network errors on to a tracker
 * that may be set later. getInstance creates the queue lazily from the application context while
 * holding a lock. add hands requests to the queue, and reportNetworkError does nothing until
 * setITrackingEvent has supplied a tracker.
 */
package com.lanlaza.app.assetlibrary.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.general.task.Task;

/**
 * The process-wide Volley request queue. Failed requests are reported to the tracker.
 */
public class KMVolley {
    private static KMVolley sInstance;

    private final RequestQueue mRequestQueue;
    private ITrackingEvent mTrackingEvent;

    private KMVolley(Context context) {
        // Built from its parts: Volley.newRequestQueue also reaches the legacy Apache HTTP stack.
        mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        // Starts the cache and network dispatcher threads; without this, added requests would wait
        // forever. NoCache keeps no responses on disk.
        mRequestQueue.start();
    }

    public static synchronized KMVolley getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KMVolley(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setITrackingEvent(ITrackingEvent trackingEvent) {
        mTrackingEvent = trackingEvent;
    }

    public <T> Request<T> add(Request<T> request) {
        return mRequestQueue.add(request);
    }

    public void reportNetworkError(String url, IRequest request, Task.TaskError error) {
        if (mTrackingEvent != null) {
            mTrackingEvent.reportNetworkError(url, request, error);
        }
    }
}

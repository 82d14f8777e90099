package com.lanlaza.app.assetlibrary.network;

/**
 * A request sent to the store server, as it appears in error reports.
 */
public interface IRequest {
    /**
     * @return a one-line description of the request
     */
    String getReport();
}

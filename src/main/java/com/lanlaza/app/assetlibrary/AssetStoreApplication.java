/*
 * Interface with two methods: one returns an ITrackingEvent instance and the other returns the
 * class of a service extending AssetManageService.
 */
package com.lanlaza.app.assetlibrary;

import com.lanlaza.app.assetlibrary.service.AssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;

public interface AssetStoreApplication {
    ITrackingEvent getTrackingEvent();

    Class<? extends AssetManageService> getServiceClass();

}

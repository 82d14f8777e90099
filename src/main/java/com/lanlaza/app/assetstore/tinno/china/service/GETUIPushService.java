package com.lanlaza.app.assetstore.tinno.china.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the push SDK runs in (handed to PushManager.initialize). Messages reach the app
 * through PushIntentService; this service offers no binding of its own.
 */
public class GETUIPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

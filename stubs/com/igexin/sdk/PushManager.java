/*
 * Stand-in for the Getui push SDK's PushManager (com.igexin.sdk), which is not available to the
 * build. It starts the push service the app hands to initialize (the SDK runs in it) and keeps the
 * GTIntentService that receives pushes. A push arrives by starting that intent service with a
 * payload (see push()); the launcher or a test plays the push server.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

public class PushManager {
    private static final PushManager sInstance = new PushManager();

    private Class<? extends GTIntentService> mIntentService;

    public static PushManager getInstance() {
        return sInstance;
    }

    public <T extends Service> void initialize(Context context, Class<T> pushService) {
        context.startService(new Intent(context, pushService));
    }

    public <T extends GTIntentService> void registerPushIntentService(Context context, Class<T> intentService) {
        mIntentService = intentService;
    }

    /**
     * Delivers a transmitted message: starts the registered intent service with the payload.
     * Returns false when no intent service has been registered yet.
     */
    public boolean push(Context context, byte[] payload) {
        if (mIntentService == null) {
            return false;
        }
        context.startService(new Intent(context, mIntentService).putExtra(GTIntentService.EXTRA_PAYLOAD, payload));
        return true;
    }
}

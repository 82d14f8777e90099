package com.lanlaza.app.assetstore.tinno.china;

import com.lanlaza.app.assetlibrary.model.StoreInfo;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;
import com.lanlaza.app.general.task.ResultTask;

/** What the user did on an earlier start, so the store opens straight on its main screen. */
final class StoreUser {
    private StoreUser() {
    }

    /** The user agreed to the store's current terms. */
    static void agreedToTerms(StoreHost host) {
        ResultTask<StoreInfo> info = AssetStoreSession.getInstance(host.app).getStoreInfo();
        host.waitUntil(() -> info.getResult() != null);
        DefaultPreferenceManager.setNewTermsOfService(host.app, info.getResult());
        DefaultPreferenceManager.setCheckTermsOfServices(host.app, true);
    }
}

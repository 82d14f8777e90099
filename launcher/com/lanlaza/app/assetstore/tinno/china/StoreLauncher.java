package com.lanlaza.app.assetstore.tinno.china;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the store as the editor does, under Robolectric (README, "Start"). Arguments are the
 * editor's extras as key=value, e.g. AssetID=101 MultiSelect=false.
 */
public class StoreLauncher {
    public static void main(String[] args) {
        System.setProperty("store.start.extras", String.join(" ", args));
        Result result = new JUnitCore().run(StoreStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

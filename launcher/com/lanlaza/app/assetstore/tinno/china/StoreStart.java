package com.lanlaza.app.assetstore.tinno.china;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The start, run by StoreLauncher (not a test): the editor opens the store, and each screen it
 * shows is printed and saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreStart {
    @Test
    public void start() throws Exception {
        String extras = System.getProperty("store.start.extras", "").trim();
        StoreHost host = new StoreHost();
        System.out.println("Store API server: " + host.server.getUrl());
        host.open(extras.isEmpty() ? new String[0] : extras.split("\\s+"));
        // The screen is up once what it shows stops changing.
        String[] last = {""};
        long[] since = {System.currentTimeMillis()};
        host.waitUntil(() -> {
            String now = String.valueOf(StoreHost.visibleTexts(host.top()));
            if (!now.equals(last[0])) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 1500;
        });
        int n = 0;
        for (int i = 0; i < host.activities.size(); i++) {
            Activity screen = host.activities.get(i).get();
            if (screen.getWindow().getDecorView().getWidth() == 0) {
                continue;
            }
            File png = new File("target/screens", (++n) + "-" + screen.getClass().getSimpleName() + ".png");
            StoreHost.screenshot(screen, png);
            System.out.println("== " + screen.getClass().getName() + (screen.isFinishing() ? " (closed)" : "") + " -> " + png);
        }
        List<String> texts = StoreHost.visibleTexts(host.top());
        System.out.println("== In front: " + host.top().getClass().getName());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        host.stop();
    }
}

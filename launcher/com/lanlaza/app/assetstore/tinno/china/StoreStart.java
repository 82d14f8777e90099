package com.lanlaza.app.assetstore.tinno.china;

import android.app.Activity;

import com.lanlaza.app.tinnoui.AppResources;
import com.lanlaza.app.tinnoui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start, run by StoreLauncher (not a test): the editor opens the store (on a first start the
 * user agrees to the terms page), and each screen it shows is printed and saved under target/screens/.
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
        settle(host);
        // The user's one step on a first start: agreeing to the terms page the store shows.
        if (host.top() instanceof WebViewActivity) {
            System.out.println("== The user agrees to the terms.");
            host.top().findViewById(AppResources.Id.btn_webview_close).performClick();
            settle(host);
        }
        int n = 0;
        for (int i = 0; i < host.activities.size(); i++) {
            Activity screen = host.activities.get(i).get();
            if (screen.getWindow().getDecorView().getWidth() == 0) {
                continue;
            }
            File png = new File("target/screens", (++n) + "-" + screen.getClass().getSimpleName() + ".png");
            StoreHost.screenshot(screen, png);
            System.out.println("== " + screen.getClass().getName() + (screen.isFinishing() ? " (closed)" : "") + " -> " + png);
            for (String text : StoreHost.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
        }
        System.out.println("== In front: " + host.top().getClass().getName());
        host.stop();
    }

    /** Runs until the screen in front stops changing what it shows. */
    private static void settle(StoreHost host) {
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
    }
}

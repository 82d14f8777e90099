package com.lanlaza.app.assetstore.tinno.china;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlaza.app.assetlibrary.network.KMVolley;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;
import com.lanlaza.app.assetlibrary.service.AssetManageService;
import com.lanlaza.app.assetlibrary.ui.activity.MainActivity;
import com.lanlaza.app.assetstore.tinno.china.util.UmengTrackingUtil;
import com.lanlaza.app.tinnoui.AppResources;
import com.lanlaza.app.tinnoui.WebViewActivity;
import com.lanlaza.nexeditorsdk.service.nexAssetService;
import com.lanlaza.stub.api.StoreApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The editor's part and Android's, under Robolectric: the API server stand-in on loopback with the
 * server setting pointed at it, the editor's asset service stand-in bound for the store's bind
 * intent, the store service started with the editor's intent, and every activity the store starts
 * brought up in turn. Used by the start (StoreLauncher) and the screen tests.
 */
public class StoreHost {
    public static final String EDITOR = "com.lanlaza.editor";

    public final Application app = RuntimeEnvironment.getApplication();
    public final StoreApiServer server;
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private ServiceController<AssetStoreService> mStore;
    /** Screens the host stopped under a newer one, and screens started for a result (caller, request code). */
    private final Set<Activity> mStopped = new HashSet<>();
    private final Map<Activity, Pair<Activity, Integer>> mResultTo = new HashMap<>();
    private final Set<Activity> mClosed = new HashSet<>();

    public StoreHost() throws Exception {
        // One process per start: no singleton keeps an earlier run's application or server.
        for (Class<?> c : new Class<?>[]{AssetStoreSession.class, KMVolley.class, UmengTrackingUtil.class}) {
            clear(c, "sInstance");
        }
        clear(AssetManageService.class, "sAssetManager");
        clear(AssetManageService.class, "sDownloadHelper");
        server = StoreApiServer.start(0);
        DefaultPreferenceManager.setApiServerUrl(app, server.getUrl());
        app.onCreate();
        // The user grants the storage permissions the store asks for.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent editorBind = new Intent("com.lanlaza.nexeditorsdk.service.bind")
                .setClassName(EDITOR, nexAssetService.class.getName()).setPackage(app.getPackageName());
        nexAssetService editor = Robolectric.buildService(nexAssetService.class, editorBind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(editorBind,
                new ComponentName(EDITOR, nexAssetService.class.getName()), editor.onBind(editorBind));
        mStore = Robolectric.buildService(AssetStoreService.class).create();
        Intent storeBind = new Intent(AssetManageService.ACTION_BIND).setClass(app, AssetStoreService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(storeBind,
                new ComponentName(app, AssetStoreService.class), mStore.get().onBind(storeBind));
    }

    private static void clear(Class<?> c, String name) throws ReflectiveOperationException {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The editor's intent for the store service; extras as "key=value" (true/false are booleans). */
    public Intent editorIntent(String action, String... extras) {
        Intent intent = new Intent(action).setClass(app, AssetStoreService.class).setPackage(EDITOR)
                .putExtra("AssetStore.intent.extra.MarketId", ApiConfig.MARKET_ID);
        for (String extra : extras) {
            String[] kv = extra.split("=", 2);
            String key = kv[0].contains(".") ? kv[0] : "AssetStore.intent.extra." + kv[0];
            if ("true".equals(kv[1]) || "false".equals(kv[1])) {
                intent.putExtra(key, Boolean.parseBoolean(kv[1]));
            } else {
                intent.putExtra(key, kv[1]);
            }
        }
        return intent;
    }

    /** The editor opens the store: the service start, then whatever screens follow. */
    public Activity open(String... extras) {
        mStore.withIntent(editorIntent(AssetManageService.ACTION_START_APPLICATION, extras)).startCommand(0, 1);
        return waitForScreen(Activity.class);
    }

    /** Android hands a start of the store service (e.g. a notification's PendingIntent) to the running service. */
    public void startStore(Intent intent) {
        mStore.withIntent(intent).startCommand(0, 1);
    }

    /** The editor starts the store service in the background (no start-app action) and it is set up. */
    public void startInBackground() {
        mStore.withIntent(editorIntent(null)).startCommand(0, 1);
        waitUntil(() -> !server.getSessions().isEmpty());
    }

    /** The editor opens the store for the first time, and the user agrees to the terms page it shows. */
    public MainActivity openAgreeingToTerms() {
        open();
        waitForScreen(WebViewActivity.class).findViewById(AppResources.Id.btn_webview_close).performClick();
        return waitForScreen(MainActivity.class);
    }

    /** Waits for a message, the screen's clock running meanwhile (a message waits for the one before it to go). */
    public void waitForMessage(Activity screen, int text) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return visibleTexts(screen).contains(screen.getString(text));
        });
    }

    /** Runs the main looper, bringing up started activities, until one of the given type is in front. */
    public <T extends Activity> T waitForScreen(Class<T> type) {
        Activity[] found = new Activity[1];
        waitUntil(() -> {
            Activity top = top();
            if (top != null && type.isInstance(top) && !top.isFinishing() && top.getWindow().getDecorView().isShown()) {
                found[0] = top;
                return true;
            }
            return false;
        });
        return type.cast(found[0]);
    }

    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    /** Idles the main looper, bringing up started activities, until the condition holds (60 s at most: a loaded machine is slow to load the screens the first time). */
    public void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing() && mClosed.add(controller.get())) {
                    close(controller.get());
                }
            }
            // Robolectric hands the started screens newest first: they come up in the order they
            // were started, each over the one before; the screen in front started them.
            List<Intent> started = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, intent);
            }
            Activity caller = top();
            Map<Intent, Integer> requestCodes = new IdentityHashMap<>();
            for (ShadowActivity.IntentForResult r; caller != null && (r = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
                requestCodes.put(r.intent, r.requestCode);
            }
            for (Intent intent : started) {
                bringUp(intent, caller, requestCodes.getOrDefault(intent, -1));
            }
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; in front: " + top());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void bringUp(Intent intent, Activity caller, int requestCode) {
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            return;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity top = top();
            if (top != null) {
                controllerOf(top).pause().stop();
                mStopped.add(top);
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            activities.add(controller);
            // Started for a result: the result goes back to the caller when this screen closes.
            if (requestCode >= 0) {
                mResultTo.put(controller.get(), Pair.create(caller, requestCode));
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A screen closed: it pauses, the screen under it comes back (with the result if it asked for
     * one), then the closed one stops and is destroyed.
     */
    private void close(Activity closed) {
        boolean stopped = mStopped.remove(closed);
        if (!stopped) {
            controllerOf(closed).pause();
        }
        Pair<Activity, Integer> to = mResultTo.remove(closed);
        Activity front = top();
        boolean back = front != null && mStopped.remove(front);
        if (back) {
            controllerOf(front).restart();
        }
        if (to != null) {
            shadowOf(to.first).callOnActivityResult(to.second, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        }
        if (back) {
            controllerOf(front).resume();
        }
        if (!stopped) {
            controllerOf(closed).stop();
        }
        controllerOf(closed).destroy();
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /** The texts a user sees on the screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts a user sees in one part of a screen (a list, a dialog's window), in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** Whether the view is drawn wide enough for its whole text on one line, as shown (e.g. in capitals). */
    public static boolean showsWhole(TextView view) {
        CharSequence shown = view.getTransformationMethod() == null ? view.getText()
                : view.getTransformationMethod().getTransformation(view.getText(), view);
        return view.isShown() && view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight()
                >= view.getPaint().measureText(shown.toString());
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A PNG of the screen as drawn. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The frame a device would draw next: lay out what changed since the last pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // A drawable's animation (a loaded thumbnail's cross-fade) starts when it is first drawn:
        // its time passes, then the frame after it is drawn.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void stop() {
        server.stop();
    }
}

package com.lanlaza.app.assetlibrary.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lanlaza.app.assetlibrary.AssetStoreApplication;
import com.lanlaza.app.assetlibrary.model.NotificationMessage;
import com.lanlaza.app.assetlibrary.service.AssetManageService;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;

/**
 * Opened by a tap on a push notification; shows nothing. Each message kind has a hook: a version
 * update opens its update link (or the app store); "open", "launch" and any other message start
 * the target screen for the message's editor package, as a push launch: the query parameters of
 * the message uri become extras ("true"/"false" as booleans), e.g. AssetStore.intent.extra.AssetID.
 */
public abstract class NotificationActivity extends Activity {
    private static final String TAG = "NotificationActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationMessage message = getIntent().getParcelableExtra(NotificationMessage.class.getName());
        if (message != null) {
            try {
                if (message.isVersionUpdateMessage()) {
                    onNewVersionUpdateNotification(message);
                } else if ("open".equals(message.type)) {
                    onOpenApplicationNotification(message);
                } else if ("launch".equals(message.type)) {
                    onLaunchApplicationNotification(message);
                } else {
                    onStartApplicationNotification(message);
                }
            } catch (Exception e) {
                Log.e(TAG, "onCreate: ", e);
            }
        }
        finish();
    }

    protected void onNewVersionUpdateNotification(NotificationMessage message) {
        if (message.uri != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getUpdateVersionUrl())));
        } else {
            CommonUtils.goApplicationStore(this, null);
        }
    }

    protected void onStartApplicationNotification(NotificationMessage message) {
        startActivity(makeTargetIntent(message));
    }

    protected void onOpenApplicationNotification(NotificationMessage message) {
        onStartApplicationNotification(message);
    }

    protected void onLaunchApplicationNotification(NotificationMessage message) {
        onStartApplicationNotification(message);
    }

    protected Class<? extends AssetManageService> getApplicationServiceClass() {
        return ((AssetStoreApplication) getApplicationContext()).getServiceClass();
    }

    private Intent makeTargetIntent(NotificationMessage message) {
        // The package names the editor, as on an editor's own launch (SDKIntentProtocol.vendorId).
        Intent intent = new Intent(this, getTargetActivityClass())
                .setPackage(message.sdkPackage)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("AssetStore.intent.extra.from.push", true);
        return putUriExtras(intent, message);
    }

    /** The query parameters of the message uri as extras ("true"/"false" as booleans). */
    protected static Intent putUriExtras(Intent intent, NotificationMessage message) {
        if (message.uri != null) {
            Uri uri = Uri.parse(message.uri);
            for (String name : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(name);
                if ("true".equals(value) || "false".equals(value)) {
                    intent.putExtra(name, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(name, value);
                }
            }
        }
        return intent;
    }

    protected abstract Class<? extends BaseAssetActivity> getTargetActivityClass();
}

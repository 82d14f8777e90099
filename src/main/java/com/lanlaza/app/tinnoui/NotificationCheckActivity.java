/*
 * Handles taps on notifications passed on by the NotificationActivity base class, with one
 * override for each message kind. An update message opens the market link carried in its URI. It
 * falls back to the application store when the URI is missing or opening it fails. The start, open
 * and launch messages each send the same service intent, addressed to the package named in the
 * message, with the message URI as data. A message without a package is ignored.
 */
package com.lanlaza.app.tinnoui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lanlaza.app.assetlibrary.model.NotificationMessage;
import com.lanlaza.app.assetlibrary.ui.activity.BaseAssetActivity;
import com.lanlaza.app.assetlibrary.ui.activity.NotificationActivity;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;

public class NotificationCheckActivity extends NotificationActivity {

    /**
     * A null message does nothing. Any exception from parsing the URI or starting the view
     * activity is logged, and the user is sent to the store instead; for example,
     * ActivityNotFoundException when no app can handle the link. So a bad link still ends at the
     * store.
     */
    @Override
    protected void onNewVersionUpdateNotification(NotificationMessage message) {
        if (message == null) {
            return;
        }
        if (message.uri == null) {
            CommonUtils.goApplicationStore(this, null);
            return;
        }

        try {
            // The market link is carried in the "url" query parameter of the message URI
            Uri uri = Uri.parse(message.uri);
            String marketUri = uri.getQueryParameter("url");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(marketUri));
            startActivity(intent);
        } catch (Exception e) {
            Log.e("NCheckActivity", "onNewVersionUpdateNotification: ", e);
            CommonUtils.goApplicationStore(this, null);
        }
    }

    /**
     * The start, open and launch handlers have identical bodies, so a change to the service intent
     * belongs in all three. The URI extras are added only when there is a URI to set as data.
     */
    @Override
    protected void onStartApplicationNotification(NotificationMessage message) {
        if (message != null && message.sdkPackage != null) {
            Intent startIntent = new Intent(this, getApplicationServiceClass());
            startIntent.setAction("com.lanlaza.app.assetstore.start.application");
            // The package comes from the message, so one handler serves whichever package the
            // notification names.
            startIntent.setPackage(message.sdkPackage);
            if (message.uri != null) {
                startIntent.setData(Uri.parse(message.uri));
                putUriExtras(startIntent, message);
            }
            startService(startIntent);
        }
    }

    @Override
    protected void onOpenApplicationNotification(NotificationMessage message) {
        if (message != null && message.sdkPackage != null) {
            Intent startIntent = new Intent(this, getApplicationServiceClass());
            startIntent.setAction("com.lanlaza.app.assetstore.start.application");
            startIntent.setPackage(message.sdkPackage);
            if (message.uri != null) {
                startIntent.setData(Uri.parse(message.uri));
                putUriExtras(startIntent, message);
            }
            startService(startIntent);
        }
    }

    @Override
    protected void onLaunchApplicationNotification(NotificationMessage message) {
        if (message != null && message.sdkPackage != null) {
            Intent startIntent = new Intent(this, getApplicationServiceClass());
            startIntent.setAction("com.lanlaza.app.assetstore.start.application");
            startIntent.setPackage(message.sdkPackage);
            if (message.uri != null) {
                startIntent.setData(Uri.parse(message.uri));
                putUriExtras(startIntent, message);
            }
            startService(startIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Every message kind has its own hook here, so the base class never starts this target.
     */
    @Override
    protected Class<? extends BaseAssetActivity> getTargetActivityClass() {
        return MainActivity.class;
    }

}

/*
 * Turns push payloads from the GTIntentService base class into system notifications; of its five
 * callbacks, only onReceiveMessageData does more than log. The payload bytes become a JSON string,
 * and Gson parses that into a NotificationMessage. onReceivedNotificationMessage drops
 * version-update pushes that are not newer than the installed build. It then posts to the main
 * thread, where Glide may load the message's image. onReceivedNotificationWithLargeImage takes
 * either that bitmap or the launcher icon, builds the notification, posts it under the message id
 * and broadcasts the same message to the app.
 */
package com.lanlaza.app.assetstore.tinno.china.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.lanlaza.app.assetlibrary.model.NotificationMessage;
import com.lanlaza.app.assetstore.tinno.china.BuildConfig;
import com.lanlaza.app.assetstore.tinno.china.NotificationCheckActivity;
import com.lanlaza.app.assetstore.tinno.china.R;

public class PushIntentService extends GTIntentService {

    private final static String TAG = "PushIntentService";
    private final static int DEFAULT_NOTIFICATION_ID = 291;

    /**
     * Logging only; the process id the SDK reports is not stored or used anywhere here.
     */
    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.d(TAG, "onReceiveServicePid() called with: " + "context = [" + context + "], pid = [" + pid + "]");
    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        // The client id is only written to the log and not kept, so nothing in this class can send
        // it to a server.
        Log.i(TAG, "receive ID : " + clientId);
        Log.d(TAG, "onReceiveClientId() called with: " + "context = [" + context + "], clientId = [" + clientId + "]");
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        Log.d(TAG, "onReceiveMessageData() called with: " + "context = [" + context + "], gtTransmitMessage = [" + gtTransmitMessage + "]");
        if ( gtTransmitMessage == null ) {
            return;
        }
        // The String constructor decodes the bytes with the platform default charset, which is
        // UTF-8 on Android.
        String json = new String(gtTransmitMessage.getPayload());
        Log.d(TAG, "onReceiveMessageData: json  [" + json + "]");
        // Gson returns null for an empty payload, and the callee drops a null message. A payload
        // that is not a message's JSON is dropped here.
        NotificationMessage message;
        try {
            message = new Gson().fromJson(json, NotificationMessage.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "onReceiveMessageData: not a message", e);
            return;
        }
        // Everything that reaches this call parsed without error, but it may still be null; the
        // callee returns early in that case.
        onReceivedNotificationMessage(message);
    }


    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        // Online and offline changes are logged only and never stop or queue notifications.
        Log.d(TAG, "onReceiveOnlineState() called with: " + "context = [" + context + "], online = [" + online + "]");
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {
        // Results of SDK commands are logged only; no command is issued from this class.
        Log.d(TAG, "onReceiveCommandResult() called with: " + "context = [" + context + "], gtCmdMessage = [" + gtCmdMessage + "]");
    }

    private void onReceivedNotificationMessage(final NotificationMessage message) {
        Log.d(TAG, "onReceivedNotificationMessage() called with: " + "message = [" + message + "]");

        // A null message stops here, before the main-thread post, so no notification or broadcast
        // is produced.
        if ( message == null ) {
            return;
        }

        // 업데이트 버전이 현재 버전보다 높은 경우에만
        if ( message.isVersionUpdateMessage() ) {
            // Only update pushes pass this check; other kinds skip the whole version block and go
            // straight to display.
            String version = message.getUpdateVersion();
            if (TextUtils.isEmpty(version)) {
                return;
            }

            int currentVersionCode = BuildConfig.VERSION_CODE;
            try {
                // Only the digits after the last dot are compared with VERSION_CODE; "1.2.37"
                // gives 37. With no dot, lastIndexOf gives -1, so the whole string is parsed: "45"
                // gives 45. "1.2.x" throws NumberFormatException, which the catch below turns into
                // a silent drop.
                int updateVersionCode = Integer.parseInt(version.substring(version.lastIndexOf(".") + 1));
                // An equal code counts as not newer, so a push that announces the installed build
                // is dropped.
                if ( updateVersionCode <= currentVersionCode ) {
                    Log.e(TAG, "update version push. version information is lower than current version. [update version] = " + version + ", [current version] = " + BuildConfig.VERSION_NAME);
                    return;
                }

            } catch (Exception e) {
                Log.e(TAG, "update version push. failure", e);
                return;
            }
        }

        // Glide's into() must run on the main thread, so image loading and notification building
        // are posted there. The notification therefore appears after this method has already
        // returned.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(message.imageUrl)) {
                    // Loading is asynchronous; exactly one of the two target callbacks below goes
                    // on to build the notification.
                    Glide.with(PushIntentService.this)
                            .load(message.imageUrl)
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // A null or recycled bitmap cannot be shown, so the launcher
                                    // icon is used instead, with the big-picture style turned off.
                                    if ( resource == null || resource.isRecycled() ) {
                                        PushIntentService.this.onReceivedNotificationWithLargeImage(message, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher ), true);
                                        return;
                                    } else {
                                        // Only this branch passes false, so it is the only path on
                                        // which a big-picture notification can appear.
                                        PushIntentService.this.onReceivedNotificationWithLargeImage(message, resource, false);
                                    }


                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    // An image that cannot be loaded falls back to the launcher
                                    // icon and the text style, as a push without one does.
                                    PushIntentService.this.onReceivedNotificationWithLargeImage(message, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher ), true);
                                }
                            });
                } else {
                    // With no image URL there is nothing to load, and the launcher icon stands in
                    // directly.
                    PushIntentService.this.onReceivedNotificationWithLargeImage(message, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher ), true);
                }

            }
        });


    }

    private void onReceivedNotificationWithLargeImage(NotificationMessage message, Bitmap largeImage, boolean disableLargeImageStyle) {

        // A message without sdkPackage produces neither a notification nor the broadcast below;
        // the exception is made only so the log includes a stack trace.
        if ( message == null || message.sdkPackage == null ) {
            Log.e(TAG, "notification must has sdk package", new IllegalArgumentException("notification must has sdk package"));
            return;
        }

        // An empty title falls back to the app name; an empty message text is left as it is.
        String title = TextUtils.isEmpty(message.title) ? getString(R.string.app_name) : message.title;
        String descriptionText = message.message;

        if ( message.isVersionUpdateMessage() ) {
            Log.d(TAG, "onReceivedNotificationWithLargeImage: version Update");
            // For update pushes, the title and text come from string resources, and the update
            // version string is placed into the description.
            title = getString(R.string.version_update_available);
            descriptionText = getString(R.string.version_update_description, message.getUpdateVersion());
        } else if (message.isCustomMessage()) {
            Log.d(TAG, "onReceivedNotificationWithLargeImage: custom message");
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder( PushIntentService.this );
        builder.setContentTitle(title)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setContentText(descriptionText)
                .setSmallIcon(R.drawable.ic_push)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(largeImage)
                .setAutoCancel(true); // 사용자가 누르면 사라짐

        // 1. LargeImageStyle
        if (message.largeImage && !disableLargeImageStyle) {
            // The big-picture style is used only when the message asks for it and a real image has
            // loaded. Every launcher-icon fallback passes true and gets BigTextStyle.
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigLargeIcon(largeImage)
                    .bigPicture(largeImage)
                    .setBigContentTitle(title)
                    .setSummaryText(descriptionText);
            builder.setStyle(style);
        } else {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle(title)
                    .bigText(descriptionText);
            builder.setStyle(style);
        }

        // 2. Intent Setting
        Intent intent = new Intent(this, NotificationCheckActivity.class);
        // The message goes under its class name as the key, the same key the broadcast below uses,
        // so receivers can read it the same way.
        intent.putExtra(NotificationMessage.class.getName(), message);
        // NEW_TASK together with MULTIPLE_TASK starts the check activity in a task of its own each
        // time, and EXCLUDE_FROM_RECENTS keeps that task off the recents screen.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // The request code is the message id, so each notification keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras only for a push with the same id.
        PendingIntent contentIntent = PendingIntent.getActivity( this, message.id, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        // The notify call that follows also uses message.id, so a second push with the same id
        // replaces the notification on screen instead of adding another.
        builder.setContentIntent(contentIntent);

        ( (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE) ).notify( message.id, builder.build() );

        // 앱으로 Broadcast
        Intent appIntent = new Intent("com.lanlaza.app.push.notification");
        // This broadcast goes out whenever a notification is posted, whether or not the user ever
        // taps it.
        appIntent.putExtra(NotificationMessage.class.getName(), message );
        sendBroadcast(appIntent);
    }

}

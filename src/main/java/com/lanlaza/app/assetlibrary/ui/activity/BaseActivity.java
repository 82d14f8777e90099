/*
 * Common base for the asset screens. It owns an audio player wrapper for the activity's lifetime,
 * holds a wake lock while playback runs, and routes the toolbar's home, about and manage-assets
 * items to hooks that subclasses can override. It also asks before downloading over mobile data
 * and turns a version-update push into a dialog. Messages go through showInstanceMessage, whose
 * overloads all end in one method that shows a Snackbar on a view, or a Toast when there is none.
 * Subclasses must call super in onCreate and onDestroy so the wrapper is created and released.
 */
package com.lanlaza.app.assetlibrary.ui.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.model.NotificationMessage;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.player.AudioPlayerWrapper;
import com.lanlaza.app.assetlibrary.preference.DefaultPreferenceManager;
import com.lanlaza.app.assetlibrary.ui.dialog.BaseDialogFragment;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;

public class BaseActivity extends BaseAssetControlActivity implements AudioPlayerWrapper.AudioPlayerEventListener {

    private static final String TAG = "BaseActivity";

    /**
     * Created in onCreate with this activity as listener and released in onDestroy; it is null
     * before onCreate, which is why onSaveInstanceState checks it.
     */
    private AudioPlayerWrapper mAudioPlayerWrapper;

    /**
     * Duration in milliseconds (5 * 1000 = 5 s) of the Snackbar; a Toast shows for its long length.
     */
    public static final int DEFAULT_TOAST_DURATION = 5 * 1000;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAudioPlayerWrapper = new AudioPlayerWrapper(this);
        mAudioPlayerWrapper.addListener(this);
        if (savedInstanceState != null) {
            // Restores player state when the activity is recreated; onPostCreate restores again
            // once subclass onCreate and onRestoreInstanceState have run.
            mAudioPlayerWrapper.onRestoreInstance(savedInstanceState);
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mAudioPlayerWrapper.onRestoreInstance(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAudioPlayerWrapper != null) {
            mAudioPlayerWrapper.onSaveInstance(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onSessionReady() {
    }

    protected void onSessionLost() {
    }

    public void doUnlock(StoreAssetInfo asset) {

    }

    @Override protected void onPause() {
        super.onPause();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        mAudioPlayerWrapper.removeListener(this);
        mAudioPlayerWrapper.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to handled, so home, about and manage-assets consume the item, and any other id
        // takes super's answer.
        boolean isHandled = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            navigateUp();
        } else if (id == R.id.action_about) {
            openAbout();
        } else if (id == R.id.action_manage_assets) {
            openManageAssets();
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    public boolean isShowAdAlertDialog() {
        return false;
    }

    protected void navigateUp() {
        // Up behaves like Back by default, so it pops this activity rather than starting a parent.
        onBackPressed();
    }

    protected void openAbout() {
    }

    protected void openManageAssets() {
    }

    /**
     * Only a mobile connection with downloads over mobile data not allowed shows the dialog;
     * Wi-Fi, other networks or no connection go straight to super.downloadAsset.
     */
    @Override public void downloadAsset(DownloadInfo downloadInfo) {
        if(CommonUtils.isMobileConnected(this))
        {
            if(!DefaultPreferenceManager.canDownloadViaMobileNetwork(this)){
                new BaseDialogFragment.Builder(this, getSupportFragmentManager())
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(R.string.use_mobile_network_download)
                        .setNegativeButton(dialog -> {
                            dialog.dismissAllowingStateLoss();
                        })
                        .setPositiveButton(R.string.download, dialog -> {
                            // The download proceeds only from this button, while the negative
                            // button just closes the dialog.
                            super.downloadAsset(downloadInfo);
                            dialog.dismissAllowingStateLoss();
                        })
                        .setOnCheckedChangeListener(R.string.dont_ask_me, true, (fragment, isChecked) -> {
                            // Each change of the box is saved through setDownloadViaMobileNetwork
                            // at once, whichever button is pressed afterwards.
                            DefaultPreferenceManager.setDownloadViaMobileNetwork(this, isChecked);
                        })
                        .show();
            }
            else{
                super.downloadAsset(downloadInfo);
            }
        }
        else{
            super.downloadAsset(downloadInfo);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public AudioPlayerWrapper getAudioPlayerWrapper() {
        return mAudioPlayerWrapper;
    }

    /**
     * Takes the wake lock when playback starts and releases it on any other status.
     */
    @Override public void onPlayStatus(Uri uri, boolean playing) {
        if (playing) {
            wakeLock();
        } else {
            wakeRelease();
        }
    }

    @Override public void onCompleted() {
    }

    @Override public void onLoadingChange(boolean isLoading) {
    }

    @Override public void onChangedProgress(long currentMs, long totalMs) {
    }

    @Override
    public void onError(Exception error) {
        // Releases the wake lock and pauses before telling the user; the null view turns the
        // message into a Toast.
        wakeRelease();
        mAudioPlayerWrapper.pause();
        showInstanceMessage(null, R.string.theme_download_server_connection_error);
    }

    @Override
    protected void onPushNotification(NotificationMessage message) {
        super.onPushNotification(message);
        // Dialogs appear only while the activity is resumed; otherwise only super handles the
        // message.
        if (isActivityResume()) {
            if (message.isVersionUpdateMessage()) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Cancels the system notification with the message's id so it does not remain
                // after the dialog shows.
                manager.cancel(message.id);
                new BaseDialogFragment.Builder(this, getSupportFragmentManager())
                        .setTitle(R.string.version_update_available)
                        .setMessage(getString(R.string.version_update_description, message.getUpdateVersion()))
                        .setNegativeButton(android.R.string.cancel, dialog -> {
                            dialog.dismissAllowingStateLoss();
                        })
                        .setPositiveButton(android.R.string.ok, dialog -> {
                            // With a uri present, it opens the update URL through ACTION_VIEW; if
                            // starting that fails, for example when no app handles it, it falls
                            // back to the store page, as it also does when there is no uri.
                            if (message.uri != null) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(message.getUpdateVersionUrl()));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Log.e(TAG, "onReceivedPushNotification: ", e);
                                    CommonUtils.goApplicationStore(BaseActivity.this, null);
                                }
                            } else {
                                CommonUtils.goApplicationStore(BaseActivity.this, null);
                            }
                            dialog.dismissAllowingStateLoss();
                        })
                        .show();
            } else if (message.isCustomMessage()) {

            }
        }
    }

    public void showInstanceMessage(View view, int messageId) {
        // Every overload ends in the five-argument version; this one uses the default duration and
        // no action.
        showInstanceMessage(view, getString(messageId), DEFAULT_TOAST_DURATION, null, null);
    }

    public void showInstanceMessage(View view, String message, String action, View.OnClickListener listener) {
        showInstanceMessage(view, message, DEFAULT_TOAST_DURATION, action, listener);
    }

    public void showInstanceMessage(View view, String message, int duration, View.OnClickListener listener) {
        showInstanceMessage(view, message, duration, null, listener);
    }

    public void showInstanceMessage(View view, int messageId, int duration, int action, View.OnClickListener listener) {
        // Resolves both string resources, so action must be a valid string id.
        showInstanceMessage(view, getString(messageId), duration, getString(action), listener);
    }

    public void showInstanceMessage(View view, String message, int duration, String action, View.OnClickListener listener) {
        if (view != null) {
            // The duration is passed to Snackbar as given, for example 5000 from the default
            // constant.
            Snackbar snackbar = Snackbar.make(view, message, duration);
            // The action is attached only when both the label and the listener are non-null.
            if (action != null && listener != null) {
                snackbar.setAction(action, listener);
            }
            ViewGroup.LayoutParams layoutParams = snackbar.getView().getLayoutParams();
            // Inside a CoordinatorLayout the bar is pinned to the bottom at full width; other
            // parents keep the Snackbar's own layout.
            if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams) layoutParams).gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
                ((CoordinatorLayout.LayoutParams) layoutParams).width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            snackbar.show();
        } else {
            // A Toast takes only its two length constants, so the long one stands for duration.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
}

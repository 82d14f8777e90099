/*
 * Runs the detail screen for one store asset: a pager whose first page is a video preview followed
 * by thumbnail images, a background image, and one action button that downloads, cancels or
 * deletes the asset. onCreate calls readIntent, which takes the asset either as a parcelable
 * object from the intent or as an index from extras or from a data URI's index query parameter.
 * loadData binds the asset once observeInstalledAssets runs. Download and install callbacks from
 * the base activity are matched to the shown asset by its index and set the button's text, enabled
 * state and progress bar. Video plays through an ExoPlayer built in playVideo; videoError decides
 * whether a new player is needed, and messageHandler fades the play button one second after play
 * starts.
 */
package com.lanlaza.app.tinnoui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.lanlaza.app.assetlibrary.download.DownloadError;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.service.IAssetManageService;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.activity.BaseActivity;
import com.lanlaza.app.assetlibrary.ui.common.pager.adapter.ImagePagerAdapter;
import com.lanlaza.app.assetlibrary.ui.common.pager.listener.OnItemSelectedListener;
import com.lanlaza.app.assetlibrary.ui.dialog.BaseDialogFragment;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;
import com.lanlaza.app.assetlibrary.view.SimplePagerIndicator;
import com.lanlaza.app.general.task.ResultTask;
import com.lanlaza.app.general.task.Task;
import com.lanlaza.nexeditorsdk.service.INexAssetUninstallCallback;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Registers itself as each new player's listener in playVideo, so player state and errors arrive
 * at onPlayerStateChanged and onPlayerError.
 */
public class AssetDetailActivity extends BaseActivity implements ExoPlayer.EventListener {
    /**
     * One bandwidth meter shared by all instances; it feeds the adaptive track selection of every
     * player built here.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    private SurfaceView videoSurface;
    private SimpleExoPlayer player;

    private DataSource.Factory dataSourceFactory;
    private DefaultTrackSelector trackSelector;
    /**
     * Given to each newly built player and never changed here, so a new player starts playing as
     * soon as it is ready.
     */
    private boolean playWhenReady = true;
    /**
     * Read from the MultiSelect extra, defaulting to true; only when it is false does a finished
     * install close the screen.
     */
    private boolean multiSelect;

    /**
     * Set when playback fails or the device is offline; while it is true the next playVideo call
     * builds a new player, and the play button retries instead of toggling.
     */
    private boolean videoError     = false;
    /**
     * Handed to the media source, so its load error callback runs on the thread that created this
     * activity.
     */
    private Handler mainHandler = new Handler();

    private View        detailLayout;
    private ViewPager   mainPager;
    private SimplePagerIndicator pagerIndicator;
    private ImagePagerAdapter pagerAdapter;
    private ProgressBar imageProgress;
    private ImageView backgroundImage;
    /**
     * Index of the shown asset; every install and download callback compares against it, and a
     * value below 0 after readIntent closes the screen.
     */
    private int assetIndex;
    private String thumbnailUrl;
    private View networkErrorView;

    private ViewGroup mainImageContainer;

    private Button      actionButton;
    private ProgressBar downloadProgress;
    private ImageView playButton;
    private StoreAssetInfo assetInfo;

    /**
     * Handles only message 1, posted by scheduleMessage. The fade is checked when the message
     * arrives, not when it is sent, so a pause within that second keeps the button visible.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                switch (msg.what) {
                case 1:
                    // Fade out the play button while the video is playing
                    if (playButton != null && playButton.isShown()
                        && player != null && player.getPlaybackState() == ExoPlayer.STATE_READY && player.getPlayWhenReady()) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                        alphaAnimation.setDuration(500);
                        playButton.setAnimation(alphaAnimation);
                        playButton.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };

    private void showProgress() {
        if (imageProgress != null) {
            imageProgress.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (imageProgress != null) {
            imageProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Other indexes are ignored; the button is disabled on the UI thread so it can't be pressed
     * while this asset installs.
     */
    @Override
    protected void onAssetInstallStarted(int idx) {
        super.onAssetInstallStarted(idx);
        if (assetIndex == idx) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (actionButton != null) {
                        actionButton.setEnabled(false);
                    }
                }
            });
        }
    }

    @Override
    protected void onAssetInstallFailed(int assetIdx, String message) {
        // The base handling runs first, then only the shown asset gets the snackbar and the button
        // reset.
        super.onAssetInstallFailed(assetIdx, message);
        if (assetIdx == assetIndex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(detailLayout,
                                  AppResources.StringRes.asset_install_failed,
                                  Snackbar.LENGTH_LONG).setActionTextColor(getResources()
                                                                           .getColor(android.R.color.white))
                                                                           .show();
                    // The button goes back to Download so the user can try again.
                    resetActionButton();
                }
            });
        }
    }

    /**
     * Matched by string, as in onAssetDownloadCompleted: another asset's download leaves the
     * button as it is.
     */
    @Override
    protected void onAssetDownloadStarted(DownloadInfo asset) {
        super.onAssetDownloadStarted(asset);
        if (actionButton != null && String.valueOf(assetIndex).equals(asset.getId())) {
            actionButton.setEnabled(true);
            actionButton.setText(android.R.string.cancel);
        }
    }

    @Override
    protected void onAssetDownloadCompleted(DownloadInfo installTask) {
        super.onAssetDownloadCompleted(installTask);

        if (installTask != null && String.valueOf(assetIndex).equals(installTask.getId())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If assetInfo was never loaded, updateInstallingState leaves the views as
                    // they are.
                    updateInstallingState(assetInfo, installTask);
                }
            });
        }
    }

    @Override
    protected void onAssetInstallFinished(int assetIdx) {
        super.onAssetInstallFinished(assetIdx);
        if (assetIndex == assetIdx) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (actionButton != null) {
                        actionButton.setEnabled(true);
                        actionButton.setText(AppResources.StringRes.delete);
                        if (!multiSelect) {
                            AssetDetailActivity.this.finish();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onAssetDownloadCanceled(DownloadInfo currentTask) {
        super.onAssetDownloadCanceled(currentTask);
        if (actionButton != null && downloadProgress != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    downloadProgress.setVisibility(View.GONE);
                    actionButton.setEnabled(true);
                    actionButton.setText(AppResources.StringRes.download);
                    actionButton.setTextColor(getResources().getColor(AppResources.ColorRes.colorAccent));
                }
            });
        }
    }

    @Override
    protected void onAssetUninstallCompleted(int idx) {
        super.onAssetUninstallCompleted(idx);
        actionButton.setText(AppResources.StringRes.download);
        actionButton.setEnabled(true);
    }

    /**
     * Same reset as the cancel handler, used after an install or download failure; it does nothing
     * until both views exist.
     */
    private void resetActionButton() {
        if (actionButton != null && downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
            actionButton.setEnabled(true);
            actionButton.setText(AppResources.StringRes.download);
            actionButton.setTextColor(getResources().getColor(AppResources.ColorRes.colorAccent));
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_detail);
        readIntent();

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        wakeRelease();
    }

    /**
     * Does nothing when no player exists; clearing the factory and selector as well makes the next
     * playVideo build everything anew.
     */
    private void releasePlayer() {
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.release();
            player = null;
            dataSourceFactory = null;
            trackSelector = null;
        }
    }

    /**
     * Opens the screen by asset index and thumbnail url; readIntent falls back to these when no
     * usable asset object is present.
     */
    public static Intent createIntent(Context context, int assetId, String thumbnail) {
        Intent ret = new Intent(context, AssetDetailActivity.class);
        ret.putExtra("AssetStore.intent.extra.AssetID", assetId);
        ret.putExtra("AssetStore.intent.extra.AssetImageUrl", thumbnail);
        return ret;
    }

    /**
     * Passes the whole asset; readIntent takes its index only when its id is non-empty and its
     * index is above 0.
     */
    public static Intent createIntent(Context context, StoreAssetInfo assetInfo) {
        Intent ret = new Intent(context, AssetDetailActivity.class);
        ret.putExtra("AssetStore.intent.extra.AssetObject", assetInfo);
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumePlayback();
    }

    public void pausePlayback() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void resumePlayback() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * Shows current out of total on the bar; once current exceeds 40 the button text turns white.
     * Example: 41 of 100 turns it white, while 40 of 100 keeps the old colour.
     */
    private void updateProgress(int current, int total) {
        if (actionButton != null && downloadProgress != null) {
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgress.setMax(total);
            downloadProgress.setProgress(current);
            if (actionButton != null && current > 40) {
                actionButton.setTextColor(getResources().getColor(android.R.color.white));
            }
        }

    }

    private void scheduleMessage(int what, long delay) {
        // Always removes pending message 1, whatever what is, so only the latest request fades the
        // button. Two calls half a second apart give one fade, one second after the second call.
        messageHandler.removeMessages(1);

        Message message = Message.obtain();
        message.what = what;
        messageHandler.sendMessageDelayed(message, delay);
    }

    /**
     * Needs a network connection; offline, no player is built, the play button stays shown and
     * videoError makes the next tap call here again.
     */
    private void playVideo(Context context, Uri uri) {
        if (CommonUtils.isOnline(AssetDetailActivity.this)) {
            // A new data source factory is made on every online call, even when the existing
            // player is only resumed.
            dataSourceFactory = new DefaultDataSourceFactory(context, context.getString(AppResources.StringRes.app_name));
            // A new player is built when none exists or the last attempt failed (the failed one
            // is released). Otherwise playback simply resumes.
            if (player == null || videoError) {
                videoError = false;
                // The failed player is released before its replacement is built, so two players
                // never hold the surface at once.
                if (player != null) player.release();

                AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
                trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory);

                player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, new DefaultLoadControl());
                player.addListener(this);


                // The player draws onto the surface found in initViews; the background image
                // covers it until playback is ready.
                player.setVideoSurfaceView(videoSurface);
                player.setPlayWhenReady(playWhenReady);
                // A load error stops the player and is passed to onPlayerError as a source error,
                // so it shows the same dialog and sets videoError like any other playback failure.
                ExtractorMediaSource videoSource = new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(),
                    mainHandler, new ExtractorMediaSource.EventListener() {
                        @Override
                        public void onLoadError(IOException error) {
                            if (player != null) player.stop();
                            onPlayerError(ExoPlaybackException.createForSource(error));
                        }
                    });
                // Loading starts here; playback begins once the player is ready, because
                // playWhenReady was set above.
                player.prepare(videoSource);
            } else {
                // The existing healthy player just resumes, keeping its position.
                player.setPlayWhenReady(true);
            }
        } else {

            playButton.setVisibility(View.VISIBLE);
            videoError = true;
            Snackbar.make(detailLayout, AppResources.StringRes.error_video_playback, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Null info changes nothing. Otherwise it fills the pager and background, sets the button from
     * the asset service's state, wires the button and bar taps, and starts the video if the asset
     * has a URL.
     */
    private void bindAssetInfo(final StoreAssetInfo info) {
        if (info != null) {
            // The thumbnail paths are copied, so inserting the video slot below leaves the asset's
            // own list unchanged.
            ArrayList<String> itemList = new ArrayList<String>(info.getThumbnailPaths());
            // The first page is the video preview
            itemList.add(0, null);

            pagerAdapter = new ImagePagerAdapter(itemList, AppResources.DrawableRes.bg_thumbnail);
            pagerAdapter.setOnItemSelectedListener(new OnItemSelectedListener<String>() {
                @Override
                public void onItemSelected(View view, String val, int position) {
                    // Only the video page reacts: the play button shows and a fade is scheduled,
                    // which happens only if the video is playing by then.
                    if (position == 0) {
                        playButton.setVisibility(View.VISIBLE);
                        scheduleMessage(1, 1000);
                    }
                }
            });
            mainPager.setAdapter(pagerAdapter);
            // The indicator is shown only when the adapter reports more than one page.
            pagerIndicator.setVisibility(pagerAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);

            Glide.with(this)
                 .load(info.getAssetThumbnailURL())
                 .placeholder(AppResources.DrawableRes.bg_thumbnail)
                 .into(backgroundImage);
            // The task names the asset's destination file. The service is asked about downloads by
            // that path and about installs by asset index. The cast requires info to be a
            // StoreAssetInfoImp.
            final DownloadInfo task = new DownloadInfo(this, (StoreAssetInfoImp) info, ITrackingEvent.From.DETAIL);
            actionButton.setVisibility(View.VISIBLE);
            try {
                // Checked in this order, so a running download wins over installing, installing
                // over installed, and anything else shows Download.
                if (getAssetService().isDownloadingFile(task.getDestinationPath())) {
                    actionButton.setEnabled(true);
                    actionButton.setText(android.R.string.cancel);
                    downloadProgress.setProgress(getAssetService().getDownloadPercent(task.getDestinationPath()));

                } else if (getAssetService().isInstallingAsset(info.getAssetIndex())) {
                    actionButton.setEnabled(false);
                    actionButton.setText(AppResources.StringRes.installing);
                } else if (getAssetService().isInstalledAsset(info.getAssetIndex())) {
                    actionButton.setEnabled(true);
                    actionButton.setText(AppResources.StringRes.delete);
                } else {
                    actionButton.setEnabled(true);
                    actionButton.setText(AppResources.StringRes.download);
                }
            } catch (RemoteException ex) {
                Log.e(AssetDetailActivity.class.getSimpleName(), "setData: ", ex);
            }

            // The state is asked anew at each tap: an installed asset asks to confirm deletion, a
            // running download is canceled, and anything else starts a download.
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (getAssetService().isInstalledAsset(info.getAssetIndex())) {
                            new BaseDialogFragment.Builder(v.getContext(), getSupportFragmentManager())
                                    .setTitle(AppResources.StringRes.delete)
                                    .setMessage(AppResources.StringRes.asset_delete_message)
                                    .setPositiveButton(new BaseDialogFragment.ActionClickListener() {
                                        @Override
                                        public void onClick(BaseDialogFragment dialog) {
                                            try {
                                                // The result comes back through the callback:
                                                // completion is posted to the UI thread, and a
                                                // failure is passed on from the callback's thread.
                                                getAssetService().uninstallAsset(info.getAssetIndex(), info.getAssetTitle(), info.getCategoryAliasName(), ITrackingEvent.From.DETAIL.name(), new INexAssetUninstallCallback.Stub() {
                                                    @Override
                                                    public void onUninstallCompleted(final int assetIndex) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                onAssetUninstallCompleted(assetIndex);
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onUninstallFailed(int assetIndex, String msg) {
                                                        onAssetUninstallFailed(assetIndex, msg);
                                                    }
                                                });
                                            } catch (RemoteException ex) {
                                                Log.e(AssetDetailActivity.class.getSimpleName(), "onClick: ", ex);
                                            }
                                            // The dialog is dismissed whether or not the service
                                            // call threw.
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(new BaseDialogFragment.ActionClickListener() {
                                        @Override
                                        public void onClick(BaseDialogFragment dialog) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else if (getAssetService().isDownloadingFile(task.getDestinationPath())) {
                            // The cancel result arrives later through onAssetDownloadCanceled,
                            // which resets the button.
                            getAssetService().cancelDownload(task);
                        } else {
                            downloadAsset(task);
                        }
                    } catch (RemoteException ex) {
                        Log.e(AssetDetailActivity.class.getSimpleName(), "onClick: ", ex);
                    }
                }
            });

            // Tapping the bar cancels only while this asset's file is still downloading; otherwise
            // it does nothing.
            downloadProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (getAssetService().isDownloadingFile(task.getDestinationPath())) {
                            getAssetService().cancelDownload(task);
                        }
                    } catch (RemoteException ex) {
                        Log.e(AssetDetailActivity.class.getSimpleName(), "onClick: ", ex);
                    }
                }
            });

            // Without a video URL the play button is hidden, though the empty first pager page
            // remains.
            if (!TextUtils.isEmpty(info.getAssetVideoURL())) {
                Uri videoUri = Uri.parse(info.getAssetVideoURL());
                playVideo(this, videoUri);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when both arguments are non-null and the views exist; the button stays disabled
     * until onAssetInstallFinished or onAssetInstallFailed enables it again.
     */
    private void updateInstallingState(StoreAssetInfo info, DownloadInfo installTask) {
        if (info != null && installTask != null) {
            if (actionButton != null && downloadProgress != null) {
                downloadProgress.setVisibility(View.GONE);
                actionButton.setText(AppResources.StringRes.installing);
                actionButton.setTextColor(getResources().getColor(AppResources.ColorRes.colorAccent));
                actionButton.setEnabled(false);
            }

        }
    }

    private void readIntent() {
        // May be null when the screen was opened by index or by a data URI.
        assetInfo = getIntent().getParcelableExtra("AssetStore.intent.extra.AssetObject");
        // Defaults to true, so only an explicit false extra closes the screen after install.
        multiSelect = getIntent().getBooleanExtra("AssetStore.intent.extra.MultiSelect", true);

        // When this check fails, assetInfo keeps whatever was read, so loadData may still bind
        // that object while assetIndex comes from the extras.
        if (assetInfo != null
                && assetInfo.getAssetId() != null
                && !assetInfo.getAssetId().isEmpty()
                && assetInfo.getAssetIndex() > 0) {
            assetIndex = assetInfo.getAssetIndex();
            thumbnailUrl = assetInfo.getAssetThumbnailURL_S();
        } else {
            // -1 marks that no index extra was given.
            assetIndex = getIntent().getIntExtra("AssetStore.intent.extra.AssetID", -1);
            thumbnailUrl = getIntent().getStringExtra("AssetStore.intent.extra.AssetImageUrl");
            if (assetIndex < 0 && getIntent() != null) {
                Uri uri = getIntent().getData();
                if (uri != null) {
                    // Example: a data URI ending in ?index=42 gives 42. A missing or non-numeric
                    // value makes parseInt throw, which is logged, and assetIndex stays -1.
                    String indexParameter = uri.getQueryParameter("index");
                    try {
                        assetIndex = Integer.parseInt(indexParameter);
                    } catch (Exception e) {
                        Log.w(AssetDetailActivity.class.getSimpleName(), "Invalid asset index: ", e);
                    }
                }
            }

            // finish only schedules the close, so the rest of onCreate still runs.
            if (assetIndex < 0) {
                finish();
            }
        }
    }

    private void initViews() {
        detailLayout = findViewById(AppResources.Id.layout_detail);
        mainImageContainer = (ViewGroup) findViewById(AppResources.Id.layout_detail_main_image);

        mainPager = (ViewPager) findViewById(AppResources.Id.vp_detail_main);
        pagerIndicator = (SimplePagerIndicator) findViewById(AppResources.Id.tab_detail_main);

        actionButton = (Button) findViewById(AppResources.Id.btn_detail_action);
        downloadProgress = (ProgressBar) findViewById(AppResources.Id.pb_detail_download);

        imageProgress = (ProgressBar) findViewById(AppResources.Id.pb_image_detail);

        videoSurface = (SurfaceView) findViewById(AppResources.Id.video_image_detail);
        backgroundImage = (ImageView) findViewById(AppResources.Id.iv_image_detail_bg);
        playButton = (ImageView) findViewById(AppResources.Id.iv_detail_play);

        // Keeps the video surface behind the window's other views, so the background image and the
        // play button can cover it.
        videoSurface.setZOrderOnTop(false);

        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);

        // Loads the small thumbnail first; bindAssetInfo later loads the asset's full thumbnail
        // into the same view.
        Glide.with(this)
             .load(thumbnailUrl)
             .placeholder(AppResources.DrawableRes.bg_thumbnail)
             .into(backgroundImage);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a visible button and a player: after an error it retries, while playing it
                // pauses and keeps the button shown with no pending fade, and while paused it
                // plays and fades the button a second later.
                if (player != null && v.isShown()) {
                    if (videoError) {
                        playVideo(AssetDetailActivity.this, Uri.parse(assetInfo.getAssetVideoURL()));
                    } else if (player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                        messageHandler.removeMessages(1);
                        v.clearAnimation();
                        v.setVisibility(View.VISIBLE);
                    } else {
                        player.setPlayWhenReady(true);
                        scheduleMessage(1, 1000);
                    }
                } else {
                    // With no player yet, or a hidden button, the tap starts playback from the
                    // asset's video URL.
                    playVideo(AssetDetailActivity.this, Uri.parse(assetInfo.getAssetVideoURL()));
                }
            }
        });

        networkErrorView = findViewById(AppResources.Id.layout_detail_network_error);

        mainPager.setOffscreenPageLimit(5);

        // Only the scroll callback acts; page selection and scroll state changes are ignored.
        mainPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("AssetDetailActivity", "onPageScrolled() called with: " + "position = [" + position + "], positionOffset = [" + positionOffset + "], positionOffsetPixels = [" + positionOffsetPixels + "]");
                // While swiping away from the video page, an offset past 0.3 hides the button, and
                // below that the button shows only when the video is not playing. Example: 0.5
                // hides it, and 0.2 while paused shows it.
                if (position == 0 && playButton != null) {
                    boolean isPlaying = player != null && player.getPlayWhenReady();
                    if (positionOffset > 0.3f) {
                        playButton.setVisibility(View.GONE);
                    } else {
                        playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        pagerIndicator.setViewPager(mainPager);
        mainPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Keep the main image area at roughly 16:9
                float width = mainImageContainer.getWidth();
                // A width of 1080 px gives 1080 / 1.77 ≈ 610 px. The listener stays registered; a
                // new layout is asked for only when the height changes, or layouts never end.
                float height = (float) (width / 1.77);
                if (mainImageContainer.getLayoutParams().height != (int) height) {
                    mainImageContainer.getLayoutParams().height = (int) height;
                    mainImageContainer.requestLayout();
                    // The indicator is laid out again together with the resized image area.
                    pagerIndicator.requestLayout();
                }


            }
        });

        findViewById(AppResources.Id.iv_detail_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AssetDetailActivity.this.finish();
            }
        });

        // A tap on the outer layout closes the screen.
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AssetDetailActivity.this.finish();
            }
        });
        // Setting even a null listener marks the container clickable, so taps inside the content
        // are consumed and don't reach the outer layout's close handler.
        findViewById(AppResources.Id.layout_detail_container).setOnClickListener(null);
    }

    /**
     * Without a passed object, the asset is fetched by assetIndex and kept, and a failure shows the
     * network error view. This runs on each asset manager connection, so a reconnect binds the asset
     * again.
     */
    private void loadData() {
        // The image spinner shows until the asset is fetched or the fetch fails.
        showProgress();
        if (assetInfo == null) {
            AssetStoreSession.getInstance(this).getAssetInfo(assetIndex, true)
                             .onResultAvailable(new ResultTask.OnResultAvailableListener<StoreAssetInfo>() {
                                 @Override
                                 public void onResultAvailable(ResultTask<StoreAssetInfo> task, Task.Event event, StoreAssetInfo assetItem) {
                                     hideProgress();
                                     // Stored so the play button can read the video URL and the
                                     // download callbacks can update the installing state.
                                     assetInfo = assetItem;
                                     bindAssetInfo(assetItem);
                                 }
                             }).onFailure(new Task.OnFailListener() {
                @Override
                public void onFail(Task task, Task.Event event, Task.TaskError error) {
                    hideProgress();
                    // The network error view is only shown here; nothing in this class hides it
                    // again.
                    networkErrorView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            hideProgress();
            bindAssetInfo(assetInfo);
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        // The icon shows pause while the player is set to play with no error, and play otherwise.
        playButton.setImageResource(playWhenReady && !videoError ? AppResources.DrawableRes.selector_pause_button : AppResources.DrawableRes.selector_play_button);
        if (player != null && imageProgress != null) {

            switch (playbackState) {
                case ExoPlayer.STATE_BUFFERING:
                    // The spinner stays visible until the player reaches the idle or ready state.
                    imageProgress.setVisibility(View.VISIBLE);
                    break;
                case ExoPlayer.STATE_ENDED:
                    // At the end it seeks back to the start, which plays the video again while the
                    // player is still set to play.
                    player.seekTo(0);
                    break;
                case ExoPlayer.STATE_IDLE:
                case ExoPlayer.STATE_READY:
                    // The wake lock is held only while the player is set to play, and it is
                    // released as soon as it is paused or idle.
                    if (this.player.getPlayWhenReady()) {
                        wakeLock();
                    } else {
                        wakeRelease();
                    }

                    // The background fades out the first time playback is ready without an error;
                    // once it is hidden isShown is false, so later ready states skip this until
                    // onPlayerError shows it again.
                    if (!videoError && playWhenReady && backgroundImage.isShown()) {
                        backgroundImage.clearAnimation();
                        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                        alphaAnimation.setDuration(500);
                        backgroundImage.setAnimation(alphaAnimation);
                        backgroundImage.setVisibility(View.GONE);
                    }
                    imageProgress.setVisibility(View.GONE);
                    // Each idle or ready state schedules the play button fade again for one second
                    // later.
                    scheduleMessage(1, 1000);
                    break;
            }
        }
    }


    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Only the first error shows the dialog; videoError stays true until playVideo builds a
        // new player, so any error after the first stays silent.
        if (!videoError) {
            videoError = true;
            new BaseDialogFragment.Builder(this, getSupportFragmentManager())
                    .setMessage(AppResources.StringRes.error_video_playback)
                    .setTitle(AppResources.StringRes.error_title)
                    .setPositiveButton(android.R.string.ok, new BaseDialogFragment.ActionClickListener() {
                        @Override
                        public void onClick(BaseDialogFragment dialog) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            if (backgroundImage != null) {
                // The background is shown again to cover the failed video surface.
                backgroundImage.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onAssetDownloadProgress(final DownloadInfo currentTask, final int progress, final int max) {
        // Other assets' progress is ignored; the bar update is posted to the UI thread.
        super.onAssetDownloadProgress(currentTask, progress, max);
        // Matched by string, as in onAssetDownloadCompleted.
        if (currentTask != null && String.valueOf(assetIndex).equals(currentTask.getId())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgress(progress, max);
                }
            });
        }
    }

    @Override
    protected void onAssetDownloadFailed(final DownloadInfo currentTask, final DownloadError error) {
        super.onAssetDownloadFailed(currentTask, error);
        if (currentTask != null && error != null) {
            try {
                // This handler compares ids as integers, so a non-numeric id throws inside the try
                // and is dropped by the catch below.
                if (Integer.parseInt(currentTask.getId()) == assetIndex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetActionButton();
                            // Code 32 shows the fail_enospc message, codes 33 to 36 and 64 show
                            // the connection error message, and any other code only resets the
                            // button.
                            switch (error.errorCode) {
                            case 32:
                                Snackbar.make(detailLayout,
                                              AppResources.StringRes.fail_enospc,
                                              Snackbar.LENGTH_LONG)
                                        .setActionTextColor(getResources().getColor(android.R.color.white))
                                        .show();
                                break;
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 64:
                                Snackbar.make(detailLayout,
                                              AppResources.StringRes.download_failed_connection_error,
                                              Snackbar.LENGTH_LONG)
                                        .setActionTextColor(getResources().getColor(android.R.color.white))
                                        .show();
                                break;
                            default:
                                break;
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    @Override
    protected void observeInstalledAssets(IAssetManageService assetManager) {
        super.observeInstalledAssets(assetManager);
        loadData();
    }

}

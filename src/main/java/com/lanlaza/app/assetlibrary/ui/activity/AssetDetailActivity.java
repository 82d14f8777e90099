/*
 * Shows one store asset's detail screen, with a cover image, an optional preview video, a
 * description, an info list, screenshots and a download/install action. Asset data comes either
 * from a parcelled asset in the launching intent or from a server fetch by index once BaseActivity
 * reports installed assets loaded; setData then fills every view. Playback runs through
 * ExoPlayerWrapper, with this activity as the player listener. Position, play state and scroll
 * offset are kept across pauses and saved instance state. Download and install callbacks from the
 * base class are filtered by mAssetIndex and drive the ActionViewGroup button states.
 */
package com.lanlaza.app.assetlibrary.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.download.DownloadError;
import com.lanlaza.app.assetlibrary.download.DownloadInfo;
import com.lanlaza.app.assetlibrary.model.StoreAssetInfoImp;
import com.lanlaza.app.assetlibrary.network.assetstore.AssetStoreSession;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreAssetInfo;
import com.lanlaza.app.assetlibrary.player.ExoPlayerWrapper;
import com.lanlaza.app.assetlibrary.tracking.ITrackingEvent;
import com.lanlaza.app.assetlibrary.ui.ScrollPositionState;
import com.lanlaza.app.assetlibrary.ui.adapter.list.AssetInformationTextListAdapter;
import com.lanlaza.app.assetlibrary.ui.adapter.list.DetailImageListAdapter;
import com.lanlaza.app.assetlibrary.ui.dialog.BaseDialogFragment;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;
import com.lanlaza.nexeditorsdk.service.INexAssetUninstallCallback;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter;

public class AssetDetailActivity extends BaseActivity implements ExoPlayer.EventListener {
    private static final String TAG = "AssetDetailActivity";
    /**
     * Number of times a failed preview is reloaded before the error dialog is shown; see
     * onPlayerError.
     */
    private static final int PREVIEW_RETRY_COUNT = 5;
    /**
     * Delay before each preview reload, so a failing stream is not retried in a tight loop.
     */
    private static final long RETRY_DELAY_MILLIS = 1500;
    /**
     * Handler message id that fades the play/pause button out while the video plays.
     */
    private static final int MESSAGE_HIDE_PLAY_BUTTON = 1;
    private String mAssetImageUrl;
    /**
     * Store index of the shown asset; download and install callbacks are matched against it, and a
     * negative value makes initData close the screen.
     */
    private int mAssetIndex;
    private ImageView mMainImage;
    /**
     * Read from the intent with a default of true; when false, the screen closes itself after this
     * asset finishes installing.
     */
    private boolean mMultiSelectFlag;

    /**
     * Survives recreation through onSaveInstanceState; scroll listeners store into it and setData
     * restores from it.
     */
    ScrollPositionState mScrollPosition = new ScrollPositionState();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Multi-window mode only exists from API 24 (N), so older devices always get the normal
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(isInMultiWindowMode()){
                setContentView(R.layout.activity_detail_multi_window);
            }else{
                setContentView(R.layout.activity_detail);
            }
        } else {
            setContentView(R.layout.activity_detail);
        }
        // Restore must happen before initView and setData, which read these fields to seek and
        // scroll.
        if (savedInstanceState != null) {
            mLastPlayPosition = savedInstanceState.getLong(KEY_LAST_POSITION);
            mLastPlayingStatus = savedInstanceState.getBoolean(KEY_LAST_PLAY_STATE);
            mScrollPosition = savedInstanceState.getParcelable(KEY_LAST_SCROLL_POSITION);
        }
        initData();
        initView();
        // Data is not loaded here; loadData runs from onInstalledAssetsLoaded, a BaseActivity
        // callback.
        onSessionReady();
    }

    @Override
    protected void onInstalledAssetsLoaded() {
        super.onInstalledAssetsLoaded();
        loadData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_LAST_POSITION, mLastPlayPosition);
        outState.putBoolean(KEY_LAST_PLAY_STATE, mLastPlayingStatus);
        outState.putParcelable(KEY_LAST_SCROLL_POSITION, mScrollPosition);
    }

    /**
     * Resolves which asset to show, in priority order: a parcelled asset with a non-empty id and
     * an index above zero, then an explicit index extra, then an "index" query parameter on the
     * intent data URI. For example a URI whose index parameter is "12" gives mAssetIndex 12, while
     * a missing or non-numeric parameter leaves it at -1.
     */
    private void initData() {
        mStoreAsset = getIntent().getParcelableExtra("AssetStore.intent.extra.AssetObject");
        mMultiSelectFlag = getIntent().getBooleanExtra("AssetStore.intent.extra.MultiSelect", true);
        if (mStoreAsset != null && !TextUtils.isEmpty(mStoreAsset.getAssetId()) && mStoreAsset.getAssetIndex() > 0) {
            mAssetIndex = mStoreAsset.getAssetIndex();
            // The small thumbnail is shown first; setData later swaps in the full thumbnail.
            mAssetImageUrl = mStoreAsset.getAssetThumbnailURL_S();
        } else {
            mAssetIndex = getIntent().getIntExtra("AssetStore.intent.extra.AssetID", -1);
            mAssetImageUrl = getIntent().getStringExtra("AssetStore.intent.extra.AssetImageUrl");
            if (mAssetIndex < 0 && getIntent().getData() != null) {
                String queryIndex = getIntent().getData().getQueryParameter("index");
                try {
                    // Integer.parseInt throws on null or non-numeric text; the catch keeps the -1
                    // default, which leads to finish() below.
                    mAssetIndex = Integer.parseInt(queryIndex);
                } catch (Exception e) {
                    Log.w(TAG, "Invalid asset index: ", e);
                }
            }
            if (mAssetIndex < 0) {
                // finish() only schedules the close, so onCreate still goes on to initView and
                // onSessionReady.
                finish();
            }
        }
        // The activity passes itself as the ExoPlayer.EventListener, so state changes and errors
        // arrive in onPlayerStateChanged and onPlayerError.
        mExoPlayerWrapper = new ExoPlayerWrapper(this, this);
    }
    ExoPlayerWrapper mExoPlayerWrapper;
    /**
     * Orientation captured in initView only; onPause compares it with the current orientation to
     * tell a rotation from an ordinary pause.
     */
    private int mScreenOrientation;

    private void initView() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mContainerView = findViewById(R.id.layout_detail);
        mScrollView = (ScrollView) findViewById(R.id.layout_detail_scroll);
        // View.setOnScrollChangeListener exists only from API 23 (M); older versions listen on the
        // ViewTreeObserver and read scrollY directly.
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            mScrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) ->
                    mScrollPosition.putScrollPosition(this, scrollY));
        } else {
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(() ->
                    mScrollPosition.putScrollPosition(this, mScrollView.getScrollY()));
        }
        findViewById(R.id.iv_detail_main).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // roughly 16:9
                int height = (int)(v.getWidth() / 1.777);
                // Only a ViewGroup has its own and its children's heights set, so the video
                // surface and overlays inside it share the 16:9 height.
                if (v instanceof ViewGroup) {
                    v.getLayoutParams().height = height;
                    for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                        if (((ViewGroup) v).getChildCount() > i) {
                            ((ViewGroup) v).getChildAt(i).getLayoutParams().height = height;
                        }
                    }
                }
                // Removing the listener makes the sizing run once, on the first layout change;
                // later width changes keep the first height.
                v.removeOnLayoutChangeListener(this);
            }
        });
        mMainImage = (ImageView) findViewById(R.id.iv_detail_main);
        Glide.with(this)
                .load(mAssetImageUrl)
                .placeholder(R.drawable.bg_thumbnail)
                .into(mMainImage);
        mPlayPause = (Button) findViewById(R.id.btn_detail_play_pause);
        mDescription = (TextView) findViewById(R.id.tv_detail_description);
        mInformationList = (RecyclerView) findViewById(R.id.rv_detail_information);
        mInformationList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mActionView = new ActionViewGroup();
        mVideoView = (SurfaceView) findViewById(R.id.video_detail);
        mLoadingProgress = (ProgressBar) findViewById(R.id.pb_detail);

        mImageList = (RecyclerView) findViewById(R.id.rv_detail_images);
        // Landscape lays screenshots out horizontally and portrait vertically;
        // onConfigurationChanged keeps this choice up to date.
        mScreenOrientation = getResources().getConfiguration().orientation;
        int orientation =
                (mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE)
                        ? LinearLayoutManager.HORIZONTAL
                        : LinearLayoutManager.VERTICAL;

        mImageList.setLayoutManager(new LinearLayoutManager(this, orientation, false));

        // Tapping the video while it plays reveals the play/pause button and schedules it to fade
        // out 500 ms later.
        mVideoView.setOnClickListener(v -> {
            if (mExoPlayerWrapper != null && mExoPlayerWrapper.isPlay()) {
                mPlayPause.setVisibility(View.VISIBLE);
                sendMessage(MESSAGE_HIDE_PLAY_BUTTON, 500);
            }
        });
        // Three cases: a live player is toggled between pause and resume; a released player (after
        // onPause) is rebuilt from the asset's video URL, started and seeked to the saved
        // position; with no wrapper the online check decides between starting and a playback error
        // message.
        mPlayPause.setOnClickListener(v -> {
            if (mStoreAsset != null) {
                if (mExoPlayerWrapper != null) {
                    if(mExoPlayerWrapper.getPlayer() != null) {
                        if (mExoPlayerWrapper.isPlay()) {
                            mExoPlayerWrapper.pause();
                            // Keeping the position here lets the resume branch, or a rebuild after
                            // onPause, seek back to the same point.
                            mLastPlayPosition = mExoPlayerWrapper.getPlayer().getCurrentPosition();
                            v.setVisibility(View.VISIBLE);
                            // Cancels any pending fade so the button stays visible while paused.
                            handler.removeMessages(MESSAGE_HIDE_PLAY_BUTTON);
                            mLastPlayingStatus = false;
                        } else {
                            mExoPlayerWrapper.getPlayer().seekTo(mLastPlayPosition);
                            mExoPlayerWrapper.resume();
                            sendMessage(MESSAGE_HIDE_PLAY_BUTTON, 500);
                        }
                    }else{
                        mExoPlayerWrapper.setVideoSurfaceView(mVideoView);
                        mExoPlayerWrapper.setUri(Uri.parse(mStoreAsset.getAssetVideoURL()), true, true);
                        if (mExoPlayerWrapper != null && mExoPlayerWrapper.getPlayer()!= null) {
                            mExoPlayerWrapper.getPlayer().seekTo(mLastPlayPosition);
                        }
                    }
                } else {
                    if(CommonUtils.isOnline(this)) {
                        mLoadingProgress.setVisibility(View.VISIBLE);
                        mExoPlayerWrapper.setVideoSurfaceView(mVideoView);
                        mExoPlayerWrapper.setUri(Uri.parse(mStoreAsset.getAssetVideoURL()), true, true);
                        v.setVisibility(View.GONE);
                    }else{
                        showInstanceMessage(mContainerView, R.string.error_video_playback);
                    }
                }
            }else{
                // Clicks before setData has stored an asset are reported to tracking and shown as
                // a playback error.
                getTrackingEvent().reportError("STORE ASSET IS NULL", new NullPointerException());
                showInstanceMessage(mContainerView, R.string.error_video_playback);

            }
        });
        mErrorLayout = findViewById(R.id.layout_detail_error);
        // Sets an early title from the parcelled asset; setData overwrites it with the loaded
        // asset's name.
        StoreAssetInfo assetInfo = getIntent().getParcelableExtra("AssetStore.intent.extra.AssetObject");
        if (assetInfo != null) {
            getSupportActionBar().setTitle(assetInfo.getAssetName(this));
        }
    }

    Button mPlayPause;
    private TextView mDescription;

    /**
     * Android calls this only when the activity handles the configuration change itself; the
     * screenshot list then switches orientation in place instead of being rebuilt.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mImageList != null
                && mImageList.getLayoutManager() != null
                && mImageList.getLayoutManager() instanceof LinearLayoutManager) {
            int orientation =
                    (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                            ? LinearLayoutManager.HORIZONTAL
                            : LinearLayoutManager.VERTICAL;

            ((LinearLayoutManager) mImageList.getLayoutManager())
                    .setOrientation(orientation);
        }

    }

    /**
     * With no asset from the intent, fetches it by mAssetIndex through AssetStoreSession; the
     * result goes to setData and a failure shows the error layout. Otherwise the intent's asset is
     * used directly.
     */
    private void loadData() {
        if (mStoreAsset == null) {
            Log.i(TAG, "LOAD ASSET FROM SERVER  = " + mAssetIndex);
            AssetStoreSession.getInstance(this)
                    .getAssetInfo(mAssetIndex, null, true)
                    .onResultAvailable((task, event, result) -> setData(result))
                    .onFailure((task, event, error) -> mErrorLayout.setVisibility(View.VISIBLE));
        } else {

            setData(mStoreAsset);
        }
    }

    /**
     * Set from the intent in initData, or by the first successful setData; later setData calls do
     * not replace it.
     */
    StoreAssetInfo mStoreAsset;
    ActionViewGroup mActionView;
    ScrollView mScrollView;
    ProgressBar mLoadingProgress;
    SurfaceView mVideoView;
    private RecyclerView mInformationList;
    private AssetInformationTextListAdapter mInformationListAdapter;
    View mContainerView;
    View mErrorLayout;

    /**
     * Fills the whole screen from one asset: title, thumbnail, description and info list, action
     * button state and listeners, preview video, screenshots and scroll position. A null asset, an
     * empty id or a destroyed activity shows the error layout with the no_available text and stops
     * there. It is also the result callback of the server fetch, so it can run while the activity
     * is paused.
     */
    final void setData(StoreAssetInfo assetInfo) {
        if (assetInfo == null || TextUtils.isEmpty(assetInfo.getAssetId()) || isDestroyed()) {
            mErrorLayout.setVisibility(View.VISIBLE);
            ((TextView) mErrorLayout.findViewById(R.id.tv_network_error_message)).setText(R.string.no_available);

            return;
        }

        if (mStoreAsset == null) {
            mStoreAsset = assetInfo;
        }

        getSupportActionBar().setTitle(assetInfo.getAssetName(this));
        Glide.with(this)
                .load(assetInfo.getAssetThumbnailURL())
                .placeholder(mMainImage.getDrawable())
                .into(mMainImage);
        setInformation(assetInfo);
        // The cast assumes the asset is a StoreAssetInfoImp; any other StoreAssetInfo
        // implementation throws ClassCastException here.
        final DownloadInfo info = new DownloadInfo(this, (StoreAssetInfoImp) assetInfo, ITrackingEvent.From.DETAIL);
        try {
            // The first matching case sets the button, so an installed asset that has an update
            // shows the update state rather than installed. Each check is a remote call, so a
            // RemoteException skips the rest and leaves the button as it was.
            if (getAssetService().hasUpdate(info.getAssetInfoImp())) {
                mActionView.updateStatus();
            } else if (getAssetService().isDownloadingFile(info.getDestinationPath())) {
                mActionView.updateDownloading(getAssetService().getDownloadPercent(info.getDestinationPath()));
            } else if (getAssetService().isInstallingAsset(assetInfo.getAssetIndex())) {
                mActionView.updateInstalling();
            } else if (getAssetService().isInstalledAsset(assetInfo.getAssetIndex())) {
                mActionView.updateInstalled();
            } else {
                mActionView.updateNormal();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "setData: ", e);
        }

        // For an update, the installed copy is uninstalled first and the download starts only from
        // onUninstallCompleted; without an update downloadAsset starts it at once.
        mActionView.setOnClickDownloadListener(v -> {
            try {
                if (getAssetService().hasUpdate(info.getAssetInfoImp())) {
                    mActionView.updateStatus();
                    getAssetService().uninstallAsset(
                            info.getAssetInfoImp().getAssetIndex(),
                            info.getAssetInfoImp().getAssetTitle(),
                            info.getAssetInfoImp().getCategoryAliasName(),
                            ITrackingEvent.From.LIST.name(),
                            new INexAssetUninstallCallback.Stub() {
                                @Override
                                public void onUninstallCompleted(int assetId) throws RemoteException {
                                    mActionView.updateInstalling();
                                    getAssetService().download(info);
                                }

                                @Override
                                public void onUninstallFailed(int assetId, String reason) throws RemoteException {
                                    // AIDL callbacks may arrive on a binder thread, so the message
                                    // is posted to the UI thread.
                                    runOnUiThread(() -> showInstanceMessage(mContainerView, R.string.asset_install_failed));
                                }
                            }
                    );
                } else {
                    downloadAsset(info);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "onClick: ", e);
            }
        });
        mActionView.setOnClickCancelListener(v -> {
            try {
                getAssetService().cancelDownload(info);
            } catch (RemoteException e) {
                Log.e(TAG, "onClick: ", e);
            }
        });

        // Assets without a video URL hide the whole video area, and the play button goes with it.
        if (TextUtils.isEmpty(assetInfo.getAssetVideoURL())) {
            findViewById(R.id.layout_detail_video).setVisibility(View.GONE);
        } else {
            mExoPlayerWrapper.setVideoSurfaceView(mVideoView);
            // mLastPlayingStatus is true on a first launch and false after a normal pause, so it
            // decides whether the rebuilt preview starts playing on its own.
            mExoPlayerWrapper.setUri(Uri.parse(assetInfo.getAssetVideoURL()), mLastPlayingStatus, true);
            if (mExoPlayerWrapper != null && mExoPlayerWrapper.getPlayer() != null) {
                mExoPlayerWrapper.getPlayer().seekTo(mLastPlayPosition);
            }
            // The server result can arrive while the activity is paused; pausing here stops a
            // preview from playing in the background.
            if (!isActivityResume()) {
                mExoPlayerWrapper.pause();
            }
        }
        setDetailImages(assetInfo);
        // Delayed 100 ms so the lists filled above can lay out first; ScrollView clamps scrollY to
        // its content height, so scrolling earlier could land short.
        new Handler().postDelayed(() -> mScrollView.setScrollY(mScrollPosition.getScrollPosition(this)), 100);
    }

    private RecyclerView mImageList;
    private DetailImageListAdapter mImageAdapter;

    /**
     * The first call creates the adapter and wraps it in AlphaInAnimationAdapter so the
     * screenshots fade in; later calls reuse it, first calling select(0, true) and then replacing
     * the paths.
     */
    private void setDetailImages(StoreAssetInfo assetInfo) {
        if (assetInfo != null) {
            if (mImageAdapter == null) {
                mImageAdapter = new DetailImageListAdapter(assetInfo.getThumbnailPaths());
                RecyclerView.Adapter animationAdapter = new AlphaInAnimationAdapter(mImageAdapter);
                mImageList.setAdapter(animationAdapter);
            } else {
                mImageAdapter.select(0, true);
                mImageAdapter.setData(assetInfo.getThumbnailPaths());
            }
        }
    }

    /**
     * Uses the description for the device language from the map and falls back to the default
     * description when that is empty. Text is cut before HTML parsing: with a limit of 200, a
     * 250-character description becomes its first 200 characters plus "...", 203 in all. The info
     * list always has two rows, file size and update date.
     */
    private void setInformation(StoreAssetInfo assetInfo) {
        if (assetInfo != null) {
            String description = assetInfo.getAssetDescriptionMap().get(CommonUtils.getLanguage(this));
            if (TextUtils.isEmpty(description)) {
                description = assetInfo.getAssetDescription();
            }
            int maxDescriptionLength = getResources().getInteger(R.integer.detail_description_max_length);
            if (description.length() > maxDescriptionLength) {
                description = description.substring(0, maxDescriptionLength) + "...";
            }
            mDescription.setText(Html.fromHtml(description));
            List<Pair<String, String>> list = new ArrayList<>();
            list.add(new Pair<>(getString(R.string.filesize), CommonUtils.formatFileSize(this, assetInfo.getAssetFilesize(), true)));
            list.add(new Pair<>(getString(R.string.updated), CommonUtils.formatDateByLocale(this, assetInfo.getUpdateTime())));

            // Later calls replace the data of the same adapter instead of setting a new one.
            if (mInformationListAdapter == null) {
                mInformationListAdapter = new AssetInformationTextListAdapter(list);
                mInformationList.setAdapter(mInformationListAdapter);
            } else {
                mInformationListAdapter.setData(list);
            }
        }
    }

    /**
     * Every call cancels any pending hide message before posting, so only one fade is pending and
     * each call restarts its delay. For example, a tap at 0 ms sets the fade for 500 ms; a second
     * tap at 300 ms moves it to 800 ms.
     */
    final void sendMessage(int what, long delayMillis) {
        handler.removeMessages(MESSAGE_HIDE_PLAY_BUTTON);
        Message message = Message.obtain();
        message.what = what;
        handler.sendMessageDelayed(message, delayMillis);
    }

    @Override
    protected void onAssetListUpdated() {
        super.onAssetListUpdated();
    }

    /**
     * Created on the main thread while the activity is constructed, so messages run on the UI
     * thread where views can be changed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg != null) {
                switch (msg.what) {
                    case MESSAGE_HIDE_PLAY_BUTTON:
                        // Checked again when the message runs, because playback may have paused or
                        // stopped since it was posted; the button then stays visible.
                        if (mPlayPause != null && mPlayPause.isShown() &&
                                mExoPlayerWrapper != null &&
                                mExoPlayerWrapper.getPlayer() != null &&
                                mExoPlayerWrapper.getPlayer().getPlaybackState() == ExoPlayer.STATE_READY
                                && mExoPlayerWrapper.getPlayer().getPlayWhenReady()) {

                            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
                            alphaAnimation.setDuration(500);
                            mPlayPause.setAnimation(alphaAnimation);
                            mPlayPause.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Puts the action button back to its download state after a failed download or install.
     */
    final void updateFailure() {
        if (mActionView != null) {
            mActionView.updateNormal();
        }
    }

    /**
     * Only moves the button to the installing state; the arguments count only through the null
     * checks.
     */
    private void installAsset(StoreAssetInfo assetInfo, DownloadInfo info) {
        if (mStoreAsset != null && info != null && mActionView != null) {
            mActionView.updateInstalling();
        }
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an instance already in the task is brought forward, with
     * activities above it cleared, rather than a second one being stacked.
     */
    public static Intent makeIntent(Context context, StoreAssetInfo assetInfo) {
        Intent intent = new Intent(context, AssetDetailActivity.class);
        intent.putExtra("AssetStore.intent.extra.AssetObject", assetInfo)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent makeIntent(Context context, int assetIndex, String assetImageUrl) {
        Intent intent = new Intent(context, AssetDetailActivity.class);
        intent.putExtra("AssetStore.intent.extra.AssetID", assetIndex)
                .putExtra("AssetStore.intent.extra.AssetImageUrl", assetImageUrl)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private static final String KEY_LAST_POSITION = "lastPosition";
    private static final String KEY_LAST_PLAY_STATE = "lastPlayState";
    private static final String KEY_LAST_SCROLL_POSITION = "lastScrollPosition";
    /**
     * Last known playback position in milliseconds, updated on pause and by the play button and
     * used to seek after the player is rebuilt.
     */
    long mLastPlayPosition;
    /**
     * Starts true so the first preview plays on its own; onPause clears it unless the orientation
     * changed.
     */
    boolean mLastPlayingStatus = true;

    /**
     * Releases the player whenever the screen leaves the foreground and resets the views to the
     * not-playing look, with cover image and play button visible and no spinner.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mMainImage != null) {
            mMainImage.setVisibility(View.VISIBLE);
        }
        if (mPlayPause != null) {
            mPlayPause.setVisibility(View.VISIBLE);
        }
        if (mLoadingProgress != null) {
            mLoadingProgress.setVisibility(View.GONE);
        }
        if (mExoPlayerWrapper != null && mExoPlayerWrapper.getPlayer() != null) {
            mLastPlayPosition = mExoPlayerWrapper.getPlayer().getCurrentPosition();
            mLastPlayingStatus = false;
            // A changed orientation means the pause is part of a rotation, so the current play
            // state is kept and playback continues in the rebuilt screen.
            if (mScreenOrientation != getResources().getConfiguration().orientation) {
                mLastPlayingStatus = mExoPlayerWrapper.isPlay();
            }
            mExoPlayerWrapper.releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases again in case onPause did not, then ends the session that onCreate opened with
        // onSessionReady.
        mExoPlayerWrapper.releasePlayer();
        onSessionLost();
    }

    @Override
    protected void onAssetDownloadStarted(DownloadInfo info) {
        super.onAssetDownloadStarted(info);
        // Matching is by string: index 42 matches id "42" but not "042".
        if (info != null && String.valueOf(mAssetIndex).equals(info.getId()) && mActionView != null) {
            mActionView.updateDownloading(0);
        }
    }


    @Override
    protected void onAssetDownloadProgress(DownloadInfo info, int progress, int total) {
        super.onAssetDownloadProgress(info, progress, total);
        if (info != null && String.valueOf(mAssetIndex).equals(info.getId()) && mActionView != null) {
            mActionView.updateDownloading(progress);
        }
    }

    @Override
    protected void onAssetDownloadCompleted(DownloadInfo info) {
        super.onAssetDownloadCompleted(info);
        if (info != null && String.valueOf(mAssetIndex).equals(info.getId())) {
            // A finished download moves the button to installing; onAssetInstallFinished shows the
            // installed state later.
            installAsset(mStoreAsset, info);
        }
    }

    @Override
    protected void onAssetDownloadCanceled(DownloadInfo info) {
        super.onAssetDownloadCanceled(info);
        if (info != null && String.valueOf(mAssetIndex).equals(info.getId()) && mActionView != null) {
            mActionView.updateNormal();
        }
    }

    @Override
    protected void onAssetDownloadFailed(DownloadInfo info, DownloadError error) {
        super.onAssetDownloadFailed(info, error);
        if (info != null && error != null) {
            try {
                // Matched numerically here, unlike the string match in the other download
                // callbacks; a non-numeric id throws and the catch below skips all UI updates.
                if (Integer.parseInt(info.getId()) == mAssetIndex) {
                    runOnUiThread(() -> {
                        updateFailure();
                        // Error codes 33 to 36 and 64 show the connection error message, 32 shows
                        // the fail_enospc message, and any other code only resets the button.
                        switch (error.errorCode) {
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                            case 64:
                                showInstanceMessage(mContainerView, R.string.download_failed_connection_error);
                                break;
                            case 32:
                                showInstanceMessage(mContainerView, R.string.fail_enospc);
                                break;
                            default:
                                break;
                        }
                    });
                }

            } catch (Exception ignore) {
            }
        }
    }

    @Override
    protected void onAssetInstallStarted(int assetIndex) {
        if (mAssetIndex == assetIndex && mActionView != null) {
            mActionView.updateInstalling();
        }
    }

    @Override
    protected void onAssetInstallFinished(int assetIndex) {
        super.onAssetInstallFinished(assetIndex);

        if (mAssetIndex == assetIndex && mActionView != null) {
            mActionView.updateInstalled();
            // With multi-select off, the screen closes once this asset is installed.
            if (!mMultiSelectFlag) {
                finish();
            }
        }
    }

    @Override
    protected void onAssetInstallProgress(int assetIndex, int progress, int total) {
        super.onAssetInstallProgress(assetIndex, progress, total);
        if (mAssetIndex == assetIndex && mActionView != null) {
            mActionView.updateInstalling();
        }
    }

    @Override
    protected void onAssetInstallFailed(int assetIndex, String message) {
        super.onAssetInstallFailed(assetIndex, message);
        if (assetIndex == mAssetIndex) {
            runOnUiThread(() -> {
                showInstanceMessage(mContainerView, R.string.asset_install_failed);
                updateFailure();
            });
        }
    }

    /**
     * Required by ExoPlayer.EventListener; timeline, track, loading and discontinuity events need
     * no change on this screen.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Keeps the button icon, spinner, cover image and screen wake lock in line with the player
     * state.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        mPlayPause.setBackgroundResource(playWhenReady ? R.drawable.btn_detail_pause : R.drawable.btn_detail_play);

        if (mLoadingProgress != null && mExoPlayerWrapper!=null && mExoPlayerWrapper.getPlayer() != null) {
            switch (playbackState) {

                case ExoPlayer.STATE_BUFFERING:
                    mMainImage.setVisibility(View.VISIBLE);
                    // The spinner only shows at the start (position 0 or less); buffering after a
                    // seek to a saved position shows the cover image without it.
                    mLoadingProgress.setVisibility(mLastPlayPosition <= 0 ? View.VISIBLE : View.GONE);
                    break;
                case ExoPlayer.STATE_READY:
                    // The wake lock is held only while the video actually plays and is released
                    // when it is ready but paused.
                    if (playWhenReady) {
                        wakeLock();
                    } else {
                        wakeRelease();
                    }

                    if (playWhenReady) {
                        if (mMainImage.isShown()) {
                            mMainImage.clearAnimation();
                            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0f);
                            alphaAnimation.setDuration(500);
                            mMainImage.setAnimation(alphaAnimation);
                            mMainImage.setVisibility(View.GONE);
                        }
                    }else{
                        mPlayPause.setVisibility(View.VISIBLE);
                    }

                    mLoadingProgress.setVisibility(View.GONE);
                    // Schedules the button fade for every ready state; the handler's playWhenReady
                    // check keeps it visible when paused.
                    sendMessage(MESSAGE_HIDE_PLAY_BUTTON, 1000);
                    break;
                case ExoPlayer.STATE_IDLE:
                case ExoPlayer.STATE_ENDED:
                default:
                    break;
            }
        }
    }

    /**
     * Restores the idle look, releases the player and reloads the preview after
     * RETRY_DELAY_MILLIS. Post-increment means errors one to five each retry (count 0 to 4 before
     * the test) and the sixth is reported to tracking and shown as a dialog.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(TAG, "playback Error : Uri = " + (mStoreAsset!=null?mStoreAsset.getAssetVideoURL(): "asset is null"), error);

        if (mMainImage != null) {
            mMainImage.setVisibility(View.VISIBLE);
        }
        if (mPlayPause != null) {

            mPlayPause.setVisibility(View.VISIBLE);
        }
        if (mLoadingProgress != null) {
            mLoadingProgress.setVisibility(View.GONE);
        }

        mExoPlayerWrapper.releasePlayer();

        if (PREVIEW_RETRY_COUNT > mRetryCount++) {
            retry();
        } else {
            getTrackingEvent().reportError("playback Error : Uri = " + (mStoreAsset!=null?mStoreAsset.getAssetVideoURL(): "asset is null"), error);
            // The dialog is shown only while the activity is resumed.
            if (isActivityResume()) {
                new BaseDialogFragment.Builder(this, getSupportFragmentManager())
                        .setMessage(R.string.error_video_playback)
                        .setTitle(R.string.error_title)
                        .setPositiveButton(android.R.string.ok, (fragment) -> fragment.dismissAllowingStateLoss())
                        .show();
            }
        }
    }

    /**
     * Only ever incremented, so the five retries are shared across the whole life of this screen.
     */
    private int mRetryCount = 0;

    @Override
    public void onPositionDiscontinuity() {

    }

    /**
     * Checks 2000 ms after the change, so a connection that drops and comes back within that time
     * shows no message.
     */
    @Override
    protected void onConnectivityChanged() {
        super.onConnectivityChanged();

        new Handler().postDelayed(() -> {
            if (!CommonUtils.isOnline(AssetDetailActivity.this)) {
                showInstanceMessage(findViewById(R.id.layout_detail), R.string.theme_download_server_connection_error);
            }
        }, 2000);
    }

    /**
     * Conditions are checked both before posting and when the delayed task runs, because the
     * activity may pause or lose its asset during the 1500 ms wait.
     */
    private void retry() {
        if (mStoreAsset != null && mExoPlayerWrapper != null && isActivityResume()) {
            new Handler().postDelayed(() -> {
                if (mStoreAsset != null && mExoPlayerWrapper != null && isActivityResume()) {
                    mExoPlayerWrapper.setVideoSurfaceView(mVideoView);
                    mExoPlayerWrapper.setUri(Uri.parse(mStoreAsset.getAssetVideoURL()), true, true);
                    if (mExoPlayerWrapper.getPlayer() != null) {
                        mExoPlayerWrapper.getPlayer().seekTo(mLastPlayPosition);
                    }
                }
            }, RETRY_DELAY_MILLIS);
        }
    }

    /**
     * Drives the action area through five states: normal (download), update, downloading with
     * progress and cancel, installing, and installed. Each update method sets the views'
     * visibility, enabled state and text for its state; the click listeners are set once in
     * setData.
     */
    class ActionViewGroup {
        private static final String TAG = "ActionViewGroup";
        private TextView actionText;
        private View actionLayout;
        private View cancelButton;
        private View layoutProgress;
        private TextView installing;
        private ProgressBar progress;


        public ActionViewGroup() {
            this.actionLayout = findViewById(R.id.layout_detail_action);
            this.actionText = (TextView) findViewById(R.id.tv_detail_action);
            this.layoutProgress = findViewById(R.id.layout_detail_progress);
            this.cancelButton = findViewById(R.id.btn_detail_cancel);
            this.installing = (TextView) findViewById(R.id.tv_detail_installing);
            this.progress = (ProgressBar) findViewById(R.id.pb_detail_progress);
        }

        public void updateDownloading(int percent) {
            actionLayout.setVisibility(View.GONE);
            actionText.setEnabled(false);
            layoutProgress.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            installing.setVisibility(View.GONE);
            // percent is shown as given; the progress callback passes its progress value here
            // unchanged.
            progress.setProgress(percent);
        }

        public void updateInstalling() {
            actionLayout.setVisibility(View.GONE);
            actionText.setEnabled(false);
            layoutProgress.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            installing.setVisibility(View.VISIBLE);
            // Installing shows a full bar with no cancel button, since an install cannot be
            // cancelled from this screen.
            progress.setProgress(100);
        }

        public void updateInstalled() {
            actionLayout.setVisibility(View.VISIBLE);
            // Installed keeps the action visible but disabled, so a tap does not start a new
            // download.
            actionLayout.setEnabled(false);
            actionText.setEnabled(false);
            actionText.setText(R.string.installed);
            layoutProgress.setVisibility(View.GONE);
        }

        /**
         * Same layout as updateNormal except for the update label; the click listener in setData
         * is what uninstalls before downloading.
         */
        public void updateStatus() {
            actionLayout.setVisibility(View.VISIBLE);
            actionLayout.setEnabled(true);
            actionText.setEnabled(true);
            actionText.setText(R.string.update);
            layoutProgress.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            installing.setVisibility(View.GONE);
            progress.setProgress(0);
        }

        public void updateNormal() {
            actionLayout.setVisibility(View.VISIBLE);
            actionLayout.setEnabled(true);
            actionText.setEnabled(true);
            actionText.setText(R.string.download);
            layoutProgress.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
            installing.setVisibility(View.GONE);
            progress.setProgress(0);
        }

        public void setOnClickDownloadListener(View.OnClickListener l) {
            actionLayout.setOnClickListener(l);
        }

        public void setOnClickCancelListener(View.OnClickListener l) {
            cancelButton.setOnClickListener(l);
        }
    }
}

/*
 * Plays a video Uri through a SimpleExoPlayer rendered onto a SurfaceView or TextureView,
 * forwarding every player event to the one ExoPlayer.EventListener given at construction. The
 * caller sets a view first, then calls setUri, which stores the Uri with its autoplay and loop
 * flags and runs createPlayer. A new player is built only when none exists or the last one
 * reported an error; otherwise the existing one is set to play. Errors, including a failed
 * connectivity check and source load errors, set mError and reach the listener through
 * onPlayerError. Audio focus is requested on a playing READY state, and focus loss pauses
 * playback.
 */
package com.lanlaza.app.assetlibrary.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.utils.CommonUtils;

import java.io.IOException;

@SuppressWarnings("unused")
public class ExoPlayerWrapper implements AudioManager.OnAudioFocusChangeListener, ExoPlayer.EventListener {

    private static final String TAG = "PlayerWrapper";
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    private Context mContext;
    private Uri mUri;

    private SurfaceView mVideoSurfaceView;
    private TextureView mVideoTextureView;

    private AudioManager mAudioManager;

    private DataSource.Factory mMediaDataSourceFactory;
    private DefaultTrackSelector mTrackSelector;

    /**
     * Created on the constructing thread, which needs a Looper; it is replaced on each new build
     * because releasePlayer nulls it.
     */
    private Handler mHandler = new Handler();

    /**
     * Receives every forwarded event; each callback dereferences it without a null check, so it
     * must be non-null.
     */
    private ExoPlayer.EventListener mEventListener;

    /**
     * Package-private, so classes in this package can reach the player directly as well as through
     * getPlayer.
     */
    SimpleExoPlayer mPlayer;
    private boolean mAutoPlay, mLoop;
    /**
     * Set by any reported error, including the offline case; the next createPlayer then releases
     * the current player and builds a fresh one.
     */
    private boolean mError;

    /**
     * Builds nothing; no player exists until setUri runs.
     */
    public ExoPlayerWrapper(Context context, ExoPlayer.EventListener eventListener) {
        this.mContext = context;
        this.mEventListener = eventListener;
    }

    /**
     * Must follow setVideoSurfaceView or setVideoTextureView: createPlayer throws
     * NullPointerException for a null Uri or when neither view is set.
     */
    public void setUri (Uri uri,boolean autoPlay,boolean loop) {
        this.mUri = uri;
        this.mAutoPlay = autoPlay;
        this.mLoop = loop;

        createPlayer();
    }

    /**
     * Create ExoPlayer
     */
    private void createPlayer() {

        if (mUri == null)
            throw new NullPointerException("Video Uri is null");

        if (mVideoSurfaceView == null && mVideoTextureView == null)
            throw new NullPointerException("VideoView is null");

        // Without connectivity no player is touched: mError is set and an IOException carrying the
        // playback error string is reported through onPlayerError.
        if(CommonUtils.isOnline(mContext)) {
            // Produces DataSource instances through which media data is loaded.
            mMediaDataSourceFactory = new DefaultDataSourceFactory(mContext, mContext.getString(R.string.app_name));

            // A player that has not failed is reused by only setting it to play, keeping the
            // source it was prepared with; a full build happens on first use or after an error.
            if(mPlayer == null || mError) {

                // Cleared before rebuilding so that an error on the new player marks it again.
                mError = false;

                // 1. Create a default TrackSelector
                TrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(BANDWIDTH_METER);
                mTrackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);

                // 2. Create a default LoadControl
                DefaultLoadControl loadControl = new DefaultLoadControl();

                mHandler = new Handler();
                // 3. Create the player, in place of the one that failed
                if (mPlayer != null)
                    mPlayer.release();
                mPlayer = ExoPlayerFactory.newSimpleInstance(mContext, mTrackSelector, loadControl);
                mPlayer.addListener(this);

                // The SurfaceView is used when both views are set.
                if (mVideoSurfaceView != null)
                    mPlayer.setVideoSurfaceView(mVideoSurfaceView);
                else
                    mPlayer.setVideoTextureView(mVideoTextureView);

                // Produces Extractor instances for parsing the media data.
                ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

                // This is the MediaSource representing the media to be played.
                MediaSource videoSource = new ExtractorMediaSource(mUri, mMediaDataSourceFactory, extractorsFactory, mHandler, new ExtractorMediaSource.EventListener() {
                    // Stops the player before reporting, so the listener gets the error with
                    // playback already halted.
                    @Override
                    public void onLoadError(IOException error) {
                        if (mPlayer != null)
                            mPlayer.stop();

                        onPlayerError(ExoPlaybackException.createForSource(error));
                    }
                });

                // With mLoop set, the source is wrapped in a LoopingMediaSource so the item
                // repeats after it ends.
                if (mLoop) {
                    LoopingMediaSource loopingSource = new LoopingMediaSource(videoSource);
                    // Prepare the player with the source.
                    mPlayer.prepare(loopingSource);
                } else
                    // Prepare the player with the source.
                    mPlayer.prepare(videoSource);

                // Starts at once only when autoPlay was requested; otherwise the player prepares
                // and waits for resume.
                mPlayer.setPlayWhenReady(mAutoPlay);
            } else {
                mPlayer.setPlayWhenReady(true);
            }

            // Both paths seek to 1,000 ms, so playback starts one second into the item rather than
            // at 0.
            mPlayer.seekTo(1000);

            // audio manager
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Drops any focus held under this listener; it is requested again on the next READY
            // state with playWhenReady set.
            mAudioManager.abandonAudioFocus(this);

        } else {
            mError = true;
            onPlayerError(ExoPlaybackException.createForSource(new IOException(mContext.getString(R.string.error_video_playback))));
        }
    }


    /**
     * Clears the play flag only; position and audio focus are kept.
     */
    public void pause() {

        if(mPlayer != null) {
            mPlayer.setPlayWhenReady(false);

        }
    }

    public void resume() {
        if(mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Stops output, detaches this listener so no more events are forwarded, then stops and
     * releases the player and drops focus. mAudioManager is non-null here because it is set on the
     * same path that creates a player. With mPlayer null, the next setUri builds a new player.
     */
    public void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
            mPlayer.removeListener(this);
            mPlayer.stop();
            mPlayer.release();

            mAudioManager.abandonAudioFocus(this);
            mAudioManager = null;
            mPlayer = null;
            mHandler = null;

            mMediaDataSourceFactory = null;
            mTrackSelector = null;
        }
    }

    /**
     * Null before the first build and after releasePlayer.
     */
    public ExoPlayer getPlayer() {
        return mPlayer;
    }

    /**
     * Reports the requested play flag rather than actual output; it is false when no player
     * exists.
     */
    public boolean isPlay() {
        return mPlayer != null ? mPlayer.getPlayWhenReady() : false;
    }


    /**
     * The view setters only store the view; it takes effect when createPlayer next builds a
     * player.
     */
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        this.mVideoSurfaceView = surfaceView;
    }

    public void setVideoTextureView(TextureView textureView) {
        this.mVideoTextureView = textureView;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * The timeline, track, loading and discontinuity callbacks pass straight through to
     * mEventListener.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        mEventListener.onTimelineChanged(timeline,manifest);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        mEventListener.onTracksChanged(trackGroups,trackSelections);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        mEventListener.onLoadingChanged(isLoading);
    }

    /**
     * Requests music-stream focus on a READY state with playWhenReady set, then forwards every
     * state change, including the non-playing READY sent from onAudioFocusChange.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                break;
            case ExoPlayer.STATE_ENDED:
                break;
            case ExoPlayer.STATE_IDLE:
                break;
            case ExoPlayer.STATE_READY:
                if (playWhenReady && mAudioManager != null)
                    mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                break;
        }

        mEventListener.onPlayerStateChanged(playWhenReady,playbackState);
    }

    /**
     * Marks the player as failed so the next setUri rebuilds it, then forwards the error; the
     * player itself is not stopped here.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(TAG, "onPlayerError: ",error);
        // The next setUri builds a new player.
        mError = true;
        mEventListener.onPlayerError(error);
    }

    @Override
    public void onPositionDiscontinuity() {
        mEventListener.onPositionDiscontinuity();
    }

    /**
     * Transient and permanent focus loss pause without seeking and report a non-playing READY
     * state to the listener; ducking and gain change nothing.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pause();
                onPlayerStateChanged(false, ExoPlayer.STATE_READY);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                pause();
                onPlayerStateChanged(false, ExoPlayer.STATE_READY);
                break;
        }
    }
}

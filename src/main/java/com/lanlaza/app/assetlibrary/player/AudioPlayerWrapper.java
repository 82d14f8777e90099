/*
 * Plays one audio Uri at a time through a single ExoPlayer and reports progress, play status,
 * loading, completion and errors to any number of registered AudioPlayerEventListener objects. A
 * call to play prepares a fresh ExtractorMediaSource on the same player and starts it. Once the
 * player reports READY, onPlayerStateChanged posts updateProgressAction, and updateProgressBar
 * refreshes the cached duration and positions, then reposts itself near each second boundary while
 * playback runs. Audio focus is requested on resume and on a playing READY state, and a focus loss
 * pauses through the same status path. The cached values, id and Uri can be saved to a Bundle and
 * restored, so that a later play of the same Uri seeks back to the saved position.
 */
package com.lanlaza.app.assetlibrary.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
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

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unused")
public class AudioPlayerWrapper implements AudioManager.OnAudioFocusChangeListener, ExoPlayer.EventListener {

    /**
     * Callbacks from the wrapper: progress in milliseconds from updateProgressBar, play status on
     * each READY state, the player's loading flag, completion when the position passes the
     * duration, and errors from loading, playback or a failed play call.
     */
    public interface AudioPlayerEventListener {
        void onChangedProgress(long currentMs,long totalMs);
        void onPlayStatus(Uri uri, boolean play);
        void onLoadingChange(boolean isLoading);
        void onCompleted();
        void onError(Exception e);
    }

    private static final String TAG = "AudioPlayerWrapper";
    /**
     * One static meter serves all instances; it feeds the adaptive track selection factory that
     * each player is built with.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    // key of saved instance
    private static final String KEY_DURATION = "duration";
    private static final String KEY_CURRENT_POSITION = "current_position";
    private static final String KEY_BUFFERED_POSITION = "buffered_position";
    private static final String KEY_PLAY_ID = "play_id";
    private static final String KEY_URI = "uri";

    // duration position
    private long mDuration,mCurrentPosition,mBufferedPosition;

    // event listener
    private Map<Object, AudioPlayerEventListener> mEventListeners;

    private AudioManager mAudioManager;
    /**
     * Created on the constructing thread, so that thread needs a Looper; progress updates and the
     * media source's load-error callback run on it.
     */
    private Handler mHandler = new Handler();

    // audio play players
    private ExoPlayer mPlayer;
    private Context mContext;

    /**
     * Uri and caller-chosen id of the current or last requested item; play() replays only when the
     * id is above zero.
     */
    private Uri mUri;
    private int mPlayerId;

    /**
     * Drops any focus held under this listener before the player exists; focus is requested later
     * only by resume or by a READY state with playWhenReady set.
     */
    public AudioPlayerWrapper(Context context) {
        this.mContext = context;
        mEventListeners = new HashMap<>();

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.abandonAudioFocus(this);

        createAudioPlayer();
    }

    /**
     * Builds the one player this object uses for its whole life, with an adaptive track selector
     * and default load control, and registers this object for its events; every play call
     * re-prepares this same player.
     */
    private void createAudioPlayer() {
        // 1. Create a default TrackSelector
        TrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(BANDWIDTH_METER);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(adaptiveTrackSelectionFactory);
        // 2. Create a default LoadControl

        LoadControl loadControl = new DefaultLoadControl();
        // 3. Create the player
        mPlayer = ExoPlayerFactory.newSimpleInstance(mContext, trackSelector, loadControl);
        mPlayer.addListener(this);
    }

    /**
     * Listeners are keyed by themselves, so one already present is not added twice; a null
     * listener logs the same 'already added' message, and after release the map is null so the
     * call does nothing.
     */
    public void addListener(AudioPlayerEventListener eventListener) {
        if(mEventListeners != null) {
            if (eventListener != null && !mEventListeners.containsKey(eventListener))
                mEventListeners.put(eventListener, eventListener);
            else
                Log.d(TAG,"addListener: already added listener");
        }
    }

    public void removeListener(AudioPlayerEventListener eventListener) {
        if (eventListener != null && mEventListeners != null)
            mEventListeners.remove(eventListener);
    }

    /**
     * Reports the requested play flag, not actual output: it is true while buffering with
     * playWhenReady set, and false once the player is released.
     */
    public boolean isPlay() {
        return mPlayer != null ? mPlayer.getPlayWhenReady() : false;
    }

    public boolean isLoading() {
        return mPlayer.isLoading();
    }

    /**
     * Stops output and seeks back to position 0; the cached mCurrentPosition is not changed here
     * and moves only on the next updateProgressBar run.
     */
    public void pause() {
        if(mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
            mPlayer.seekTo(0);
        }
    }

    /**
     * Restarts from position 0 with playWhenReady set, requests music-stream focus and posts an
     * immediate progress update, which reschedules itself while the player stays READY.
     */
    public void resume() {
        if(mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
            mPlayer.seekTo(0);
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mHandler.post(updateProgressAction);
        }
    }

    /**
     * Order: stop output, detach this listener so no more player events arrive, stop and release
     * the player, then drop focus. The nulled fields are what the null checks in isPlay, pause,
     * resume and onPlayerStateChanged test for.
     */
    public void release() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
            mPlayer.removeListener(this);
            mPlayer.stop();
            mPlayer.release();

            mAudioManager.abandonAudioFocus(this);
            mAudioManager = null;
            mPlayer = null;
            mHandler = null;
        }

        if(mEventListeners != null) {
            mEventListeners.clear();
            mEventListeners = null;
        }
    }

    /**
     * The three position getters return snapshots in milliseconds from the last updateProgressBar
     * run, not live player queries.
     */
    public long getDuration() {
        return mDuration;
    }

    public long getCurrentPosition() {
        return mCurrentPosition;
    }

    public long getBufferedPosition() {
        return mBufferedPosition;
    }

    /**
     * Minutes are not wrapped at 60: 125,000 ms gives 2 and 5, printed "02:05", and 3,725,000 ms
     * gives "62:05". A zero duration yields "0:0", unlike the "00:00" of getCurrentText.
     */
    public String getDurationText() {
        return mDuration > 0 ? String.format(Locale.US, "%02d:%02d", mDuration / 60000, mDuration / 1000 % 60) : "0:0";
    }

    public String getCurrentText() {
        return mCurrentPosition > 0 ? String.format(Locale.US, "%02d:%02d", mCurrentPosition / 60000, mCurrentPosition / 1000 % 60) : "00:00";
    }

    /**
     * Truncates toward zero: 30,000 of 120,000 ms gives 25, and 119,999 of 120,000 gives 99. It
     * stays 0 until a duration is known.
     */
    public int getPlayPercent() {
        return mDuration > 0 ? (int)(((double)mCurrentPosition/(double)mDuration)*100.0) : 0;
    }

    public Uri getUri() {
        return mUri;
    }

    public int getPlayerId() {
        return mPlayerId;
    }


    /**
     * Playing the Uri already held keeps the cached positions, so after onRestoreInstance the
     * player seeks back to the saved spot; a different Uri clears them. The null check runs after
     * mUri is assigned, so a null uri leaves mUri null with positions reset before the exception.
     * Load errors from the new source are rerouted through onPlayerError as source exceptions.
     */
    public void play(int playerId, Uri uri) throws Exception {
        this.mPlayerId = playerId;

        if(this.mUri != null && this.mUri.equals(uri)) {
            this.mUri = uri;
            Log.i(TAG, "play: same uri previous");
        } else  {
            this.mUri = uri;

            mDuration = mCurrentPosition = mBufferedPosition = 0;
        }

        if(mUri == null)
            throw new NullPointerException("play Uri is null");

        // Clears the play flag before the new source is prepared; it is set again right after
        // prepare.
        if(mPlayer.getPlayWhenReady()) {
            mPlayer.setPlayWhenReady(false);
        }

        // Produces DataSource instances through which media data is loaded.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(mContext, mContext.getString(R.string.app_name));
        // Produces Extractor instances for parsing the media data.
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        MediaSource videoSource = new ExtractorMediaSource(mUri, dataSourceFactory, extractorsFactory, mHandler, new ExtractorMediaSource.EventListener() {
            @Override
            public void onLoadError(IOException error) {
                onPlayerError(ExoPlaybackException.createForSource(error));
            }
        });
        // Prepare the player with the source.
        mPlayer.prepare(videoSource);

        mPlayer.setPlayWhenReady(true);
        // Seeks only when a position survived from the same Uri; a new Uri starts at 0 because its
        // cached positions were cleared above.
        if(mCurrentPosition > 0)
            mPlayer.seekTo(mCurrentPosition);
    }

    /**
     * Replays the stored item, e.g. after onRestoreInstance, only when an id above zero and a Uri
     * are held; otherwise it does nothing.
     */
    public void play() {
        if(mPlayerId > 0 && mUri != null)
            play(mPlayerId,mUri.toString());
    }

    /**
     * Parses the string and turns any exception from playing, including the null-Uri one, into a
     * log entry and onError on every listener instead of throwing.
     */
    public void play(int playerId, String uri) {
        try {
            play(playerId,Uri.parse(uri));
        } catch (Exception e) {
            Log.e(TAG, "play: ",e );
            if (mEventListeners != null) {
                for (AudioPlayerEventListener listener : mEventListeners.values()) {
                    if (listener != null)
                        listener.onError(e);
                }
            }
        }
    }

    /**
     * Refreshes the cached values, reschedules itself only while the player is READY with
     * playWhenReady set, and then reports to listeners. A position past the duration is reported
     * as completion, followed by a pause that rewinds, instead of a progress event.
     */
    final void updateProgressBar() {

        // A negative duration, as the player reports while the length is unknown, is stored as 0.
        mDuration = mPlayer == null ? 0 : (mPlayer.getDuration() >= 0 ? mPlayer.getDuration() : 0);
        // The position stays 0 until a duration is known, so the text and percent never show
        // progress against an unknown length.
        mCurrentPosition = mDuration > 0 ? (mPlayer == null ? 0 : mPlayer.getCurrentPosition()) : 0;
        mBufferedPosition = mPlayer == null ? 0 : mPlayer.getBufferedPosition();
        int playbackState = mPlayer == null ? ExoPlayer.STATE_IDLE : mPlayer.getPlaybackState();
        if (playbackState != ExoPlayer.STATE_IDLE && playbackState != ExoPlayer.STATE_ENDED) {
            if(mPlayer.getPlayWhenReady()) {
                if(playbackState == ExoPlayer.STATE_READY) {
                    // schedule the next update close to the next full second
                    long delayMs;
                    // Aims at the next whole second of playback: at 12,300 ms the delay is 700. At
                    // 12,850 it would be 150, which is under 200, so it becomes 1,150 and the
                    // update lands at 14,000 instead of firing almost at once.
                    delayMs = 1000 - (mCurrentPosition % 1000);
                    if (delayMs < 200)
                        delayMs += 1000;

                    mHandler.postDelayed(updateProgressAction, delayMs);
                }
            }
        }

        if (mEventListeners != null) {
            for (AudioPlayerEventListener listener : mEventListeners.values()) {
                if(mCurrentPosition <= mDuration)
                    listener.onChangedProgress(mCurrentPosition,mDuration);
                else {
                    // A position above zero but beyond the duration counts as completion;
                    // onCompleted is sent and pause rewinds to 0, and both run once for each
                    // listener in this loop.
                    if(mCurrentPosition > 0) {
                        listener.onCompleted();

                        pause();
                    }
                }
            }
        }
    }


    /**
     * Timeline, track and position discontinuity events are not used by this wrapper.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    /**
     * Passes the player's loading flag unchanged to every listener.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {

        if (mEventListeners != null) {
            for (AudioPlayerEventListener listener : mEventListeners.values()) {
                listener.onLoadingChange(isLoading);
            }
        }
    }

    /**
     * Only READY acts: it starts the progress loop, reports play status with the current Uri, and
     * requests focus when playing. onAudioFocusChange also calls this with playWhenReady false to
     * report a pause. The handler check matters after release, when mHandler is null.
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
                if(mHandler != null)
                    mHandler.post(updateProgressAction);

                if (mEventListeners != null) {
                    for (AudioPlayerEventListener listener : mEventListeners.values()) {
                        listener.onPlayStatus(mUri, playWhenReady);
                    }
                }

                if (playWhenReady && mAudioManager != null) {
                    mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Handles player errors and, through the source listener, load errors. Listeners hear the
     * error first, then the player is stopped and stays idle until the next play prepares a new
     * source.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(TAG, "onPlayerError: ",error);
        if (mEventListeners != null) {
            for (AudioPlayerEventListener listener : mEventListeners.values()) {
                listener.onError(error);
            }
        }

        if (mPlayer != null)
            mPlayer.stop();
    }

    @Override
    public void onPositionDiscontinuity() {

    }

    /**
     * Transient and permanent loss both pause, which rewinds to 0, and then report a non-playing
     * READY status through onPlayerStateChanged, which also refreshes progress; ducking and gain
     * change nothing.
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

    /**
     * Wraps updateProgressBar so the same instance can be posted and reposted on mHandler.
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgressBar();
        }
    };

    /**
     * Stores the cached values, id and Uri; the Uri goes in as a Parcelable, which Uri implements.
     */
    public void onSaveInstance(Bundle outState) {
        outState.putLong(KEY_DURATION,mDuration);
        outState.putLong(KEY_CURRENT_POSITION,mCurrentPosition);
        outState.putLong(KEY_BUFFERED_POSITION,mBufferedPosition);
        outState.putInt(KEY_PLAY_ID,mPlayerId);
        outState.putParcelable(KEY_URI,mUri);
    }

    /**
     * A null Bundle leaves state unchanged, and missing keys read as 0 or null. Restoring sets
     * mUri, so a following play of the same Uri keeps and seeks to the restored position.
     */
    public void onRestoreInstance(Bundle arguments) {
        if(arguments != null) {
            mDuration = arguments.getLong(KEY_DURATION);
            mCurrentPosition = arguments.getLong(KEY_CURRENT_POSITION);
            mBufferedPosition = arguments.getLong(KEY_BUFFERED_POSITION);
            mPlayerId = arguments.getInt(KEY_PLAY_ID);
            mUri = arguments.getParcelable(KEY_URI);
        }
    }
}

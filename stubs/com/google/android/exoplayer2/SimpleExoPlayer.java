// Stand-in for ExoPlayer's SimpleExoPlayer (r2.1–r2.3 API shape). prepare() loads the whole source on a
// loader thread (a failed fetch ends in onPlayerError), then the player reports READY and, while
// playing, moves the position with the clock every 10 ms on its looper until past the end (or loops).
// It decodes and renders nothing; the video view is only kept.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    /** C.TIME_UNSET: the duration before (or without) a known length. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final int WORK_INTERVAL_MS = 10;

    private final CopyOnWriteArraySet<EventListener> mListeners = new CopyOnWriteArraySet<>();
    private final Handler mHandler;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady, mLoading, mLooping;
    private long mDuration = TIME_UNSET, mPosition, mLastWorkTime;
    /** Counts prepare and stop calls; a load that finishes under an older count is dropped. */
    private int mGeneration;
    private Object mVideoView;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        mVideoView = surfaceView;
    }

    public void setVideoTextureView(TextureView textureView) {
        mVideoView = textureView;
    }

    @Override
    public void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        pauseClock();
        final int generation = ++mGeneration;
        mLooping = mediaSource instanceof LoopingMediaSource;
        mDuration = TIME_UNSET;
        mPosition = 0;
        setLoading(true);
        setState(STATE_BUFFERING);
        new Thread(() -> {
            long duration = -1;
            IOException error = null;
            try {
                duration = mediaSource.load();
            } catch (IOException e) {
                error = e;
            }
            final long loadedDuration = duration;
            final IOException loadError = error;
            mHandler.post(() -> onLoaded(generation, loadedDuration, loadError));
        }, "ExoPlayer:Loader").start();
    }

    private void onLoaded(int generation, long duration, IOException error) {
        if (generation != mGeneration)
            return;
        setLoading(false);
        if (error != null) {
            ExoPlaybackException exception = ExoPlaybackException.createForSource(error);
            for (EventListener listener : mListeners)
                listener.onPlayerError(exception);
            if (generation == mGeneration)
                stop();
            return;
        }
        mDuration = duration >= 0 ? duration : TIME_UNSET;
        setState(STATE_READY);
        startClock();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady == mPlayWhenReady)
            return;
        pauseClock();
        mPlayWhenReady = playWhenReady;
        for (EventListener listener : mListeners)
            listener.onPlayerStateChanged(mPlayWhenReady, mState);
        startClock();
    }

    @Override
    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    @Override
    public boolean isLoading() {
        return mLoading;
    }

    /** A seek out of the end makes the player ready again. */
    @Override
    public void seekTo(long positionMs) {
        pauseClock();
        mPosition = Math.max(0, mDuration >= 0 ? Math.min(positionMs, mDuration) : positionMs);
        if (mState == STATE_ENDED && mPosition < mDuration)
            setState(STATE_READY);
        startClock();
    }

    @Override
    public void stop() {
        pauseClock();
        mGeneration++;
        setLoading(false);
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        mListeners.clear();
        stop();
        mVideoView = null;
    }

    @Override
    public int getPlaybackState() {
        return mState;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public long getCurrentPosition() {
        return mPosition;
    }

    @Override
    public long getBufferedPosition() {
        return mLoading || mDuration < 0 ? mPosition : mDuration;
    }

    private void setState(int state) {
        if (state != mState) {
            mState = state;
            for (EventListener listener : mListeners)
                listener.onPlayerStateChanged(mPlayWhenReady, mState);
        }
    }

    private void setLoading(boolean loading) {
        if (loading != mLoading) {
            mLoading = loading;
            for (EventListener listener : mListeners)
                listener.onLoadingChanged(mLoading);
        }
    }

    private boolean isRunning() {
        return mState == STATE_READY && mPlayWhenReady;
    }

    private void startClock() {
        if (isRunning()) {
            mLastWorkTime = SystemClock.elapsedRealtime();
            mHandler.postDelayed(mWork, WORK_INTERVAL_MS);
        }
    }

    /** Takes the time played so far into the position and stops the clock. */
    private void pauseClock() {
        if (isRunning())
            mPosition += SystemClock.elapsedRealtime() - mLastWorkTime;
        mHandler.removeCallbacks(mWork);
    }

    private final Runnable mWork = new Runnable() {
        @Override
        public void run() {
            pauseClock();
            // As on a device, the end shows on the first tick after the last sample has played.
            if (mDuration >= 0 && mPosition > mDuration) {
                if (!mLooping) {
                    setState(STATE_ENDED);
                    return;
                }
                mPosition = mDuration > 0 ? mPosition % mDuration : 0;
            }
            startClock();
        }
    };
}

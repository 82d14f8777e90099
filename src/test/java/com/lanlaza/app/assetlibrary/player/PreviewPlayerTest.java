/*
 * Tests the preview players, AudioPlayerWrapper and ExoPlayerWrapper, against a loopback
 * HttpServer. The server returns one generated WAV for any path ending in .wav and a 404 for
 * anything else. The audio listener writes each callback as a short string into mEvents, and the
 * video listener writes each state change the same way; tests assert on those strings and their
 * order. Media loads on the player's own thread, so waitFor pumps the main looper until an event
 * shows up, while play advances the looper clock so playback time passes without real waiting.
 */
package com.lanlaza.app.assetlibrary.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PreviewPlayerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Tests match exact strings such as "playing bgm1.wav", "stopped bgm1.wav" or "progress
     * <position>/<duration>".
     */
    private final List<String> mEvents = new ArrayList<>();
    private HttpServer mServer;

    /** 1.5 s of 8 kHz 8-bit mono silence. */
    private static byte[] wav() {
        // 8000 samples a second, one byte each, for 1.5 s gives 12000 data bytes. 44 is the header
        // length, and the RIFF size field is 36 plus the data because it leaves out its own first
        // 8 bytes.
        int dataSize = 12000;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        // The fmt chunk follows the WAV layout: chunk size 16, PCM format 1, 1 channel, 8000 Hz
        // sample rate, 8000 bytes per second, block align 1, and 8 bits per sample.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return b.array();
    }

    @Before
    public void startServer() throws IOException {
        byte[] wav = wav();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            // Every .wav path gets the same 1.5 s file, so bgm1, bgm2 and preview all last 1500
            // ms. Any other path gets a 404 with length -1, which sends no body.
            boolean found = exchange.getRequestURI().getPath().endsWith(".wav");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? wav.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(wav);
            }
        });
        mServer.start();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private String url(String name) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort() + "/" + name;
    }

    /** Runs the main looper until the condition holds (the media loads on the player's own thread). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Unlike play, this waits in real time and fails the test after 10 seconds. Each pass
        // idles the main looper so callbacks posted from the player thread get delivered.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void play(long millis) {
        // idleFor moves the main looper's clock forward by the given time and runs the tasks
        // falling due in it; this is how playback time passes in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private AudioPlayerWrapper audioPlayer() {
        AudioPlayerWrapper player = new AudioPlayerWrapper(mContext);
        player.addListener(new AudioPlayerWrapper.AudioPlayerEventListener() {
            @Override public void onChangedProgress(long position, long duration) { mEvents.add("progress " + position + "/" + duration); }
            @Override public void onPlayStatus(Uri uri, boolean play) { mEvents.add((play ? "playing " : "stopped ") + uri.getLastPathSegment()); }
            @Override public void onLoadingChange(boolean isLoading) { }
            @Override public void onCompleted() { mEvents.add("completed"); }
            @Override public void onError(Exception e) { mEvents.add("error " + e.getClass().getSimpleName() + " " + e.getCause()); }
        });
        return player;
    }

    @Test
    public void audioPreviewPlaysWithProgressPausesResumesAndCompletes() throws Exception {
        AudioPlayerWrapper player = audioPlayer();
        // The first argument is the player id, which getPlayerId later reads back.
        player.play(7, url("bgm1.wav"));
        waitFor(() -> mEvents.contains("playing bgm1.wav"));
        assertTrue(player.isPlay());

        play(1000);
        assertEquals(1500, player.getDuration());
        // After 1000 ms of looper time the position is at least 990, and a progress event carrying
        // exactly that position and the 1500 duration has been sent.
        assertTrue(mEvents.toString(), player.getCurrentPosition() >= 990 && mEvents.contains("progress " + player.getCurrentPosition() + "/1500"));

        player.pause();
        assertFalse(player.isPlay());
        assertTrue(mEvents.contains("stopped bgm1.wav"));
        // Three seconds while paused are longer than the 1.5 s file, so no completion proves pause
        // halted playback.
        play(3000);
        assertFalse(mEvents.contains("completed"));

        mEvents.clear();
        player.resume();
        play(3000);
        assertTrue(mEvents.toString(), mEvents.contains("playing bgm1.wav") && mEvents.contains("completed"));
        assertFalse(player.isPlay());
        // On completion the listener gets "completed" and then, straight after it, a stop event
        // for the same file.
        assertEquals("stopped bgm1.wav", mEvents.get(mEvents.indexOf("completed") + 1));
    }

    @Test
    public void secondItemStopsTheFirstAndSavedStateResumesAfterRelease() throws Exception {
        AudioPlayerWrapper player = audioPlayer();
        player.play(1, url("bgm1.wav"));
        waitFor(() -> mEvents.contains("playing bgm1.wav"));
        play(1000);

        player.play(2, url("bgm2.wav"));
        // Starting a second item resets the position to 0 at once, before the new file has loaded.
        assertEquals(0, player.getCurrentPosition());
        waitFor(() -> mEvents.contains("playing bgm2.wav"));
        play(1000);
        assertEquals(2, player.getPlayerId());
        assertTrue(player.getCurrentPosition() >= 990);

        Bundle state = new Bundle();
        player.onSaveInstance(state);
        player.release();
        assertFalse(player.isPlay());
        mEvents.clear();
        // After release, three more seconds of looper time bring no events, so a released player
        // neither plays on nor reports.
        play(3000);
        assertTrue(mEvents.isEmpty());

        AudioPlayerWrapper restored = audioPlayer();
        restored.onRestoreInstance(state);
        assertEquals(url("bgm2.wav"), restored.getUri().toString());
        // The saved position of about 1000 ms of 1500 restores as 66 percent, the fraction rounded
        // down.
        assertEquals(66, restored.getPlayPercent());
        restored.play();
        waitFor(() -> mEvents.contains("playing bgm2.wav"));
        // 66 percent of 1500 ms is 990, so the first progress after restoring starts with 99; play
        // resumes from the saved point, not from 0.
        assertTrue(mEvents.toString(), mEvents.get(mEvents.size() - 1).startsWith("progress 99"));
        play(2000);
        assertTrue(mEvents.toString(), mEvents.contains("completed"));
    }

    @Test
    public void previewThatCannotBeFetchedReachesOnErrorOnce() throws Exception {
        AudioPlayerWrapper player = audioPlayer();
        player.play(1, url("missing.mp3"));
        // A missing file reaches onError once, as an ExoPlaybackException whose cause is the
        // IOException naming response code 404; another second of looper time adds no events.
        waitFor(() -> !mEvents.isEmpty());
        play(1000);
        assertEquals(1, mEvents.size());
        assertTrue(mEvents.get(0), mEvents.get(0).startsWith("error ExoPlaybackException java.io.IOException: Response code: 404"));
    }

    private ExoPlayerWrapper videoPlayer() {
        // Only state changes and errors are recorded, as the playWhenReady flag and the raw state
        // number joined by a space.
        ExoPlayerWrapper wrapper = new ExoPlayerWrapper(mContext, new ExoPlayer.EventListener() {
            @Override public void onTimelineChanged(Timeline timeline, Object manifest) { }
            @Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) { }
            @Override public void onLoadingChanged(boolean isLoading) { }
            @Override public void onPlayerStateChanged(boolean playWhenReady, int state) { mEvents.add(playWhenReady + " " + state); }
            @Override public void onPlayerError(ExoPlaybackException error) { mEvents.add("error"); }
            @Override public void onPositionDiscontinuity() { }
        });
        wrapper.setVideoSurfaceView(new SurfaceView(mContext));
        return wrapper;
    }

    @Test
    public void videoPreviewThatFailedIsBuiltAgainOnTheNextTry() throws Exception {
        ExoPlayerWrapper wrapper = videoPlayer();
        // With the first flag true, the recorded state events report playWhenReady as true, as the
        // wait below expects.
        wrapper.setUri(Uri.parse(url("missing.mp3")), true, false);
        waitFor(() -> mEvents.contains("error"));
        // The failed player is kept so the check below can show that the next setUri builds a new
        // ExoPlayer instead of reusing it.
        ExoPlayer failed = wrapper.getPlayer();
        wrapper.setUri(Uri.parse(url("preview.wav")), true, false);
        waitFor(() -> mEvents.contains("true " + ExoPlayer.STATE_READY));
        assertNotSame(failed, wrapper.getPlayer());
    }

    @Test
    public void videoPreviewAttachesToItsViewReachesReadyThenPlaysAndStops() throws Exception {
        ExoPlayerWrapper wrapper = videoPlayer();
        wrapper.setUri(Uri.parse(url("preview.wav")), false, true);
        waitFor(() -> mEvents.contains("false " + ExoPlayer.STATE_READY));
        ExoPlayer player = wrapper.getPlayer();
        assertEquals(1000, player.getCurrentPosition());

        wrapper.resume();
        play(1000);
        assertTrue(wrapper.isPlay());
        assertEquals(ExoPlayer.STATE_READY, player.getPlaybackState());
        assertEquals(500, player.getCurrentPosition(), 10);

        wrapper.pause();
        long stoppedAt = player.getCurrentPosition();
        play(1000);
        // Pause freezes the position: another second of looper time leaves it unchanged.
        assertEquals(stoppedAt, player.getCurrentPosition());
        wrapper.releasePlayer();
        // releasePlayer drops the ExoPlayer, so getPlayer returns null afterwards.
        assertNull(wrapper.getPlayer());
        assertFalse(mEvents.contains("error"));
    }
}

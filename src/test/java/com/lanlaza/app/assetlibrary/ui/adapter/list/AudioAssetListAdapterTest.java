/*
 * A Robolectric test of audio previews in the BGM list, run with native graphics. It opens the
 * main screen, selects the Audio category by its alias name and finds the audio rows by walking
 * the view tree. Tapping a row's play button shows the progress and then the playing overlay.
 * Tapping another row moves playback to it, and tapping the playing row pauses. The main looper is
 * advanced by hand to let the overlay hide. Play events are counted in the tracking utility's log.
 */
package com.lanlaza.app.assetlibrary.ui.adapter.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.network.assetstore.StoreCategoryInfo;
import com.lanlaza.app.assetlibrary.player.AudioPlayerWrapper;
import com.lanlaza.app.assetlibrary.ui.activity.MainActivity;
import com.lanlaza.app.assetlibrary.ui.adapter.list.holder.audio.AudioAssetItemHolder;
import com.lanlaza.app.assetstore.tinno.china.StoreHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The BGM category's list: a preview plays in one row at a time. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioAssetListAdapterTest {
    /**
     * Created per test and stopped in tearDown.
     */
    private StoreHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new StoreHost();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** The rows of the first audio list on the screen, in order. */
    private static List<AudioAssetItemHolder> rows(View view) {
        // Returns the audio rows of the first RecyclerView reached depth-first that has any. An
        // empty result from one subtree lets the search go on to the next child.
        List<AudioAssetItemHolder> rows = new ArrayList<>();
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildViewHolder(list.getChildAt(i)) instanceof AudioAssetItemHolder) {
                    rows.add((AudioAssetItemHolder) list.getChildViewHolder(list.getChildAt(i)));
                }
            }
        } else if (view instanceof ViewGroup) {
            // The loop stops as soon as a child yields rows, so rows from later lists are never
            // mixed in.
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && rows.isEmpty(); i++) {
                rows = rows(((ViewGroup) view).getChildAt(i));
            }
        }
        return rows;
    }

    private void idleFor(long millis) {
        // Advances the main looper's clock, running the tasks that come due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aPreviewPlaysInOneRowAtATimeAndIsTracked() {
        MainActivity main = mHost.openAgreeingToTerms();
        Spinner categories = main.findViewById(R.id.toolbar_spinner);
        mHost.waitUntil(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 1);
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            // The Audio entry is selected by its alias name, so the test doesn't depend on the
            // spinner order.
            if ("Audio".equals(((StoreCategoryInfo) categories.getAdapter().getItem(i)).getCategoryAliasName())) {
                categories.setSelection(i);
            }
        }
        View screen = main.getWindow().getDecorView();
        mHost.waitUntil(() -> rows(screen).size() >= 2);
        AudioPlayerWrapper player = main.getAudioPlayerWrapper();
        assertTrue(StoreHost.showsWhole(rows(screen).get(0).title));

        // The progress shows right after the tap. Once playback runs, the overlay replaces it.
        rows(screen).get(0).play.performClick();
        assertTrue(rows(screen).get(0).playProgress.isShown());
        mHost.waitUntil(() -> rows(screen).get(0).playOverlay.isShown());
        assertTrue(player.isPlay());
        assertFalse(rows(screen).get(0).playProgress.isShown());

        // Another row's preview takes over.
        rows(screen).get(1).play.performClick();
        mHost.waitUntil(() -> rows(screen).get(1).playOverlay.isShown() && !rows(screen).get(0).playOverlay.isShown());
        // The two rows are adjacent in the adapter, so the takeover happens between neighbouring
        // rows.
        assertEquals(1, rows(screen).get(1).getAdapterPosition() - rows(screen).get(0).getAdapterPosition());

        // A tap on the playing row pauses it.
        rows(screen).get(1).play.performClick();
        // The pause is immediate, but the overlay hides only after the looper has run for 500 ms.
        assertFalse(player.isPlay());
        idleFor(500);
        assertFalse(rows(screen).get(1).playOverlay.isShown());
        // Two plays were tracked; the pause adds no send log.
        assertEquals(2, ShadowLog.getLogsForTag("UmengTrackingUtil").stream()
                .filter(l -> l.msg.startsWith("sendPlayBGM: try to send")).count());
    }
}

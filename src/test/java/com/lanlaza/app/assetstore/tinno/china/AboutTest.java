/*
 * Robolectric tests that drive the About screen through StoreHost, which opens the store, waits
 * for screens and serves the store's requests from a local server. setUp marks the terms as agreed
 * through StoreUser, so the store opens on MainActivity. openAbout reaches About from the main
 * menu, and asset reads a bundled asset file whole so that a screen's text can be compared with
 * its source. One test follows the version label, the terms page and the licence list down to one
 * library's licence. The other taps the version row to open a hidden test-settings dialog and
 * points the store at a second StoreApiServer, which tearDown stops only if a test started it.
 */
package com.lanlaza.app.assetstore.tinno.china;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.webkit.WebView;

import com.lanlaza.app.assetlibrary.R;
import com.lanlaza.app.assetlibrary.ui.activity.AboutActivity;
import com.lanlaza.app.assetlibrary.ui.activity.MainActivity;
import com.lanlaza.app.tinnoui.OpenSourceLicenceActivity;
import com.lanlaza.app.tinnoui.OpenSourceListActivity;
import com.lanlaza.app.tinnoui.WebViewActivity;
import com.lanlaza.stub.api.StoreApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

/** The About screen as the user reaches it: main menu → About, then its rows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutTest {
    private StoreHost mHost;
    /**
     * Second server, started only by the test-settings test and null otherwise, which is why
     * tearDown checks it before stopping it.
     */
    private StoreApiServer mOther;

    @Before
    public void setUp() throws Exception {
        mHost = new StoreHost();
        StoreUser.agreedToTerms(mHost);
    }

    @After
    public void tearDown() {
        mHost.stop();
        if (mOther != null) {
            mOther.stop();
        }
    }

    private AboutActivity openAbout() {
        mHost.open();
        MainActivity main = mHost.waitForScreen(MainActivity.class);
        // Robolectric's shadow delivers the menu selection as if the user had picked About from
        // the options menu.
        shadowOf(main).clickMenuItem(R.id.action_about);
        return mHost.waitForScreen(AboutActivity.class);
    }

    private String asset(Activity activity, String path) throws Exception {
        try (InputStream in = activity.getAssets().open(path)) {
            // The \A delimiter matches only the start of input, so next() returns the whole stream
            // as one token; an empty file makes next() throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void aboutShowsTheVersionTheTermsAndTheOpenSourceLicences() throws Exception {
        AboutActivity about = openAbout();
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.tv_about_version)).getText().toString());

        about.findViewById(R.id.layout_about_tos).performClick();
        WebViewActivity terms = mHost.waitForScreen(WebViewActivity.class);
        WebView web = terms.findViewById(R.id.web_webview);
        // The terms page loads from the APK's assets through the android_asset URL, and the next
        // line checks that this asset holds HTML.
        assertEquals("file:///android_asset/terms/terms_of_service.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(asset(terms, "terms/terms_of_service.html").contains("<html"));
        terms.findViewById(R.id.btn_webview_close).performClick();
        // Closing the page reports RESULT_OK and finishes the web screen.
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertTrue(terms.isFinishing());

        about.findViewById(R.id.layout_about_opensource).performClick();
        OpenSourceListActivity list = mHost.waitForScreen(OpenSourceListActivity.class);
        RecyclerView rows = list.findViewById(R.id.rv_opensource);
        // The list must have exactly one row for each file in the opensource asset folder.
        assertEquals(about.getAssets().list("opensource").length, rows.getAdapter().getItemCount());
        View gson = null;
        // Only rows already laid out are children, so the Gson row has to be among them for gson
        // to be set before the click.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Gson".contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.tv_open_source_name)).getText())) {
                gson = rows.getChildAt(i).findViewById(R.id.layout_open_source);
            }
        }
        gson.performClick();
        OpenSourceLicenceActivity licence = mHost.waitForScreen(OpenSourceLicenceActivity.class);
        assertEquals("Gson", ((TextView) licence.findViewById(R.id.tv_actionbar_title)).getText().toString());
        // Both sides are trimmed, so whitespace at the ends of the file or the view does not fail
        // the comparison.
        assertEquals(asset(licence, "opensource/Gson").trim(),
                ((TextView) licence.findViewById(R.id.tv_opensource_licence)).getText().toString().trim());
    }

    @Test
    public void theTestSettingsGatePointsTheStoreAtAnotherServer() throws Exception {
        AboutActivity about = openAbout();
        // The taps go to the row that holds the version label, not to the label itself.
        View versionRow = (View) about.findViewById(R.id.tv_about_version).getParent();
        // Port 0 lets the server take any free port; the test reads the address back later through
        // getUrl.
        mOther = StoreApiServer.start(0);

        // Six quick taps, a pause, then one more: the count starts again and nothing opens.
        for (int i = 0; i < 6; i++) {
            versionRow.performClick();
        }
        // Moves the main looper's clock on by one second, so the seventh tap falls after the
        // pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        versionRow.performClick();
        // An always-true condition, used only as a settle point before the dialog's absence is
        // checked.
        mHost.waitUntil(() -> true);
        assertNull(about.getSupportFragmentManager().findFragmentByTag("TestSettingMenuFragment"));

        // Six taps with no pause between them open the dialog.
        for (int i = 0; i < 6; i++) {
            versionRow.performClick();
        }
        mHost.waitUntil(() -> about.getSupportFragmentManager().findFragmentByTag("TestSettingMenuFragment") != null);
        View menu = ((DialogFragment) about.getSupportFragmentManager().findFragmentByTag("TestSettingMenuFragment")).getView();
        EditText url = menu.findViewById(R.id.et_test_setting_server_url);
        // The field starts out holding the current server's URL, and StoreHost.showsWhole must
        // confirm that the whole URL fits.
        assertEquals(mHost.server.getUrl(), url.getText().toString());
        assertTrue(StoreHost.showsWhole(url));
        // The trailing space checks that a URL with whitespace around it still sends the store to
        // the other server.
        url.setText(mOther.getUrl() + " ");
        menu.findViewById(R.id.btn_test_setting_save).performClick();

        // The editor opens the store again: its requests go to the other server.
        int sessions = mHost.server.getSessions().size();
        mHost.open();
        // The reopened store must open exactly one session on the other server.
        mHost.waitUntil(() -> mOther.getSessions().size() == 1);
        assertEquals(sessions, mHost.server.getSessions().size());
    }
}

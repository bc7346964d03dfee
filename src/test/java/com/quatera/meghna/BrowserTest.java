/*
 * Drives MainActivity under Robolectric through its search box and options menu, and checks what
 * each action makes the embedded WebView or the activity do. The WebView is taken as the first
 * child of the placeholder layout. Its Robolectric shadow records loaded URLs and back and forward
 * calls, and the assertions read those records. All steps run in one sequence on one activity, so
 * later checks depend on state the earlier ones leave, such as the last loaded URL and the pushed
 * history entries.
 */
package com.quatera.meghna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.quatera.meghna.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import x.video.downloader.R;

/** Job 1: the search box opens addresses and searches, and the browser menu items act. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Before
    public void setUp() throws Exception {
        // Clears shared singletons so state left by other test classes cannot reach this activity.
        TestSupport.resetSingletons();
    }

    @Test
    public void searchBoxAndMenuOpenPagesAndAct() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        EditText searchBox = activity.findViewById(R.id.searchbox);

        enter(searchBox, "example.com/page");
        assertEquals("http://example.com/page", shadowOf(webView).getLastLoadedUrl());
        enter(searchBox, "funny cats");
        // Text that is not an address becomes a video search, with the words percent-encoded and
        // the space sent as %20. The expected prefix ends in a space, so the loaded URL must go on
        // past the query.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://google.com/search?tbm=vid&q=funny%20cats "));
        enter(searchBox, "https://www.youtube.com/watch?v=abc");
        // A watch link is not loaded: the last URL still holds the earlier search, and a dialog
        // showing youtubemessage appears instead.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("funny%20cats"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.youtubemessage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        // the host's WebView keeps no history of its own: record the two pages it was sent to
        shadowOf(webView).pushEntryToHistory("http://example.com/page");
        // With two entries, the history has a page to go back to and, after going back, one to go
        // forward to.
        shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
        ShadowActivity screen = shadowOf(activity);
        screen.clickMenuItem(R.id.webview_back);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        screen.clickMenuItem(R.id.webview_forward);
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        // Stop is clicked only to run it; nothing is asserted about it.
        screen.clickMenuItem(R.id.webview_stop);

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "test.share";
        sharer.activityInfo.name = "test.share.Share";
        // One activity registered for text/plain ACTION_SEND gives the share item a target to
        // resolve.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, sharer);
        screen.clickMenuItem(R.id.webview_share);
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the real send intent, whose text extra must be the page the WebView is
        // showing.
        assertEquals(webView.getUrl(), shared.getStringExtra(Intent.EXTRA_TEXT));

        screen.clickMenuItem(R.id.webview_bookmarks);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Twenty rounds of 50 ms give the drawer one simulated second to finish sliding open.
        for (int frame = 0; frame < 20; frame++) {
            // the host draws no frames, and a frame is where the drawer's slide advances
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));

        screen.clickMenuItem(R.id.privacyPolicy);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("privacy"));

        screen.clickMenuItem(R.id.settingsButtton);
        // Settings opens a separate activity, which the test reads from the next started intent.
        assertEquals(SettingsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }

    private static void enter(EditText searchBox, String text) {
        searchBox.setText(text);
        searchBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        searchBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }
}

/*
 * Drives the settings screen in Robolectric and checks that its choices reach the rest of the app.
 * Each test starts from reset singletons and a set-up SettingsActivity whose SettingsFragment sits
 * in frame_container. The click helper finds a preference row by key, scrolls it into view and
 * clicks it. One test carries the chosen home page and download folder into a new MainActivity and
 * a real download. Another clears the cache and cookies and follows the share, rate and privacy
 * links. The last checks that recreating the activity does not stack a second preference list.
 */
package com.quatera.meghna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.quatera.meghna.download.model.DownloadManager2;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.settings.SettingsActivity;
import com.quatera.meghna.settings.SettingsFragment;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import x.video.downloader.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The shared Application, whose shadow later grants storage permission and registers a fake
     * browser in the package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity settings;
    private SettingsFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset before the activity is built, so each test starts from the state it
        // sets up itself.
        TestSupport.resetSingletons();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void homePageAndDownloadFolderReachTheBrowser() throws Exception {
        // The ads preference must not be on the screen at all.
        assertNull(fragment.findPreference("adspref"));

        click("homepage");
        // The edit-text preference opens its dialog as a DialogFragment under the preference
        // library's fixed tag; getDialog gives the AlertDialog whose field has android.R.id.edit.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("127.0.0.1:8/home");
        // Pressing OK saves the text, and waiting for the dialog to hide makes sure the save has
        // happened before the summary is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !dialog.isShowing(), 1000);
        assertEquals("127.0.0.1:8/home", fragment.findPreference("homepage").getSummary());

        File folder = new File(Environment.getExternalStorageDirectory(), "Clips");
        // mkdirs returns false if the folder already exists, so the test also fails on leftover
        // storage.
        assertTrue(folder.mkdirs());
        click("downloaddirectory");
        // The shadow records the chooser request instead of launching it, so the test plays the
        // chooser itself from this intent.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, request.intent).setup().get();
        // The chooser's views are reached by child index: child 2 of its root layout is the folder
        // list and child 1 is the button that confirms the choice.
        ViewGroup layout = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        ListView folders = (ListView) layout.getChildAt(2);
        for (int i = 0; i < folders.getCount(); i++) {
            // Only the row reading "Clips" is clicked, which selects that folder.
            if ("Clips".equals(folders.getItemAtPosition(i))) {
                folders.performItemClick(null, i, i);
            }
        }
        layout.getChildAt(1).performClick();
        // The chooser's result code and intent are handed back to the settings activity as if the
        // system returned them; this is what makes the preference store the path.
        shadowOf(settings).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals(folder.getAbsolutePath(), fragment.findPreference("downloaddirectory").getSummary());

        // A fresh browser opens the home page, and a detected video downloads into the folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage and a granted write permission let MainActivity download to external
        // storage without asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) main.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        assertEquals("http://127.0.0.1:8/home", shadowOf(webView).getLastLoadedUrl());
        // The MediaInfo imitates a detected video: key and path are the clip URL and the title
        // becomes the file name.
        MediaInfo info = new MediaInfo();
        info.setKey("http://127.0.0.1:8/clip.mp4");
        info.setPath(info.getKey());
        info.setTitle("clip.mp4");
        info.setUrl("clip");
        assertTrue(DownloadManager2.getInstance().add(null, info));
        main.findViewById(R.id.buttonFloat).performClick();
        // The view holding R.id.download appears only after the floating button is tapped, so it
        // is polled for up to a second.
        TestSupport.waitFor(() -> main.getWindow().getDecorView().findViewById(R.id.download) != null, 1000);
        main.getWindow().getDecorView().findViewById(R.id.download).performClick();
        // The test passes only when clip.mp4 turns up in the chosen folder within five seconds,
        // which shows the folder setting reached the downloader.
        TestSupport.waitFor(() -> new File(folder, "clip.mp4").exists(), 5000);
    }

    @Test
    public void clearsCacheAndCookiesAndOpensOutsideLinks() throws Exception {
        File cache = settings.getCacheDir();
        // A nested tree and a top-level file check that clearing deletes the cache recursively and
        // not only its direct files.
        File nested = new File(cache, "web/a/b");
        assertTrue(nested.mkdirs());
        assertTrue(new File(nested, "page.html").createNewFile());
        assertTrue(new File(cache, "top.bin").createNewFile());
        click("browsinghistory");
        // Clearing ends with the "cleared" toast, and the "delete" toast must also have been shown
        // along the way.
        TestSupport.waitFor(() -> ShadowToast.showedToast(settings.getString(R.string.app_cache_cleared)), 5000);
        assertTrue(ShadowToast.showedToast(settings.getString(R.string.delete_app_cache)));
        // The cache directory itself is gone, not just emptied.
        assertFalse(cache.exists());

        CookieManager.getInstance().setCookie("http://127.0.0.1/", "id=1");
        click("cookies");
        TestSupport.waitFor(() -> ShadowToast.showedToast(settings.getString(R.string.app_cookies_cleared)), 5000);
        // After clearing, the loopback cookie reads back as null.
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));

        click("share");
        // Sharing goes through a chooser; the real ACTION_SEND intent is the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=x.video.downloader"));
        click("ratemyapp");
        // Rating opens the store page directly, with no chooser in between.
        assertEquals("https://play.google.com/store/apps/details?id=x.video.downloader",
                shadowOf(settings).getNextStartedActivity().getDataString());

        click("privacy");
        // With nothing able to view https, privacy starts no activity and shows the no-application
        // toast instead.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(settings.getString(R.string.no_application_found_URL), ShadowToast.getTextOfLatestToast());
        ComponentName browser = new ComponentName("browser.app", "browser.app.Page");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // Registering a fake activity with a VIEW/https/DEFAULT filter gives the screen a handler
        // to find.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        click("privacy");
        // Once a handler exists, privacy opens through a chooser whose inner intent is
        // ACTION_VIEW.
        Intent privacy = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
    }

    @Test
    public void aRecreatedScreenShowsOnePreferenceList() {
        SettingsActivity recreated = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        // After recreation the fragment manager holds exactly one fragment, so the restored list
        // is not joined by a newly added one.
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());
    }

    /** Clicks the row the preference screen shows for key. */
    private void click(String key) throws Exception {
        RecyclerView list = fragment.getListView();
        // The adapter of a preference RecyclerView implements PreferencePositionCallback, which
        // maps a key to its adapter position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        // A RecyclerView only makes view holders for rows on screen, so the row is scrolled to and
        // its holder awaited before clicking.
        list.scrollToPosition(position);
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.waitFor(() -> true, 0);
    }
}

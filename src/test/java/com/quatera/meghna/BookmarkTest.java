/*
 * Tests bookmarks under Robolectric. The first test drives MainActivity as a user would: it types
 * addresses, presses the bookmark menu item, and clicks drawer rows and context-menu items. It
 * reads results from the snackbar text and the drawer rows. The second builds a version-2 database
 * by hand, inserts a bookmark, and checks that DatabaseHelper finds it after opening the same
 * database name.
 */
package com.quatera.meghna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quatera.meghna.database.BookmarkDao;
import com.quatera.meghna.database.DatabaseHelper;
import com.quatera.meghna.database.DownloadTable;
import com.quatera.meghna.download.model.DownloadItem;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import x.video.downloader.R;

/** Job 5: bookmarks are added from the current page, listed in the drawer, opened, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Resets singletons so instances from an earlier test are not reused.
        TestSupport.resetSingletons();
    }

    @Test
    public void bookmarksAreAddedListedOpenedEditedAndDeleted() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the drawer and its bookmark list are set up 1000 ms after onCreate
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The page's WebView is added at runtime as the placeholder's first child.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        ListView drawer = activity.findViewById(R.id.drawerListView);

        open("example.com/first");
        shadowOf(activity).clickMenuItem(R.id.webview_bookmark);
        assertEquals(activity.getString(R.string.bookmark_added), snackbar());
        // A second press on the same page must report that the bookmark exists, and the drawer
        // must still hold one row.
        shadowOf(activity).clickMenuItem(R.id.webview_bookmark);
        assertEquals(activity.getString(R.string.bookmark_exists), snackbar());
        assertEquals(List.of(webView.getTitle() + " http://example.com/first"), rows(drawer));

        open("example.com/second");
        // Position 1 is the first bookmark row, which is why rows() also starts at child 1.
        drawer.performItemClick(drawer.getChildAt(1), 1, drawer.getItemIdAtPosition(1));
        // The second page was loaded first, so this proves the click really loads the bookmark.
        assertEquals("http://example.com/first", shadowOf(webView).getLastLoadedUrl());

        // Menu item 0 opens the edit dialog that the next lines fill in.
        contextItem(drawer, 0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.edit_bookmark_title)).setText("First page");
        ((EditText) edit.findViewById(R.id.edit_bookmark_url)).setText("http://example.com/renamed");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.bookmark_updated), snackbar());
        // Editing replaces title and link in place, leaving a single row.
        assertEquals(List.of("First page http://example.com/renamed"), rows(drawer));

        // Menu item 1 deletes the bookmark, leaving the list empty.
        contextItem(drawer, 1);
        assertEquals(activity.getString(R.string.bookmark_removed), snackbar());
        assertEquals(List.of(), rows(drawer));
    }

    @Test
    public void bookmarksOfAnOlderDatabaseSurviveItsUpgrade() {
        Context app = RuntimeEnvironment.getApplication();
        // Builds the database as version 2 with the download table, the bookmark table and an
        // index on link; onUpgrade is empty because this helper never upgrades.
        SQLiteOpenHelper older = new SQLiteOpenHelper(app, "vivaviddb", null, 2) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(DownloadTable.CREATE_TABLE_SQL);
                db.execSQL(BookmarkDao.CREATE_TABLE_SQL);
                db.execSQL("CREATE INDEX table_link ON bookmarks ( link)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        new BookmarkDao(older.getWritableDatabase()).insert(new DownloadItem("Kept", "http://example.com/kept"));
        // Closed so that DatabaseHelper opens the file itself.
        older.close();
        // The bookmark must be found by its link, with its title intact.
        assertEquals("Kept", DatabaseHelper.getInstance(app).getBookmarkDao().findByLink("http://example.com/kept").getTitle());
    }

    private void open(String address) {
        EditText searchBox = activity.findViewById(R.id.searchbox);
        searchBox.setText(address);
        // Enter on the search box submits the address, as a user's key press would.
        searchBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Opens the first bookmark row's context menu, as a long press does, and picks its item at index. */
    private static void contextItem(ListView drawer, int index) {
        drawer.showContextMenuForChild(drawer.getChildAt(1));
        // The context menu is fetched as the latest dialog and clicked by position.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(index);
    }

    private String snackbar() throws Exception {
        // Lets pending work finish first, so the snackbar holds the latest message.
        TestSupport.settle();
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    private static List<String> rows(ListView drawer) throws Exception {
        TestSupport.settle();
        // Extra main-looper idle time lets delayed work run before the children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> rows = new ArrayList<>();
        // Child 0 is skipped because it is not a bookmark row.
        for (int i = 1; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.link)).getText());
        }
        return rows;
    }
}

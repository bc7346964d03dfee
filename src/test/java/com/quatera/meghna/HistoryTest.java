/*
 * Checks DownloadHistoryFragment, run as an activity, as it lists, opens, shares and deletes video
 * files known to the MediaStore, and reloads when a download reports an update. MediaStand is
 * registered under the "media" authority, so the screen's queries reach a TreeMap of rows keyed by
 * id. Real files in the public Movies directory back those rows. A fake player activity accepts
 * VIEW and SEND for any type, so the intents the screen starts can resolve. The steps run in one
 * sequence: listing, open, share, delete, then reload, and each check reads the state the previous
 * step left.
 */
package com.quatera.meghna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quatera.meghna.downloader.tablayout.DownloadHistoryFragment;
import com.quatera.meghna.thread.DownloadManager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import x.video.downloader.R;

/** The finished-videos screen over the device's MediaStore. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** Stands in for the host's MediaStore ("media"): video rows by id, newest first, and delete by id. */
    public static class MediaStand extends ContentProvider {
        /**
         * The column order matches the arrays that add builds, so indexOf maps a projected column
         * name to its slot in a row.
         */
        private static final List<String> COLUMNS = Arrays.asList(MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE);
        /**
         * Keyed by id in ascending order, so descendingMap gives the highest id, the newest row,
         * first.
         */
        final TreeMap<Long, Object[]> rows = new TreeMap<>();

        void add(long id, String title, File file) {
            // The size is taken from the file's length at the moment add is called.
            rows.put(id, new Object[]{id, title, file.getName(), file.getPath(), file.length()});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // String.valueOf turns a null sort order into "null", which does not end in " desc",
            // so those rows come in ascending order. With "_id desc", rows 2 then 1 come back.
            for (Object[] row : (String.valueOf(sortOrder).endsWith(" desc") ? rows.descendingMap() : rows).values()) {
                MatrixCursor.RowBuilder builder = cursor.newRow();
                for (String column : projection) {
                    // Every projected column must be one of COLUMNS, since indexOf returns -1 for
                    // any other name.
                    builder.add(row[COLUMNS.indexOf(column)]);
                }
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The id is parsed from the end of the URI. The method returns 1 only if a row with
            // that id existed.
            return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void listsOpensSharesDeletesAndReloadsOnFinishedDownload() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        File older = write(new File(dir, "a.mp4"), "aaa");
        File newer = write(new File(dir, "b.mp4"), "bbbb");
        MediaStand media = Robolectric.setupContentProvider(MediaStand.class, "media");
        media.add(1, "first", older);
        media.add(2, "second", newer);
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND}) {
            // Both action strings have the same length, so both filters land on one component, and
            // addActivityIfNotPresent keeps the second pass from adding it again.
            ComponentName player = new ComponentName("player.app", "player.app.Screen" + action.length());
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("*/*");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);
        }

        DownloadHistoryFragment screen = Robolectric.buildActivity(DownloadHistoryFragment.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        // The rows are loaded asynchronously, so the test waits up to 5000 ms for both to appear.
        TestSupport.waitFor(() -> list.getChildCount() == 2, 5000);
        View row = list.getChildAt(0);
        // Row 0 is id 2, "second", because the list shows the newest row first.
        assertEquals("second", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(newer.getPath(), ((TextView) row.findViewById(R.id.pathTextView)).getText().toString());
        String thumbnail = ImageLoader.getInstance().getLoadingUriForView((ImageView) row.findViewById(R.id.downloadImageView));
        // The thumbnail is requested from a file URI built from the row's path.
        assertTrue(thumbnail, thumbnail.startsWith("file://" + newer.getPath()));

        row.performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The read grant lets the player read the content URI it is handed.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Querying the opened URI with a null projection gives the display name in column 0 and
        // the size in column 1, as the assertions read them.
        try (Cursor file = app.getContentResolver().query(open.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("b.mp4", file.getString(0));
            assertEquals(newer.length(), file.getLong(1));
        }
        row.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share sends the same content URI as its stream extra.
        assertEquals(open.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        row.findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1, 5000);
        // Only the older row, id 1, remains.
        assertEquals(1, list.getAdapter().getItemId(0));

        media.add(3, "third", write(new File(dir, "c.mp4"), "c"));
        // A new row is added first, then an update from the download manager makes the screen
        // reload and put id 3 at the top.
        DownloadManager2.getInstance().dispatchUpdate(7, 903, 100, 1, 1, 100, null);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2, 5000);
        assertEquals(3, list.getAdapter().getItemId(0));
    }

    /**
     * Overwrites the file with the text's bytes and closes the stream before returning the file,
     * so its length is final.
     */
    private static File write(File file, String content) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }
}

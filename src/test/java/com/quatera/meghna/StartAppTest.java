/*
 * Starts one activity under the app's own Application with native graphics, lets startup settle,
 * checks that one task is counted and saves a PNG of the screen. The activity class comes from the
 * "activity" system property and defaults to MainActivity; any other class ends the test after the
 * screenshot. For MainActivity it checks the main views and where each bottom navigation tab
 * leads. nextStarted reads recorded activity starts one at a time from the shadow.
 */
package com.quatera.meghna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.quatera.meghna.downloader.tablayout.DownloadHistoryFragment;
import com.quatera.meghna.ui.MyEditTextView;
import com.quatera.meghna.util.ActiveTaskCounter;
import com.quatera.meghna.v1.downloader.activity.InProgressActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import x.video.downloader.R;

/**
 * Starts the app in its host, Robolectric: the launcher activity (or the one named by the
 * "activity" property) under VideoDownloaderApp, with the main looper run, and writes a PNG of the
 * screen to target/screen.png. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void startsTheLauncherScreenAndItsTabs() throws Exception {
        // The test depends on the app's own Application class having been installed by
        // Robolectric.
        assertTrue(RuntimeEnvironment.getApplication() instanceof VideoDownloaderApp);
        String name = System.getProperty("activity", MainActivity.class.getName());
        // The unchecked cast assumes the property names an Activity class; any other class fails
        // here or in setup.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name)).setup();
        // Two seconds of main-looper time let delayed startup work run before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity activity = controller.get();
        // Exactly one task must be counted once startup has settled.
        assertEquals(1, ActiveTaskCounter.getInstance().count());
        writeScreen(activity);
        if (!(activity instanceof MainActivity)) {
            return;
        }
        assertNotNull(((Toolbar) activity.findViewById(R.id.my_toolbar)));
        assertTrue(activity.findViewById(R.id.searchbox) instanceof MyEditTextView);
        View placeholder = activity.findViewById(R.id.webViewPlaceholder);
        assertTrue(((android.view.ViewGroup) placeholder).getChildAt(0) instanceof WebView);
        assertTrue(activity.findViewById(R.id.buttonFloat) instanceof FloatingActionButton);

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // Starts recorded during setup are cleared, so nextStarted sees only those caused by the
        // tab clicks.
        shadowOf(activity).clearNextStartedActivities();
        navigation.setSelectedItemId(R.id.downloadButton);
        // The downloads tab starts InProgressActivity and the files tab starts
        // DownloadHistoryFragment, which is built as an Activity here.
        assertEquals(InProgressActivity.class.getName(), nextStarted(activity));
        navigation.setSelectedItemId(R.id.fileButton);
        assertEquals(DownloadHistoryFragment.class.getName(), nextStarted(activity));
        navigation.setSelectedItemId(R.id.browseButton);
        // The browse tab stays on MainActivity and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        Activity history = Robolectric.buildActivity(DownloadHistoryFragment.class).setup().get();
        // Opening the history screen starts nothing by itself; only its browse tab leads back to
        // MainActivity.
        assertNull(shadowOf(history).getNextStartedActivity());
        ((BottomNavigationView) history.findViewById(R.id.navigation)).setSelectedItemId(R.id.browseButton);
        assertEquals(MainActivity.class.getName(), nextStarted(history));
    }

    /**
     * Each call takes one recorded start off the shadow's queue and returns its class name, or
     * null once none are left.
     */
    private static String nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void writeScreen(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before layout the decor view can measure 0 by 0, and createBitmap rejects a zero size,
        // so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist; the file is overwritten on every run, and PNG
        // ignores the quality of 100.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Sets up the bottom navigation that several screens share. setupNavigation must run after
 * setContentView, because it looks the navigation view up in the inflated layout. A selected item
 * is mapped to a tab index, and a screen is started only when that index differs from getTabIndex.
 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of that screen forward instead of
 * stacking a new copy.
 */
package com.quatera.meghna;

import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.quatera.meghna.downloader.system.SystemInProgressActivity;
import com.quatera.meghna.downloader.tablayout.DownloadHistoryFragment;
import com.quatera.meghna.util.AppUtils;
import com.quatera.meghna.v1.downloader.activity.InProgressActivity;

import x.video.downloader.R;

/**
 * Base of the screens that share the bottom navigation: browse, downloads in progress and
 * finished files.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Null until setupNavigation runs.
     */
    protected BottomNavigationView bottomNavigation;

    /**
     * The last state given to handleDownloadState; createAdListener's listener goes on with it once
     * an ad closes.
     */
    protected int pendingStatus;

    /**
     * Index of this screen's own tab: 0 browse, 1 downloads, 3 files.
     */
    public int getTabIndex() {
        return 0;
    }

    /**
     * Wires the bottom navigation of the layout set with setContentView. Selecting this screen's
     * own tab, as each screen does in onResume, opens nothing.
     */
    protected void setupNavigation() {
        bottomNavigation = findViewById(R.id.navigation);
        bottomNavigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                // Every id other than browseButton and downloadButton gives 3, so no item maps to
                // 2.
                int tab = id == R.id.browseButton ? 0 : id == R.id.downloadButton ? 1 : 3;
                if (tab != getTabIndex()) {
                    // Tab 1 opens SystemInProgressActivity before KitKat and InProgressActivity
                    // otherwise.
                    Class<?> screen = tab == 0 ? MainActivity.class : tab == 3 ? DownloadHistoryFragment.class
                            : AppUtils.isBeforeKitKat() ? SystemInProgressActivity.class : InProgressActivity.class;
                    startActivity(new Intent(BaseActivity.this, screen).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
                // Returning true marks the item as selected in every case, including the screen's
                // own tab.
                return true;
            }
        });
    }

    /**
     * Keeps the state for createAdListener's listener. An ad would be shown here first and the
     * listener would go on when it closed; the ad service is not rebuilt and never has an ad, so
     * this goes on at once.
     */
    public void handleDownloadState(int state) {
        pendingStatus = state;
    }

    /**
     * The returned listener overrides none of AdListener's methods, so every ad event has no
     * effect here.
     */
    public AdListener createAdListener() {
        return new AdListener() {
        };
    }
}

package com.quatera.meghna.settings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import x.video.downloader.R;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Displays a toast informing the user whether the cache was successfully deleted.
     * @param success True if the cache was deleted, otherwise false.
     */
    public void showCacheClearedToast(final boolean success) {
        // Toast has to be shown on the main thread; runOnUiThread runs the toast at once when
        // already on it, and otherwise posts it there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SettingsActivity.this, success?R.string.app_cache_cleared:R.string.try_again, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Displays a toast informing the user whether the cookies were successfully deleted.
     * @param success True if the cookies were deleted, otherwise false.
     */
    public void showCookiesClearedToast(final boolean success) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SettingsActivity.this, success?R.string.app_cookies_cleared:R.string.try_again, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        // Hosts the preference screen in frame_container. SettingsFragment casts its activity to
        // SettingsActivity, so it must stay hosted here. A recreated activity gets its fragment
        // back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.frame_container, new SettingsFragment()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}

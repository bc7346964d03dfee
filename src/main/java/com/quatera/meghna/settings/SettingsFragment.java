/*
 * Builds the settings screen from the prefs XML and mirrors some values into a private preferences
 * file named after the app package. onCreatePreferences wires one fragment-wide change listener
 * and one click listener, loads stored values into summaries, and hides the ads entry when
 * AdsConfig reports it unavailable. Clicks are routed by preference key to a directory chooser,
 * store and share intents, the privacy page, AdsConfig, or CacheClearTask runs on TaskExecutor.
 * The chosen download folder comes back through onActivityResult and is saved under the same key
 * that onCreatePreferences reads.
 */
package com.quatera.meghna.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.quatera.meghna.thread.TaskExecutor;
import com.quatera.meghna.task.CacheClearTask;
import com.quatera.meghna.util.AppUtils;
import com.quatera.meghna.util.ads.AdsConfig;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import x.video.downloader.R;

/**
 * Preference screen shown by the settings activity.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Stays null until onCreatePreferences runs. onPreferenceChange and onActivityResult both
     * write through it.
     */
    private SharedPreferences preferences = null;
    private Preference homePagePref;
    private Preference downloadDirectoryPref;

    AdsConfig adsHelper;
    /**
     * Falls back to the public Downloads directory when nothing usable is stored. For example,
     * null or "   " (trimmed length 0) resolves to that directory's absolute path, while
     * "/sdcard/x" is returned as is.
     */
    private String resolveDownloadDirectory(String downloadDirectory) {
        if(downloadDirectory == null || downloadDirectory.trim().length() <= 0) {
            downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        return downloadDirectory;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call for "downloaddirectory". Only a
        // result carrying a selected directory is handled; cancelled pickers change nothing.
        if(requestCode == 1 && resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED){
            String selectedDir = data.getStringExtra("selected_dir");
            // Uses the same key that onCreatePreferences reads, so the choice is still shown on
            // the next visit.
            preferences.edit().putString("downloaddirectory", selectedDir).apply();
            downloadDirectoryPref.setSummary(selectedDir);
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.prefs, rootKey);
        adsHelper = new AdsConfig(getContext());
        homePagePref = findPreference("homepage");
        homePagePref.setOnPreferenceChangeListener(this);

        // rate my app
        findPreference("ratemyapp").setOnPreferenceClickListener(this);

        // browsing history
        findPreference("browsinghistory").setOnPreferenceClickListener(this);

        // share
        findPreference("share").setOnPreferenceClickListener(this);

        // ads
        findPreference("adspref").setOnPreferenceClickListener(this);

        // privacy
        findPreference("privacy").setOnPreferenceClickListener(this);

        // Cookies
        findPreference("cookies").setOnPreferenceClickListener(this);

        // Every read and write here goes to this named private file, not to the preference
        // screen's default storage.
        preferences = getActivity().getSharedPreferences("com.quatera.meghna.preferences", Context.MODE_PRIVATE);

        String home = preferences.getString("homepage", null);
        // The summary is replaced only for a non-blank stored homepage; otherwise the XML summary
        // stays.
        if(home != null && home.trim().length() > 0) {
            homePagePref.setSummary(home);
        }

        // Target download directory
        downloadDirectoryPref = findPreference("downloaddirectory");
        String downloadDirectory = preferences.getString("downloaddirectory", null);
        downloadDirectory = resolveDownloadDirectory(downloadDirectory);
        downloadDirectoryPref.setSummary(downloadDirectory);

        downloadDirectoryPref.setOnPreferenceClickListener(this);

        // Removing "adspref" from the "general" category also drops the click listener attached to
        // it above.
        if(adsHelper != null && !adsHelper.isAdsPreferenceAvailable()){
            PreferenceCategory generalCategory = findPreference("general");
            generalCategory.removePreference(findPreference("adspref"));
        }
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only "homepage" registers this listener, so the value is treated as a String. It is
        // saved to the private file and shown as the summary, and returning true lets the
        // preference accept it.
        String stringNewValue = (String) newValue;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(preference.getKey(), stringNewValue);
        editor.apply();
        preference.setSummary(stringNewValue);
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Dispatches on the preference key. Keys with no branch do nothing, and every click
        // reports itself handled.
        if(preference.getKey().equals("downloaddirectory")) {
           Intent intent = new Intent(getContext(), DirectoryChooserActivity.class);
            intent.putExtra("directory_name", "VideoDownloader");
            startActivityForResult(intent, 1);
        }
        else if(preference.getKey().equals("ratemyapp")) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=x.video.downloader"));
            startActivity(intent);
        } else if(preference.getKey().equals("share")) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) +
                    " - https://play.google.com/store/apps/details?id=x.video.downloader");
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        } else if(preference.getKey().equals("browsinghistory")) {
            Toast.makeText(getActivity(), R.string.delete_app_cache, Toast.LENGTH_SHORT).show();
            // The cast requires the fragment to be hosted by SettingsActivity. The toast appears
            // at once, before the task is queued.
            TaskExecutor.getInstance().execute(new CacheClearTask((SettingsActivity)getActivity()));
        }else if(preference.getKey().equals("adspref")) {
            adsHelper.openAdsPreference();
        }else if(preference.getKey().equals("privacy")) {
            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.app-privacy-policy.com/live.php?token=PRIVACY_POLICY_TOKEN"));

            // The chooser opens only when some installed app can handle the VIEW intent; otherwise
            // a toast explains that none was found.
            if(AppUtils.canResolveIntent(getContext(), viewIntent)){
                startActivity(Intent.createChooser(viewIntent, getString(R.string.select)));
            } else {
                Toast.makeText(getActivity(), R.string.no_application_found_URL, Toast.LENGTH_SHORT).show();
            }
        }else if(preference.getKey().equals("cookies")) {
            // Same task as for browsing history, but with the extra true argument and no toast up
            // front.
            TaskExecutor.getInstance().execute(new CacheClearTask((SettingsActivity)getActivity(), true));
        }
        return true;
    }
}

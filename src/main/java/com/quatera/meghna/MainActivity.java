/*
 * Runs an in-app browser that finds playable media on loaded pages and lets the user download it
 * or bookmark the page. Text typed in the search box goes through openUrlOrSearch, which picks a
 * user agent, clears earlier detections and loads either the address or a video search. Detected
 * media reach addDetectedDownload, which either appends to the bottom-sheet list or lights the
 * float button; opening that sheet fills detectedVideosAdapter from DownloadManager2, and its row
 * buttons lead to handleDownloadDialogPlusClick and download tasks on the shared TaskExecutor.
 * Bookmark changes run as DownloadRecordTask and report back through postBookmarkResult, which
 * reloads the drawer via bookmarkLoader and onCursorLoaded.
 */
package com.quatera.meghna;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnDismissListener;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.quatera.meghna.bookmarks.BookmarkAdapter;
import com.quatera.meghna.bookmarks.ChangeType;
import com.quatera.meghna.database.DatabaseHelper;
import com.quatera.meghna.detected.DetectedVideoAdapter;
import com.quatera.meghna.download.model.DownloadItem;
import com.quatera.meghna.download.model.DownloadManager2;
import com.quatera.meghna.download.model.LocalizedStrings;
import com.quatera.meghna.download.model.MediaInfo;
import com.quatera.meghna.thread.TaskExecutor;
import com.quatera.meghna.task.ClipboardCheckTask;
import com.quatera.meghna.task.DownloadRecordTask;
import com.quatera.meghna.task.FileDownloadTask;
import com.quatera.meghna.task.DownloadTask;
import com.quatera.meghna.task.QueryDownloadTask;
import com.quatera.meghna.task.RunnableTask;
import com.quatera.meghna.ui.CustomWebView;
import com.quatera.meghna.util.AppUtils;
import com.quatera.meghna.util.VideoSite;
import com.quatera.meghna.util.service.DownloadDialog;
import com.quatera.meghna.util.service.DownloadDialogListener;
import com.quatera.meghna.util.service.StartupChecker;
import com.quatera.meghna.settings.SettingsActivity;

import x.video.downloader.R;

/**
 * Acts as the click listener for the clear and refresh buttons beside the search box, and as the
 * DownloadDialogListener through the state methods at the end of the class.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, DownloadDialogListener
{

    /**
     * Bound to the main looper in onCreate. postBookmarkResult, onCursorLoaded and the polling
     * methods use it to reach the UI thread, so none of them may run before onCreate.
     */
    private Handler mainHandler;
    private LayoutInflater layoutInflater;
    /**
     * Stays null until initViews runs; setSearchText and hideKeyboard allow for that.
     */
    private EditText searchBox = null;

    /**
     * Created only below KitKat, in initBackgroundWork. legacyPollRunnable wraps it; startPolling
     * posts it on resume and stopPolling removes it on pause.
     */
    private ClipboardCheckTask legacyPoller;
    private RunnableTask legacyPollRunnable;

    private ProgressBar progressBar;

    /**
     * One query task is reused for every bookmark reload: once when the drawer is first set up,
     * and again after each successful bookmark change in showBookmarkResult.
     */
    private QueryDownloadTask bookmarkLoader;

    private FrameLayout webViewContainer;

    private WebView webView;

    /**
     * While true, the current page may write its address into the search box (read through
     * isUrlSyncEnabled). It is cleared while the user edits or clears the box, and set again
     * whenever a URL is loaded or history goes back.
     */
    private boolean urlSyncEnabled = true;
    private FloatingActionButton floatButton = null;

    private View headerView = null;

    private ListView drawerListView = null;

    private DrawerLayout drawerLayout = null;

    private AlertDialog.Builder progressDialogBuilder = null;

    private Dialog progressDialog = null;

    /**
     * Backs the list inside the bottom sheet. Its contents change only through updateDownloadList,
     * which the sheet, the edit dialog and the detection callbacks all call.
     */
    private DetectedVideoAdapter detectedVideosAdapter;

    /**
     * Rebuilt from footerDialogBuilder on every showFooterDialog, so this always refers to the
     * most recently shown sheet.
     */
    private DialogPlus footerDialog;

    /**
     * Built once on the first showFooterDialog and cached, so the listeners and adapter are
     * attached a single time.
     */
    DialogPlusBuilder footerDialogBuilder;

    /**
     * Starts true, and onClick sets it to false. Losing focus in the search box turns
     * urlSyncEnabled back on only when this is false, that is, only after the clear or refresh
     * button has been clicked.
     */
    private boolean userInteracted = true;

    /**
     * Read from the WebView settings in onCreate before the first page loads, so applyUserAgent
     * can switch back to it after a site-specific override.
     */
    private String userAgent;

    Holder contentHolder = new ListHolder();

    /**
     * The sheet's close button discards every detected item through resetDownloadState, which also
     * greys out the float button, and only then dismisses the sheet.
     */
    com.orhanobut.dialogplus.OnClickListener footerClickListener = new com.orhanobut.dialogplus.OnClickListener()
    {
        @Override
        public void onClick(DialogPlus dialog, View view)
        {
            switch (view.getId())
            {
                case R.id.footer_close_button:
                    resetDownloadState(false);
                    if(dialog != null && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Synchronized, like updateDownloadList, so the list is not refilled while another call is
     * changing it. Before the sheet is shown, the list is reloaded from the manager's active items
     * (action 5), but only when at least one item is active; otherwise the adapter keeps whatever
     * it already holds.
     */
    private synchronized void showFooterDialog()
    {
        if(footerDialogBuilder == null)
        {
            DialogPlusBuilder builder = DialogPlus.newDialog(this);

            builder.setContentHolder(contentHolder);

            builder.setCancelable(false);

            builder.setFooter(R.layout.dialog_footer);

            builder.setHeader(R.layout.dialog_header);

            builder.setGravity(Gravity.BOTTOM);

            builder.setAdapter(detectedVideosAdapter);

            builder.setOnClickListener(footerClickListener);

            // Any other dismissal also runs resetDownloadState, so closing the sheet in any way
            // drops the detected items, just as the close button does.
            builder.setOnDismissListener(new OnDismissListener()
            {
                @Override
                public void onDismiss(DialogPlus dialog)
                {
                    resetDownloadState(false);
                    if(dialog != null && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                }
            });

            footerDialogBuilder = builder;
        }

        if(DownloadManager2.getInstance().getActiveCount() > 0)
        {
            updateDownloadList(null, 5);
        }

        footerDialog = footerDialogBuilder.create();

        footerDialog.show();

    }

    public MainActivity()
    {
        // Layout listener that toggles the bottom navigation with the keyboard; it is created but never registered.
        new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Get the view that's being observed for layout changes (the root layout)
                View rootView = findViewById(R.id.rootLayout).getRootView();
                if(isKeyboardVisible(rootView))
                {
                    // Keyboard is visible, hide the bottom navigation
                   hideBottomNavigation();
                } else
                {
                    // Keyboard is hidden, show the bottom navigation
                   showBottomNavigation();
                }
            }
        };
    }

    //keyboard problem
    private int keyboardThresholdDp = 128; // Adjust as needed
    /**
     * Before KitKat this returns null, and that null is what the system-downloader DownloadTask receives.
     * Otherwise it uses the saved "downloaddirectory", defaulting to the public Downloads folder.
     */
    private String getDownloadDirectory()
    {
        if(!AppUtils.isBeforeKitKat())
        {
            return getPreferences().getString("downloaddirectory",
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        }

        return null;
    }

    private SharedPreferences preferences = null;

    /**
     * Opens the private preferences file that holds "homepage" and "downloaddirectory" on first
     * use and caches it. shouldShowDisableHint and setDoNotShowAgain use a separate file, so the
     * two sets of keys never mix.
     */
    private SharedPreferences getPreferences(){

        if(preferences == null){
            //MODE_PRIVATE private default mode, in private sharedpreferences are accessible only from the current context
            preferences = this.getSharedPreferences("com.quatera.meghna.preferences",Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Runs on every resume and after an item is deactivated. When the download manager holds no
     * items at all, it closes the sheet if open and greys out the float button, so the button
     * never looks active with nothing behind it.
     */
    private void dismissFooterWhenIdle()
    {
        if(DownloadManager2.getInstance().getItemCount() <= 0)
        {
            if(footerDialog != null && footerDialog.isShowing())
            {
                footerDialog.dismiss();
            }
            setFloatButtonActive(false);
        }
    }

   //show,hide keyboardfocus
    private void hideKeyboard()
    {
        // Hides the keyboard using the focused view's window token, or the search box's token when
        // nothing has focus. It then shows the bottom navigation again. Any failure, for example
        // searchBox still being null, is ignored.
        try
        {
            View view = getCurrentFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow((view != null) ? view.getWindowToken() : searchBox.getWindowToken(), 0);

            showBottomNavigation();
        } catch(Throwable ex)
        {
            //swallow
        }
    }

    //show,hide keyboard
    private boolean isKeyboardVisible(View rootView)
    {
        // Compares the bottom of the root view with the bottom of the visible window frame; a gap
        // larger than keyboardThresholdDp counts as an open keyboard. At density 2.5 the threshold
        // is 128 × 2.5 = 320 px, so a 700 px gap counts as a keyboard and a 48 px bar does not.
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
        int heightDiff = rootView.getBottom() - r.bottom;

        return heightDiff > keyboardThresholdDp * metrics.density;
    }

    DownloadDialog downloadDialog;

    /**
     * Only on KitKat and later. Before that downloadDialog stays null, which
     * handleDownloadState allows for.
     */
    private void initServiceChecker()
    {
        if(AppUtils.isKitKatOrLater())
        {
            downloadDialog = new DownloadDialog(this);

            new StartupChecker(this, downloadDialog).check();
        }
    }


    /**
     * Database setup runs on the executor, and any failure is swallowed so startup continues. On
     * KitKat and later, tables are created and statuses updated only while the store's task
     * manager has no tasks.
     */
    private void initBackgroundWork()
    {
        //background task
        runInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(AppUtils.isBeforeKitKat())
                    {
                        DatabaseHelper database = DatabaseHelper.getInstance(getApplicationContext());
                        if(database != null)
                        {
                            database.updateDownloadStatuses();
                        }
                    } else
                    {
                        DatabaseHelper.getInstance(getApplicationContext());

                        com.quatera.meghna.download.DownloadManager2 manager = com.quatera.meghna.download.DownloadManager2.getInstance(getApplicationContext());
                        // stale rows are cleaned only while no download task runs
                        if(!manager.getTaskManager().hasTasks())
                        {
                            manager.getDatabase().removeOrphanedRequests();
                            manager.getDatabase().resetInterruptedRequests();
                        }
                    }
                }
                catch(Throwable e)
                {
                    //swallow
                }
            }
        });

        // The pre-KitKat polling objects are created here, after the 1000 ms delay in onCreate.
        // Until then legacyPollRunnable is null, so the first onResume after launch posts nothing.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            legacyPoller = new ClipboardCheckTask(this);
            legacyPollRunnable = new RunnableTask(legacyPoller);
        }
    }

    private void initDetectedVideosAdapter()
    {
        //custom ArrayAdapter
        //setNotifyOnChange(true) - When true the #notifyDataSetChanged()
        detectedVideosAdapter = new DetectedVideoAdapter(this, R.layout.detected_video_layout, null);

        // Asks the adapter to refresh its list on every add, remove or clear, so
        // updateDownloadList needs an explicit notifyDataSetChanged only when an item changes in
        // place (action 4).
        detectedVideosAdapter.setNotifyOnChange(true);
    }

    /**
     * Lets the detection and removal paths decide whether to update the visible list or only the
     * float button.
     */
    private boolean isFooterShowing()
    {
        return (footerDialog != null && footerDialog.isShowing());
    }

    /**
     * A stored 0, or no value at all, means the float-button help has not been turned off;
     * setDoNotShowAgain stores 1 to silence it.
     */
    private boolean shouldShowDisableHint()
    {
        SharedPreferences preferences =
                getSharedPreferences("applicationpreferences", Context.MODE_PRIVATE);

        return (preferences.getInt("pref_do_not_show_again", 0) == 0);
    }

    private void setDoNotShowAgain()
    {
        SharedPreferences preferences =
                getSharedPreferences("applicationpreferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = preferences.edit();

        edit.putInt("pref_do_not_show_again", 1);

        edit.apply();
    }

    /**
     * The "yes" button opens the system settings page of the downloads provider package, where the
     * user can turn it back on; either button closes the dialog.
     */
    private void showServiceDisabledDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getResources().getString(R.string.downloadservicedisabled))
                .setCancelable(false)

                .setPositiveButton(
                        getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                startActivity(AppUtils.createAppSettingsIntent("com.android.providers.downloads"));

                                dialog.cancel();
                            }
                        })

                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    /**
     * Has three outcomes. With no detected items, it shows the help dialog until "do not show
     * again" is chosen, and a centred toast after that. On Marshmallow and later without write
     * permission, it requests the permission. Otherwise it opens the sheet and greys the button,
     * because the items are now visible in the list.
     */
    public void floatButtonClick(View view)
    {
        if(DownloadManager2.getInstance().getItemCount() <= 0)
        {
            if(shouldShowDisableHint())
            {
                //custom AlertDialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.floatbutton_help))
                        .setCancelable(true)
                        .setView(R.layout.search_online_videos_float_button_dsabled_click_dialog)
                        .setPositiveButton(getResources().getString(R.string.do_not_show_again), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                setDoNotShowAgain();

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            } else
            {
                Toast tost = Toast.makeText(this, getResources().getString(R.string.no_video_available), Toast.LENGTH_SHORT);
                tost.setGravity(Gravity.CENTER, 0, 0);
                tost.show();
            }
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            requestStoragePermission();
        }else
        {
            showFooterDialog();
            setFloatButtonActive(false);
        }
    }

    public void handleDownloadDialogPlusClick(View view)
    {
        // Each row button carries its item's index as a tag stored under R.id.download. A null
        // lookup means the manager no longer has that item, and the click is ignored.
        MediaInfo mediaInfo = DownloadManager2.getInstance().findByIndex((Integer) view.getTag(R.id.download));

        if(mediaInfo == null)
        {
            return;
        }

        switch (view.getId())
        {
            // The edit dialog pre-fills the value from getUrl and writes the typed text back
            // through setUrl only when it is not blank. Action 4 then redraws the list without
            // adding or removing rows.
            case R.id.edit:
                final AlertDialog.Builder editDialogBuilder = new AlertDialog.Builder(this);
                editDialogBuilder.setTitle(getResources().getString(R.string.edit_video_title));
                final View editableLayout = layoutInflater.inflate(R.layout.new_edit_title_dialog, null);

                final EditText editText = editableLayout.findViewById(R.id.edit_title);

                if(!AppUtils.isBlank(mediaInfo.getUrl()))
                {
                    editText.setText(mediaInfo.getUrl());
                }

                editDialogBuilder.setView(editableLayout);
                editDialogBuilder.setPositiveButton(
                        getResources().getString(R.string.save), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                String newTitle = editText.getText().toString();
                                if(!AppUtils.isBlank(newTitle))
                                {
                                    mediaInfo.setUrl(newTitle);
                                    updateDownloadList(null, 4);
                                    if(dialog != null)
                                    {
                                        dialog.dismiss();
                                    }
                                }
                            }
                        });
                editDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });

                final AlertDialog dialog = editDialogBuilder.create();

                dialog.show();

                // When the field gains focus, the dialog window is made to keep the soft keyboard
                // visible. Failures, such as a missing window, are ignored.
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View view, boolean b)
                    {
                        if(b)
                            try
                            {
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            } catch(Throwable t)
                            {
                                //swallow
                            }
                    }
                });
                break;

            case R.id.current_download_context_image:
                // Only when the manager reports the item as deactivated is the row removed; if no
                // items remain, the sheet closes and the button greys out.
                if(DownloadManager2.getInstance().deactivate(mediaInfo))
                {
                    updateDownloadList(mediaInfo, 2);
                    dismissFooterWhenIdle();
                }
                break;

            case R.id.download:
                try
                {
                    // Storage that is not mounted, and any exception while reading the storage
                    // state, both stop the download with a toast.
                    if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                    {
                        Toast.makeText(this, "Unable to download.No external storage found.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }catch(Throwable e)
                {
                    Toast.makeText(this, "Unable to download.No external storage found", Toast.LENGTH_LONG).show();
                    return;
                }

                // Only http(s) URLs start a task. Older platforms use the system-downloader DownloadTask, and both
                // run on the shared TaskExecutor pool.
                if(AppUtils.isHttpUrl(getDownloadUrl(mediaInfo)))
                {
                    (AppUtils.isBeforeKitKat() ? new DownloadTask(this, getDownloadDirectory()) : new FileDownloadTask(this, getDownloadDirectory()))

                    .executeOnExecutor(TaskExecutor.getInstance().getExecutor(), mediaInfo);
                }
                else
                {
                    Toast.makeText(this, getString(R.string.vpns), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }


    /**
     * Click handler for the load button. openUrl ignores an empty box.
     */
    public void loadUrl(View view)
    {
        Editable string = searchBox.getText();
        if(string != null)
        {
            openUrl(string.toString());
        }
    }

    /**
     * Builds a new non-cancellable dialog on every call and keeps only the newest one in
     * progressDialog, which dismissProgressDialog closes.
     */
    public void showProgressDialog()
    {
        if(progressDialogBuilder != null)
        {
            progressDialogBuilder = null;
        }

        progressDialogBuilder = new AlertDialog.Builder(this);

        progressDialogBuilder.setView(R.layout.new_progress_dailog_layout);

        progressDialogBuilder.setCancelable(false);

        progressDialog = progressDialogBuilder.show();
    }

    /**
     * Schedules the pre-KitKat poll 4000 ms after each resume. Newer platforms, or a runnable not
     * yet created, post nothing.
     */
    public void startPolling()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            if(legacyPollRunnable != null)
            {
                mainHandler.postDelayed(legacyPollRunnable, 4_000L);
            }
        }
    }

    /**
     * The counterpart of startPolling on pause. It removes the pending poll so it cannot run while
     * the activity is in the background.
     */
    public void stopPolling()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            if(legacyPollRunnable != null)
            {
                mainHandler.removeCallbacks(legacyPollRunnable);
            }
        }
    }

    /**
     * Back works in stages: first it leaves a fullscreen custom view, then it steps back through
     * history (re-enabling URL sync and dropping detected media from the page it leaves), and only
     * when there is no history does it ask before exiting.
     */
    @Override
    public void onBackPressed()
    {
        if(webView != null && ((CustomWebView) webView).isCustomViewShowing())
        {
            ((CustomWebView) webView).hideCustomView();
        }
        else if(webView != null && webView.canGoBack())
        {
            urlSyncEnabled = true;
            webView.goBack();
            resetDownloadState(false);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.exitmessage))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    MainActivity.super.onBackPressed();
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.cancel();
                                }
                            });
            builder.create().show();
        }
    }

    @Override
    public void onClick(View view)
    {
        // Any click on the clear or refresh buttons marks userInteracted false, which lets the
        // next focus loss in the search box turn URL sync back on.
        userInteracted = false;
        switch (view.getId())
        {
            case R.id.deleteURL:
                // Clearing the box also turns off URL sync, so the empty box is not refilled by
                // the current page while the user types.
                searchBox.setText("");
                urlSyncEnabled = false;
                break;

            case R.id.refreshUrl:
                resetDownloadState(true);
                webView.reload();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The row position includes the drawer's header view at position 0, hence pos - 1.
        // Long-pressing the second bookmark gives position 2 and bookmark index 1. Any failure,
        // such as an adapter that is not wrapped, hands the item to the default handling.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = info.position;
        // ListView wraps its adapter in a WrapperListAdapter once a header view has been added,
        // which is why the header is added before setAdapter in onCreate.
        WrapperListAdapter adapter = (WrapperListAdapter) drawerListView.getAdapter();
        try
        {
            BookmarkAdapter bookmarkAdapter = (BookmarkAdapter) adapter.getWrappedAdapter();

            DownloadItem sqliteItem = bookmarkAdapter.getItem(pos - 1);

            if(sqliteItem == null)
            {
                return super.onContextItemSelected(item);
            }

            switch (item.getItemId())
            {
                case R.id.item_edit:
                    // Edit only marks the item and opens the dialog; nothing is saved until the
                    // dialog's save button. Delete marks the item and saves it at once.
                    sqliteItem.setStatus(ChangeType.UPDATE.ordinal());
                    showBookmarkEditDialog(sqliteItem);
                    break;

                case R.id.item_delete:
                    sqliteItem.setStatus(ChangeType.DELETE.ordinal());
                    saveBookmark(sqliteItem);
                    break;
            }
        } catch(Throwable t)
        {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The order matters: initViews must create the WebView before its user agent is read, and that
     * string must be captured before openUrl can change it through applyUserAgent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //service checker
        initServiceChecker();

        setContentView(R.layout.new_drawer_layout);

        mainHandler = new Handler(Looper.getMainLooper());

        Toolbar myToolbar = findViewById(R.id.my_toolbar);

        setSupportActionBar(myToolbar);

        setupNavigation();

        LocalizedStrings.getInstance().load(getApplicationContext());

        //adapter for Detected Videos
        initDetectedVideosAdapter();

        //progressBarIndefiniteHorizontal
        progressBar = findViewById(R.id.progressbar);

        //set up the search box and the webView
        initViews(savedInstanceState);

         userAgent = webView.getSettings().getUserAgentString();

        layoutInflater = getLayoutInflater();

        bookmarkLoader = new QueryDownloadTask(this, null);

        drawerLayout = findViewById(R.id.drawer_layout);

        // Only a fresh start loads the saved home page; openUrl ignores a missing (null) value.
        // Restored instances are reloaded by onRestoreInstanceState instead.
        if(savedInstanceState == null)
        {
            openUrl(getPreferences().getString("homepage", null));// load the home page on a fresh start
        }

        drawerListView = findViewById(R.id.drawerListView);

        // Database upkeep, the drawer list and the first bookmark query start 1000 ms after
        // onCreate, on the main thread. Anything that touches the drawer adapter, such as
        // onCursorLoaded or the context menu, depends on this having run.
        mainHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                //database setup
                initBackgroundWork();

                BookmarkAdapter adapter = new BookmarkAdapter(MainActivity.this, null, false);

                drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
                    {
                        // Rows carry a BookmarkViewHolder as their view tag; a row without one is
                        // ignored, and a tapped bookmark opens its link and closes the drawer.
                        BookmarkAdapter.BookmarkViewHolder holder = (BookmarkAdapter.BookmarkViewHolder) view.getTag();

                        if(holder == null)
                        {
                            return;
                        }
                        else if(holder.linkView != null)
                        {
                            openUrl(holder.linkView.getText().toString());
                            drawerLayout.closeDrawers();
                        }
                    }
                });

                //bookmark header
                headerView = layoutInflater.inflate(R.layout.header_listview, null, false);

                // The header is added before setAdapter and is not selectable. This offset is the
                // reason for the pos - 1 in onContextItemSelected.
                drawerListView.addHeaderView(headerView, null, false);

                // The adapter starts with no cursor; bookmarkLoader's result reaches it later
                // through onCursorLoaded.
                drawerListView.setAdapter(adapter);

                registerForContextMenu(drawerListView);

                runInBackground(bookmarkLoader);
            }
        }, 1000L);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contextual_menu, menu);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Before KitKat the settings entry is hidden. Below Android P, the restricted MenuBuilder
        // call makes overflow icons visible, which is what the RestrictedApi suppression covers.
        getMenuInflater().inflate(R.menu.menu, menu);

        if(AppUtils.isBeforeKitKat())
        {
            MenuItem item = menu.findItem(R.id.settingsButtton);
            if(item != null)
            {
                item.setVisible(false);
            }
        }
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            if(menu instanceof MenuBuilder)
            {
                ((MenuBuilder) menu).setOptionalIconsVisible(true);
            }
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // The WebView is removed from its container before destroy so it is no longer attached to
        // the view tree; every failure during teardown is ignored.
        super.onDestroy();
        try
        {
            dismissProgressDialog();
        } catch(Throwable t)
        {
            //swallow
        }
        try
        {
            ///remove all webView

            if(webViewContainer != null)
            {
                webViewContainer.removeView(webView);
            }
            if(webView != null)
            {
                webView.removeAllViews();

                webView.destroy();
            }
        } catch(Throwable t)
        {
            //swallow
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only stores the new intent so that getIntent returns it; nothing here reads it.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.settingsButtton:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;

            // Back and forward clear detected media before navigating, because items found on one
            // page do not belong to the next.
            case R.id.webview_back:
                //back
                if(webView.canGoBack())
                {
                    resetDownloadState(true);

                    webView.goBack();
                }
                return true;

            case R.id.webview_stop:
                webView.stopLoading();
                return true;

            case R.id.webview_forward:

                //forward
                if(webView.canGoForward())
                {
                    resetDownloadState(true);

                    webView.goForward();
                }
                return true;

            case R.id.webview_share:

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");

                // Shares the current page address as plain text. When no app can take it, a
                // snackbar on the bottom navigation says so.
                sendIntent.putExtra(Intent.EXTRA_TEXT, webView.getUrl());

                if(AppUtils.canResolveIntent(this, sendIntent))
                {
                    // avoids - no activity found to handle intent
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));

                }else {
                    Snackbar.make(bottomNavigation, getString(R.string.no_application_found_share), Snackbar.LENGTH_SHORT).show();
                }

                return true;

            case R.id.webview_bookmark:

                queueBookmarkAction(ChangeType.ADD.ordinal());
                return true;

            case R.id.webview_bookmarks:

                if(drawerLayout != null)
                {
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
                return true;

            case R.id.privacyPolicy:
                String privacyPolicy = "https://www.app-privacy-policy.com/live.php?token=YOUR_PRIVACY_POLICY_TOKEN";
                Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicy));

                // If no app can open the link, it is loaded in this activity's own WebView
                // instead.
                if(AppUtils.canResolveIntent(this, privacyPolicyIntent))
                {
                    startActivity(Intent.createChooser(privacyPolicyIntent, getString(R.string.select)));

                }else{
                    openUrl(privacyPolicy);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Leaves fullscreen video, pauses the WebView and stops the pre-KitKat poll. This mirrors
     * onResume, which restarts both only when the WebView exists.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onPause()
    {
        super.onPause();
        if(webView != null)
        {
            if(((CustomWebView) webView).isCustomViewShowing())
            {
                ((CustomWebView) webView).hideCustomView();
            }

            webView.onPause();
            stopPolling();
        }
    }

    /**
     * Asks for storage access once the activity is created; when access is already granted, or not
     * needed below Marshmallow, it checks whether the downloads provider is disabled.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        requestStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is the one used by requestStoragePermission. Only the first result is
        // checked, because a single permission is requested.
        if((requestCode == 0) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
            if(!isDownloadServiceEnabled())
            {
                showServiceDisabledDialog();//if it's disabled
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Below Android N, the WebView's own saved state (history included) is restored. From N
        // on, only the address saved under "Location" is reopened, and openUrl ignores a missing
        // value.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            openUrl(savedInstanceState.getString("Location"));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Re-selects the browse tab on every return to the activity, then clears the sheet and
        // button if no detected items are left.
        bottomNavigation.setSelectedItemId(R.id.browseButton);

        if(webView != null)
        {
            webView.onResume();
            startPolling();
        }
        dismissFooterWhenIdle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Mirrors onRestoreInstanceState. Below N, the full WebView state goes into the bundle;
        // from N on, only a non-blank current URL is stored, under "Location".
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            webView.saveState(outState);
        }
        else if(webView != null && !AppUtils.isBlank(webView.getUrl()))
        {
            outState.putString("Location", webView.getUrl());
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if(webView != null)
        {
            webView.stopLoading();
        }
    }

    /**
     * Reload handler. It also drops detected media, since the reload will detect them again.
     */
    public void refereshWebView(View view)
    {
        if(searchBox.getText() != null)
        {
            webView.reload();
            resetDownloadState(true);
        }
    }

    /**
     * Ignores blank text and calls made before initViews has created the box.
     */
    public void setSearchText(String text)
    {
        if(searchBox != null && !AppUtils.isBlank(text))
        {
            searchBox.setText(text);
        }
    }

    public void dismissProgressDialog()
    {
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }

    public boolean isDownloadServiceEnabled()
    {
        // Only before KitKat is the downloads provider's enabled setting read; any of the three
        // disabled states returns false. Later versions, and any exception while reading, report
        // the service as enabled.
        try
        {
            if(AppUtils.isBeforeKitKat())
            {
                int enabledSetting = getPackageManager()

                        .getApplicationEnabledSetting("com.android.providers.downloads");

                if(enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED

                        || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER

                        || enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED)
                {
                    return false;
                }
            }
        }
        catch (Throwable exception)
        {
            //swallow
        }
        return true;
    }

    protected void showBottomNavigation()
    {
        if(bottomNavigation != null)
        {
            // Show the bottom navigation when the keyboard is closed
            bottomNavigation.setVisibility(View.VISIBLE);
        }
    }

    protected void hideBottomNavigation()
    {
        if(bottomNavigation != null)
        {
            // Hide the bottom navigation when the keyboard is opened
            bottomNavigation.setVisibility(View.GONE);
        }
    }

    /**
     * On Marshmallow and later without the permission, it shows a persistent snackbar with a "yes"
     * action when a rationale is due, and asks directly otherwise; both use request code 0. In
     * every other case, it checks the downloads provider instead.
     */
    protected void requestStoragePermission()
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                {
                    Snackbar.make(findViewById(android.R.id.content), "Provide All Video downloader read-write access to file storage", Snackbar.LENGTH_INDEFINITE)

                    .setAction(R.string.yes, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
                        }
                    })
                            .show();
                }
                else
                {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
                }
            } else if (!isDownloadServiceEnabled())
            {
                showServiceDisabledDialog();//if it's disabled.
            }
        }else if (!isDownloadServiceEnabled())
        {
            showServiceDisabledDialog();//if it's disabled.
        }
    }

    public boolean isUrlSyncEnabled()
    {
        return urlSyncEnabled;
    }

    private void queueBookmarkAction(int actionType)
    {
        // Builds a bookmark from the current page title and address; actionType is a ChangeType
        // ordinal, and the save runs on the executor.
        DownloadItem item = new DownloadItem(webView.getTitle(), webView.getUrl());

        item.setStatus(actionType);

        saveBookmark(item);
    }

    static String getDownloadUrl(MediaInfo info)
    {
        return info.isExpanded() ? info.getKey() : info.getPath();
    }

    private void showBookmarkResult(final int action, int result)
    {
        // Result 1 is success: the message is chosen by action (add, update, or anything else
        // treated as delete), and the drawer list is queried again. Result 0 asks the user to
        // retry, and any other value is reported as an existing bookmark.
        if(result == 1)
        {
            int resId;

            if(action == ChangeType.ADD.ordinal())
            {
                resId = R.string.bookmark_added;
            }else if(action == ChangeType.UPDATE.ordinal())
            {
                resId = R.string.bookmark_updated;
            }else // must be  delete.
            {
                resId = R.string.bookmark_removed;
            }

            Snackbar.make(findViewById(R.id.navigation),getString(resId), Snackbar.LENGTH_SHORT).show();

            TaskExecutor.getInstance().execute(bookmarkLoader);
        }else if(result == 0)
        {
            Snackbar.make(findViewById(R.id.navigation),getString(R.string.bookmark_retry), Snackbar.LENGTH_SHORT).show();
        }else
        {
            Snackbar.make(findViewById(R.id.navigation),getString(R.string.bookmark_exists), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * The fields are filled after the dialog is created and before it is shown. Save writes the
     * edited title and path, marks the item UPDATE and queues the write; the entered values are
     * not checked.
     */
    private void showBookmarkEditDialog(final DownloadItem item)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View view = layoutInflater.inflate(R.layout.new_edit_bookmark_dialog,null);

        final EditText bookmarkTitle = view.findViewById(R.id.edit_bookmark_title);

        final EditText bookmarkUrl = view.findViewById(R.id.edit_bookmark_url);

        builder.setTitle(getResources().getString(R.string.bookmark_edit))

                .setCancelable(true)

                .setView(view)

                .setPositiveButton(getResources().getString(R.string.save),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                item.setTitle(bookmarkTitle.getText().toString());
                                item.setPath(bookmarkUrl.getText().toString());
                                item.setStatus(ChangeType.UPDATE.ordinal());
                                saveBookmark(item);
                                dialog.dismiss();
                            }
                        })

                .setNegativeButton(getResources().getString(R.string.close),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                               dialog.dismiss();
                            }
                        });

        final AlertDialog dialog =  builder.create();

        bookmarkTitle.setText(item.getTitle());

        bookmarkUrl.setText(item.getPath());

        dialog.show();

        bookmarkTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
    }

    /**
     * action is a fixed code: 1 adds and 2 removes a single item (a null item is ignored), 3
     * clears the list, 4 only redraws after an in-place change, and 5 reloads every active item
     * from the manager. Other codes do nothing. Synchronized because detection and sheet callbacks
     * can both reach it.
     */
    public synchronized void updateDownloadList(MediaInfo updatedItem, int action)
    {
        switch (action)
        {
            case 1:// add
                if(updatedItem != null)// Add Cause -- dialog is Showing(for dialog to add element we need LV Adapter Class)
                {
                    detectedVideosAdapter.add(updatedItem);
                }
                break;

            case 2:// remove
                if(updatedItem != null)
                {
                    detectedVideosAdapter.remove(updatedItem);
                }
                break;

            case 5:// refresh Dialog Data
                detectedVideosAdapter.clear();
                detectedVideosAdapter.addAll(DownloadManager2.getInstance().getActiveItems());
                break;

            case 4: // model is change -- so here no need Add/Remove
                detectedVideosAdapter.notifyDataSetChanged();
                break;

            case 3: // clear all items in dialog
                detectedVideosAdapter.clear();
                break;
        }
    }

    /**
     * Every background job shares the TaskExecutor singleton's pool.
     */
    public void runInBackground(Runnable runnable)
    {
       TaskExecutor.getInstance().execute(runnable);
    }

    /**
     * The views and the WebView are created only once, guarded by webView being null; the WebView
     * is then added to its placeholder container.
     */
    private void initViews(Bundle savedInstanceState)
    {
        // initialize only single time
        if(webView == null)
        {
            webViewContainer = findViewById(R.id.webViewPlaceholder);

            floatButton = findViewById(R.id.buttonFloat);

            searchBox = findViewById(R.id.searchbox);

            searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // While editing, the clear button replaces refresh and URL sync is off so page
                    // loads do not overwrite the typing.
                    if (hasFocus){
                        findViewById(R.id.deleteURL).setVisibility(View.VISIBLE);
                        findViewById(R.id.refreshUrl).setVisibility(View.GONE);

                        urlSyncEnabled = false;

                    }else{
                        findViewById(R.id.deleteURL).setVisibility(View.GONE);
                        findViewById(R.id.refreshUrl).setVisibility(View.VISIBLE);

                        // On leaving the box, an empty box gets the current address back, and the
                        // cursor moves to the start so the beginning of the URL is visible.
                        if (AppUtils.isBlank(searchBox.getText().toString())){
                            searchBox.setText(webView.getUrl());
                        }
                        searchBox.setSelection(0);
                        if (!userInteracted){
                            urlSyncEnabled = true;
                        }

                    }
                }
            });

            searchBox.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Enter on key-down submits the text as a query and clears focus, which runs
                    // the focus-loss branch above. Returning true consumes the key so no newline
                    // is added.
                    if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                    {
                        String query = ((EditText) v).getText().toString();

                        openUrlOrSearch(query, true);

                        searchBox.clearFocus();

                        return true;
                    }
                    return false;
                }
            });

            findViewById(R.id.deleteURL).setOnClickListener(this);

            findViewById(R.id.refreshUrl).setOnClickListener(this);

            webView = new CustomWebView(this, webViewContainer, findViewById(R.id.webVideoViewContainer));

        }

        //add webView --to webViewPlaceHolder continer
        webViewContainer.addView(webView);
    }

    public void openUrl(String url)
    {
        if(!AppUtils.isBlank(url))
        {
            openUrlOrSearch(url, false);
        }
    }

    /**
     * Changes only the button tint; a greyed button still responds, and floatButtonClick decides
     * by the manager's item count.
     */
    private void setFloatButtonActive(boolean active)
    {
        if(floatButton == null)
        {
            return;
        }

        if(active)
        {
            floatButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF5722")));
        }
        else
        {
            floatButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#D3D3D3")));
        }
    }

    public String normalizeUrl(String s)
    {
        if(s != null)
        {
            if(!s.startsWith("http"))
            {
                s = "http://" + s;
            }

            if(s.contains("tune.pk"))
            {
                if(s.startsWith("http://"))
                {
                    s = s.replaceFirst("http://", "https://");
                }
            }
        }

        return s;
    }

    /**
     * With the sheet open, a removed item leaves the list while other items are still active; when
     * none remain, the sheet closes instead.
     */
    public void removeDownloadItem(MediaInfo item)
    {
        if(isFooterShowing())
        {
            if(DownloadManager2.getInstance().getActiveCount() > 0)
            {
                updateDownloadList(item, 2);
            } else if(isFooterShowing())
            {
                footerDialog.dismiss();
            }
        }
    }

    /**
     * Can be called from a background task; the result is handed to the main thread, where the
     * snackbar and the reload happen.
     */
    public synchronized void postBookmarkResult(final int updateType, final int updateResult)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                showBookmarkResult(updateType, updateResult);
            }
        });
    }
    public void updateProgressBar(int progress, int visibility)
    {
        // Quietly does nothing before onCreate has found the progress bar.
        if(progressBar != null)
        {
            progressBar.setProgress(progress);
            progressBar.setVisibility(visibility);
        }
    }
    /**
     * Can be called off the UI thread, so the work is moved onto it. A new item goes straight into
     * the visible list when the sheet is open; otherwise only the float button lights up, and the
     * sheet fetches items from the manager when it opens.
     */
    public void addDetectedDownload(final MediaInfo info)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(info != null)
                {
                    if(isFooterShowing())
                    {
                        updateDownloadList(info, 1);
                    } else
                    {
                        setFloatButtonActive(true);
                    }
                }
            }
        });
    }

    private void saveBookmark(DownloadItem item)
    {
        // Every bookmark add, update or delete goes through DownloadRecordTask, whose outcome
        // comes back through postBookmarkResult.
        TaskExecutor.getInstance().execute(new DownloadRecordTask(this, item));
    }

    /**
     * From KitKat on, an address containing "facebook" gets a fixed mobile user-agent string. Any
     * other address gets the string captured in onCreate, or the platform default when none was
     * captured. The setting is written only when it differs from the current one.
     */
    private void applyUserAgent(WebView webView, String url)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            return;
        }
        if(url.contains("facebook"))
        {
            if(!"Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19".equals(webView.getSettings().getUserAgentString()))
            {
                webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.0.4; Galaxy Nexus Build/IMM76B) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 Mobile Safari/535.19");
            }
        }
        else
        {
            if(userAgent == null)
            {
                userAgent = WebSettings.getDefaultUserAgent(this);
            }
            if(userAgent != null && !userAgent.equals(webView.getSettings().getUserAgentString()))
            {
                webView.getSettings().setUserAgentString(userAgent);
            }
        }
    }

    @Override
    public AdListener createAdListener()
    {
        // When an ad closes, the state held in pendingStatus goes straight to the base handler,
        // skipping the checks in this class's handleDownloadState.
        return new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                MainActivity.super.handleDownloadState(pendingStatus);
            }
        };
    }
    public void openUrlOrSearch(String url, boolean isQuery)
    {
        if(url != null && webView != null)
        {
            applyUserAgent(webView, url);

            // Addresses containing "youtube" (but not "-youtube") that VideoSite matches only show
            // a notice and are never loaded.
            if(url.contains("youtube") && !url.contains("-youtube") && VideoSite.matchesVideoSite(url))
            {
                String msg = getResources().getString(R.string.youtubemessage);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(msg)
                        .setCancelable(false)
                        .setNegativeButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                });
                builder.create().show();
            }
            else
            {
                String httpUrl = normalizeUrl(url);
                String currentUrl = webView.getUrl();
                // Reloading the same address passes true to resetDownloadState, and a new address
                // passes false; both clear the detected media.
                if(currentUrl != null && currentUrl.equals(httpUrl))
                {
                    resetDownloadState(true);
                }
                else
                {
                    resetDownloadState(false);
                }

                if(!Patterns.WEB_URL.matcher(httpUrl).matches())
                {

                    urlSyncEnabled = true;

                    webView.loadUrl("http://google.com/search?tbm=vid&q=" + Uri.encode(url)+" -youtube -site:youtube.com");// "-youtube -site:youtube.com" only for search
                    searchBox.setText("http://google.com/search?tbm=vid&q=" + Uri.encode(url)+" -youtube -site:youtube.com");
                }
                else
                {

                    urlSyncEnabled = true;
                    searchBox.setText(httpUrl);
                    webView.loadUrl(httpUrl);
                }
                hideKeyboard();
            }
        }
    }
    /**
     * Clears the detected media through clearAll from KitKat on and clearCache before it, then
     * greys the float button.
     */
    public void resetDownloadState(boolean isLeftPage)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            DownloadManager2.getInstance().clearAll();
        }
        else
        {
            DownloadManager2.getInstance().clearCache();
        }

        setFloatButtonActive(false);

    }

    /**
     * The cursor may arrive off the UI thread, so the swap is posted to the main handler. It needs
     * the drawer adapter that the delayed setup in onCreate installs.
     */
    public void onCursorLoaded(Loader<Cursor> loader, final Cursor data)
    {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    final WrapperListAdapter adapter = (WrapperListAdapter) drawerListView.getAdapter();

                    BookmarkAdapter bookmarkAdapter = (BookmarkAdapter) adapter.getWrappedAdapter();

                    bookmarkAdapter.swapCursor(data);
                }
            });
    }

    @Override
    public void handleDownloadState(int state)
    {
            // getDownloadState always returns 0, so a requested state of 0 returns at once and
            // every other state goes on.
            if(getDownloadState() == state)
            {
                return;
            }

            // For states 1 and 3, an open download dialog is closed instead of being passed on.
            // When no dialog is showing, or downloadDialog is null before KitKat, the base class
            // handles the state.
            if(state == 1 || state == 3)
            {
                if(downloadDialog != null && downloadDialog.isShowing())
                {
                downloadDialog.dismiss();
                }
                else
                {
                super.handleDownloadState(state);
                }
            }
            else
            {
                super.handleDownloadState(state);
            }

    }

    @Override
    public boolean isDownloadPaused()
    {
        return false;
    }

    @Override
    public void onDownloadFinished() {

    }

    @Override
    public void onDownloadStarted() {

    }

    /**
     * Fixed at 0, which is what the early return in handleDownloadState compares against.
     */
    @Override
    public int getDownloadState() {
        return 0;
    }
}

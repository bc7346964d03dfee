/*
 * Opens or shares a local file with another app by wrapping it in a FileProvider content URI,
 * granting read permission on it, and starting the intent only when some activity can handle it.
 * openFile goes through startFileIntent with ACTION_VIEW, while shareFile builds a send intent
 * through ShareCompat. Any failure, such as a file outside the provider's configured paths, makes
 * getUriForFile throw and ends in a short toast instead of an exception.
 */
package com.quatera.meghna.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;

public class FileIntents {
    public static void openFile(Context context, String file_path){
        startFileIntent(Intent.ACTION_VIEW, context, file_path);
    }


    public static void shareFile(Activity activity, String file_path){
        try {
            File file = new File(file_path);
            String authority = "com.example.downloader.provider";
            Uri uri = FileProvider.getUriForFile(activity, authority, file);
            // The builder yields a send intent carrying the URI as its stream extra; the data and
            // type set next add the same URI with the MIME type reported by the content resolver,
            // which may be null.
            Intent shareIntent = ShareCompat.IntentBuilder.from(activity)
                    .setStream(uri)
                    .getIntent();

            // Provide read access
            shareIntent.setDataAndType(uri, activity.getContentResolver().getType(uri));
            // Without this grant the receiving app cannot open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Check if it can be resolved
            if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(shareIntent);
            } else {
                Toast.makeText(activity, "Unable to share file", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception exc){
            Toast.makeText(activity, "Unable to share file", Toast.LENGTH_SHORT).show();
        }
    }
    private static void startFileIntent(String intent_action, Context context, String file_path){
        try {
            // getUriForFile requires this authority to match a FileProvider declared for the app.
            String authority = "com.example.downloader.provider";
            Intent intent = new Intent(intent_action);
            File file = new File(file_path);
            Uri uri = FileProvider.getUriForFile(context, authority, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, context.getContentResolver().getType(uri));
            // A null result means no handler exists; starting anyway would throw
            // ActivityNotFoundException.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Toast.makeText(context, "Unable to open file", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception exc){
            Toast.makeText(context, "Unable to open file", Toast.LENGTH_SHORT).show();
        }
    }
}

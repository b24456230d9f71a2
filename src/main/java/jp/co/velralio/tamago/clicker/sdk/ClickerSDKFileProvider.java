/*
 * Adds static helpers to FileProvider that build share and view intents granting read access to a
 * content URI. The authority is "<app package>.ClickerSDKFileProvider"; per FileProvider, it has
 * to match a declared provider for getUriForFile to resolve files.
 */
package jp.co.velralio.tamago.clicker.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ClickerSDKFileProvider extends FileProvider {
    private static final String CLASS_NAME_TAG = ClickerSDKFileProvider.class.getSimpleName();

    /**
     * Creates a share Intent for the given uri with defined mimetype.
     */
    public static Intent createShareIntentForUri(Context context, Uri fileUri, String mimetype) {
        // A null context or URI, or an empty mimetype, returns null without building anything.
        if (context == null || fileUri == null || mimetype.isEmpty()) {
            return null;
        }

        Intent intent = null;
        try {
            String.format("createShareIntentForExternalApp fileUri:%s", fileUri.getPath());

            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setType(mimetype);
            // setFlags replaces any flags, leaving only temporary read permission on the URI for
            // the receiving app.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } catch (IllegalArgumentException e) {
            fileUri.getPath();
        }

        return intent;
    }

    /**
     * Creates a view Intent for the given file with defined mimetype.
     */
    public static Intent createViewIntentForFile(Context context, File file, String mimetype) {
        // The file must exist on disk; otherwise no URI is requested and null is returned.
        if (context == null || file == null || !file.exists() || mimetype.isEmpty()) {
            return null;
        }

        Intent intent = null;
        try {
            String authority = String.format("%s.%s", context.getApplicationContext().getPackageName(), CLASS_NAME_TAG);
            // FileProvider throws IllegalArgumentException for a file outside its configured
            // paths; that is caught below, and intent stays null.
            Uri fileUri = FileProvider.getUriForFile(context, authority, file);

            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, mimetype);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } catch (IllegalArgumentException e) {
            file.getName();
        }

        return intent;
    }

    public static Uri getUriForFileOrNull(Context context, File file) {
        if (context == null || file == null || !file.exists()) {
            return null;
        }

        String authority = String.format("%s.%s", context.getApplicationContext().getPackageName(), CLASS_NAME_TAG);
        // This returns null only for null arguments or a missing file; an IllegalArgumentException
        // from getUriForFile reaches the caller.
        return FileProvider.getUriForFile(context, authority, file);
    }
}

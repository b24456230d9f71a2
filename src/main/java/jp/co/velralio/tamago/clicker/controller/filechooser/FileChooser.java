package jp.co.velralio.tamago.clicker.controller.filechooser;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDKFileProvider;

public class FileChooser {
    public static final String tag = "a";


    /**
     * Compared after dots are removed, so both ".png" and "png" accept filters count as images.
     */
    public static final List<String> imageExtensions = Arrays.asList(
            "jpg", "jpeg", "jpe", "gif", "png", "bmp", "tiff", "tif", "ico"
    );


    /**
     * Standard Android file chooser intent creation.    Will include "take pic" if the accept
     * types allow images, the flag is set and a camera app can handle the capture.
     */
    public static Intent createChooserIntent(Context context, WebChromeClient.FileChooserParams params,
                                             boolean allowMultipleSelection) {
        String[] acceptTypes = params.getAcceptTypes();

        // A single comma-separated accept type (ie: "image/*,video/*") is split
        // into separate types as if it came down as an array of filters
        if (acceptTypes.length == 1 && acceptTypes[0].contains(",")) {
            acceptTypes = acceptTypes[0].split(",");
        }

        boolean includeCamera = false;
        for (String acceptedType : acceptTypes) {
            // The camera is offered for any image MIME type, a full wildcard, an empty filter, or
            // an image extension.
            if (acceptedType.contains("image/") || acceptedType.equals("*/*")
                    || acceptedType.isEmpty() || imageExtensions.contains(acceptedType.replace(".", "") )) {
                includeCamera = true;
                break;
            }
        }

        Intent takePictureIntent = null;

        // A capture intent is built only when both includeCamera and allowMultipleSelection are
        // true.
        if (includeCamera && allowMultipleSelection) {
            File captureFile = createCaptureFile(context);
            takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority must match the provider declared in the manifest as
            // "<package>.ClickerSDKFileProvider". Otherwise getUriForFile throws
            // IllegalArgumentException.
            if (takePictureIntent.resolveActivity(context.getPackageManager()) != null && captureFile != null) {

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(context,
                                String.format("%s.%s", context.getPackageName(), ClickerSDKFileProvider.class.getSimpleName()),
                                captureFile));
            } else {
                takePictureIntent = null;
            }
        }


        // Create File Chooser intent

        Intent intentWrapper = params.createIntent();
        // Accept any file type
        intentWrapper.setType("*/*");

        Intent[] captureIntents;
        if (takePictureIntent != null) {
            captureIntents = new Intent[]{takePictureIntent};
        } else {
            // An empty array keeps EXTRA_INITIAL_INTENTS non-null when there is no camera item.
            captureIntents = new Intent[0];
        }


        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        // Item: Normal File Chooser
        chooser.putExtra(Intent.EXTRA_INTENT, intentWrapper);
        chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        // Item: Original Capture Photo
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents);

        return chooser;
    }

    /**
     * Returns null with no context, no root directory, or a failed create. The chooser then has no
     * camera item.
     */
    private static File createCaptureFile(Context context) {
        if (context == null) {
            return null;
        }

        // The captured image is stored in the clicker root directory, replacing an older one
        String rootPath = ClickerStorage.getRootDir(context);
        if (rootPath == null) {
            return null;
        }
        File f = new File(rootPath, "CapturedImage.jpg");
        // Only one capture file exists at a time. Deleting it first lets createNewFile make a
        // fresh empty one.
        if (f.exists()) {
            f.delete();
        }
        // We need a physical file to store the camera screen
        try {
            // The camera app writes the photo into this file through the content URI.
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return f;
    }
}

/*
 * Hosts a portrait AR viewer that starts with a camera fragment and can swap it for a gallery
 * fragment showing an image picked from the device gallery. Picking goes through
 * pickImageFromGallery and onActivityResult, which either proceeds at once or asks for the storage
 * permission under request code 5; the answer to that request, or to request code 3, is routed
 * through handlePermissionResult. A permission result that arrives while the screen is off on
 * Android 9 or later is parked in three fields and replayed from onResume once the screen is on.
 * The back key and the return button share one cancel path, and the bitmap helpers decode the file
 * behind the launching intent's data URI.
 */
package jp.co.velralio.tamago.clicker.view;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.bitmap.BitmapDecoder;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.activity.PreviewFragment;
import jp.co.velralio.tamago.clicker.view.fragment.ARViewerCameraFragment;
import jp.co.velralio.tamago.clicker.view.fragment.ARViewerGalleryFragment;

/**
 * Activity hosting the AR viewer camera and gallery fragments.
 */
public class ARViewerActivity extends ClickerBaseActivity {

    private static final String TAG = ARViewerActivity.class.getSimpleName();
    /**
     * Set to true once loadBitmap rotates a landscape image; nothing in this class sets it back to
     * false.
     */
    public boolean rotated = false;

    /**
     * Image chosen from the gallery; written in onSaveInstanceState and read back in onCreate,
     * then handed to the gallery fragment.
     */
    public Uri imageUri;
    /**
     * Saved and restored alongside imageUri; this class does nothing else with it.
     */
    public Point cameraSize;
    /**
     * Set only when a permission result arrives while the screen is off on Android 9 or later;
     * onResume clears it and replays the stored code and grant flag.
     */
    private boolean permissionPending = false;
    /**
     * Stays -1 until a result is parked, and is meaningful only while permissionPending is true.
     */
    private int pendingRequestCode = -1;
    private boolean pendingGranted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        hasTitleBar = false;
        super.onCreate(savedInstanceState);

        // Only a recreated activity has saved state; on first launch both fields stay null.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("key_save_image_uri");
            cameraSize = savedInstanceState.getParcelable("key_save_camera_size");
        }

        // Set the title bar layout behaviors.
        final View titleBarLayout = findViewById(ResourceHelper.getResourceId(this, "zclicker_arTitleBarLayout", ResourceType.VIEW));
        // The title bar and its return button are looked up by name at run time, so a layout
        // without them is tolerated; clicks go to onClick below.
        if (titleBarLayout != null) {
            final Button returnButton = (Button) titleBarLayout.findViewById(ResourceHelper.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW));
            if (returnButton != null) {
                returnButton.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title comes from the KEY_CUSTOM_TITLE extra when present, else from the default AR
        // camera title string, and is applied again on every resume.
        final Intent intent = getIntent();
        if (intent != null) {
            final String title;
            if (intent.getStringExtra("KEY_CUSTOM_TITLE") != null) {
                title = intent.getStringExtra("KEY_CUSTOM_TITLE");
            } else {
                title = getString(ResourceHelper.getResourceId(this, "zclicker_ids_lbl_title_ar_camera", ResourceType.STRING));
            }

            // set title bar's title
            final View titleBarLayout = findViewById(ResourceHelper.getResourceId(this, "zclicker_arTitleBarLayout", ResourceType.VIEW));
            if (titleBarLayout != null) {
                final TextView titleText = (TextView) titleBarLayout.findViewById(ResourceHelper.getResourceId(this, "zclicker_titleText", ResourceType.VIEW));
                if (titleText != null) {
                    titleText.setText(title);
                }
            }
        }

        // Deliver a permission result that was held back while the screen was off.
        final Context self = this;
        // The check runs 500 ms after resume rather than at once; if the screen is still off then,
        // the parked result stays pending until a later resume.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPermissionPending(ARViewerActivity.this) && !isScreenOff(self)) {
                    // The flag is cleared before dispatching so a later resume does not handle the
                    // same result a second time.
                    clearPermissionPending(ARViewerActivity.this);

                    dispatchPermissionResult(ARViewerActivity.this, getPendingRequestCode(ARViewerActivity.this), isPendingGranted(ARViewerActivity.this));
                }
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        // Leaving the viewer resets the startup flag that the back and return paths set to true.
        BookmarkClicker.setStartupDone(false);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uri and Point are both Parcelable, so they go into the bundle directly.
        outState.putParcelable("key_save_image_uri", imageUri);
        outState.putParcelable("key_save_camera_size", cameraSize);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 256 is the request code used by pickImageFromGallery; cancelled picks and other codes
        // are ignored here.
        if (requestCode == 256 && resultCode == RESULT_OK) {
            // Get the URI of the selected image
            imageUri = data.getData();

            // Where runtime permissions are not needed the storage permission counts as held;
            // otherwise it is checked now.
            boolean hasPermission = !AppEnvironment.needsRuntimePermissions() ||
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                // With permission, a camera fragment is swapped for the gallery fragment through
                // registerApiReceiver, while any other fragment in the container is treated as the
                // gallery fragment and given the new URI directly.
                Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceHelper.getResourceId(this, "zclicker_fragment_arviewer", ResourceType.VIEW));
                if (fragment instanceof ARViewerCameraFragment) {
                    registerApiReceiver();
                } else {
                    ((ARViewerGalleryFragment) fragment).loadGalleryImage(imageUri);
                }
            } else {
                SharedPreferences prefs = PreferenceHelper.getPreferences(this);
                // The rationale text is used only when the preference has been written and is
                // true; handlePermissionResult writes true after each answer, so the first request
                // carries a null message.
                boolean shouldShow = prefs.contains("pref_should_show_storage_rationale") && prefs.getBoolean("pref_should_show_storage_rationale", true);
                String appName = ResourceHelper.getAppName(this);
                String msg = shouldShow ? getString(ResourceHelper.getResourceId(this,
                        "zclicker_ids_err_msg_write_external_storage_permission_not_granted_gallery_image", ResourceType.STRING), appName) : null;

                // Request code 5 brings the answer back through onRequestPermissionsResult to the
                // case 5 branch of handlePermissionResult.
                DialogUtil.requestPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, 5,
                        msg, this, null, null);
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed unless notifyLoadUrlCancelled reports that the camera merge was
                // cancelled; only then is the startup flag set and the default back handling run.
                if (!notifyLoadUrlCancelled()) {
                    return true;
                }
                BookmarkClicker.setStartupDone(true);
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(final View view) {
        // The return button follows the same rule as the back key: a false from
        // notifyLoadUrlCancelled stops the click here, before the base class sees it.
        if (view.getId() == ResourceHelper.getResourceId(this, "zclicker_returnButton", ResourceType.VIEW)) {
            if (!notifyLoadUrlCancelled()) {
                return;
            }
            BookmarkClicker.setStartupDone(true);
        }

        super.onClick(view);
    }

    @Override
    public final void setupContent(Bundle savedInstanceState) {
        // Set viewer in portrait mode
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTheme(ResourceHelper.getResourceId(this, "zclicker_NoTitleBarActivityTheme", ResourceType.STYLE));

        setContentView(ResourceHelper.getResourceId(this, "zclicker_activity_arviewer", ResourceType.LAYOUT));

        // The fragment manager restores the current fragment on recreation, so the camera fragment
        // is added only on a fresh start to avoid placing a second one in the container.
        if (savedInstanceState == null) {
            final ARViewerCameraFragment arViewerCameraFragment = new ARViewerCameraFragment();

            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(ResourceHelper.getResourceId(this, "zclicker_fragment_arviewer", ResourceType.VIEW), arViewerCameraFragment);
            transaction.commit();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clear the Growth Push notification from the notification drawer.
        if (AppEnvironment.isDebugBuild() && BookmarkClicker.isPushNotificationEnabled(getApplicationContext())) {
            NotificationManager mgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String tag = "GrowthPush" + getPackageName();
            mgr.cancel(tag, 999);
        }
    }

    /**
     * Pick a new image to be merge onto camera image
     */
    public final void pickImageFromGallery() {
        // The result comes back to onActivityResult with request code 256.
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 256);
    }

    /**
     * Compute the slave camera capture size based on
     * currently used display size
     *
     * @return The slave camera capture size
     */
    public final Point computeCameraSize() {
        // Fits the largest 3:4 (width:height) rectangle inside the display: for 1080x1920, q =
        // min(360, 480) = 360, giving 1080x1440.
        final Point displaySize = ScreenUtil.getDisplaySize(this);
        final float q = Math.min((displaySize.x / 3.0f), (displaySize.y / 4.0f));
        return new Point((int) (3 * q), (int) (4 * q));
    }

    /**
     * Load bitmap based on provided dimensions and correct orientation
     * @param width
     *   The desired bitmap width in pixel
     * @param height
     *   The desired bitmap height in pixel
     * @param correctOrientation
     *   <code>true</code> to rotate a landscape image to portrait
     * @return
     *   The loaded bitmap
     */
    public final Bitmap loadBitmap(int width, int height, boolean correctOrientation) {
        Bitmap bitmap = null;
        // Returns null when the intent has no data URI or either size is not positive; the file
        // path is taken from the path component of the URI.
        if (getIntent() != null 
                && getIntent().getData() != null
                && width > 0
                && height > 0) {
            // Decode the captured image to Bitmap for merging.
            final String decodedImagePath = getIntent().getData().getPath();
            bitmap = BitmapDecoder.getBitmap(decodedImagePath, width, height);
            // Only landscape results are turned, by 90 degrees, into portrait; a 1600x1200 decode
            // becomes 1200x1600 and sets rotated.
            if (correctOrientation && bitmap != null && bitmap.getWidth() > bitmap.getHeight()) {
                rotated = true;
                // Rotate the landscape image by 90 degrees
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } 

        return bitmap;
    }

    /**
     * Load image based on provided dimensions and correct orientation,
     * retrying with a doubled scale when memory runs out
     * @param width
     *   The desired bitmap width in pixel
     * @param height
     *   The desired bitmap height in pixel
     * @param correctOrientation
     *   <code>true</code> to rotate a landscape image to portrait
     * @param scale
     *   The retry scale; loading stops once it exceeds 8
     * @return
     *   The loaded bitmap
     */
    public final Bitmap loadScaledBitmap(int width, int height, boolean correctOrientation, int scale) {
        // Valid scales are 1 to 8; any other value, or a size that is not positive, yields null.
        if (width <= 0 || height <= 0 || scale <=0 || scale > 8) {
            return null;
        }

        Bitmap scaledBitmap;

        try {
            // Requests width/scale by height/scale; on OutOfMemoryError it retries with the scale
            // doubled, so from scale 1 a 1200x1600 request tries 1200x1600, 600x800, 300x400 and
            // 150x200, and returns null once the scale reaches 16.
            scaledBitmap = loadBitmap(width / scale, height / scale, correctOrientation);
        } catch (OutOfMemoryError e) {
            scaledBitmap = loadScaledBitmap(width, height, correctOrientation, 2 * scale);
        }

        return scaledBitmap;
    }

    /**
     * Delete temporary image created during capture intent
     */
    public final void deleteTempImage() {
        // Works on the file at the path of the launching intent's data URI, the same file that
        // loadBitmap decodes.
        if (getIntent() != null 
                && getIntent().getData() != null) {
            final String imagePath = getIntent().getData().getPath();

            String.format("Attempting to delete temporary %s Image...", imagePath);
            final File imageFile = new File(imagePath);
            final boolean success = imageFile.delete();
            String.format("Deleting %s Image... %s", imagePath, success ? "success" : "failed");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first entry is checked; an empty result array, as from an interrupted request,
        // counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // While the screen is off on Android 9 or later the result is only stored, overwriting any
        // earlier parked result, and onResume replays it later.
        if (isScreenOff(this) && AppEnvironment.isAndroid9OrLater()) {
            permissionPending = true;
            pendingGranted = granted;
            pendingRequestCode = requestCode;
            return;
        }

        handlePermissionResult(requestCode, granted);
    }

    private void handlePermissionResult(int requestCode, boolean granted) {
        // Both request codes first record that the rationale may be shown next time, which
        // onActivityResult reads.
        SharedPreferences.Editor editor = PreferenceHelper.getPreferences(this).edit();

        switch (requestCode) {
            case 3:
                editor.putBoolean("pref_should_show_storage_rationale", true);
                editor.apply();
                // Code 3 expects a PreviewFragment in the container: on grant it saves the image,
                // on denial it shows that fragment's storage permission dialog.
                PreviewFragment previewFragment = (PreviewFragment) getSupportFragmentManager().findFragmentById(ResourceHelper.getResourceId(this, "zclicker_fragment_arviewer", ResourceType.VIEW));
                if (granted) {
                    previewFragment.saveImage();
                } else {
                    previewFragment.showStoragePermissionDialog();
                }

                break;
            case 5:
                editor.putBoolean("pref_should_show_storage_rationale", true);
                editor.apply();
                // Code 5 comes from onActivityResult; the outcome depends on which fragment fills
                // the container, and a denial in either case shows the gallery permission alert.
                Fragment fragment = getSupportFragmentManager().findFragmentById(ResourceHelper.getResourceId(this, "zclicker_fragment_arviewer", ResourceType.VIEW));
                if (fragment instanceof ARViewerCameraFragment) {
                    if (granted) {
                        registerApiReceiver();
                    } else {
                        resetLoadUrl();
                    }
                } else {
                    if (granted) {
                        ((ARViewerGalleryFragment) fragment).loadGalleryImage(imageUri);
                    } else {
                        resetLoadUrl();
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * These static accessors let the delayed runnable in onResume read and reset the parked result
     * fields.
     */
    public static boolean isPermissionPending(ARViewerActivity activity) {
        return activity.permissionPending;
    }

    public static boolean clearPermissionPending(ARViewerActivity activity) {
        activity.permissionPending = false;
        return false;
    }

    public static int getPendingRequestCode(ARViewerActivity activity) {
        return activity.pendingRequestCode;
    }

    public static boolean isPendingGranted(ARViewerActivity activity) {
        return activity.pendingGranted;
    }

    /**
     * Replays a parked result through the same handling as an immediate one.
     */
    public static void dispatchPermissionResult(ARViewerActivity arViewerActivity, int requestCode, boolean granted) {
        arViewerActivity.handlePermissionResult(requestCode, granted);
    }

    /**
     * Counts the screen as off when the keyguard is locked, or else when the power manager reports
     * the device as not interactive; without a power manager it reports the screen as on.
     */
    public static boolean isScreenOff(Context mContext) {
        // check if we are in a locked state, if so the screen is probably off.
        KeyguardManager km = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
       
        if (km.isKeyguardLocked()) {
            return true;
        }
        
        // next check is isInteractive() of PowerManager
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            if (!pm.isInteractive()) {
                return true;
            }
            else {
                return false;
            }
        }
        
        return false;
    }

    /**
     * Shows the gallery-image storage permission message; the fragment in the container is left as
     * it is.
     */
    private void resetLoadUrl() {
        DialogUtil.showAlertDialog(
                this,
                null,
                null,
                getString(ResourceHelper.getResourceId(this,
                        "zclicker_ids_msg_storage_permission_gallery_image", ResourceType.STRING)));
    }

    private void registerApiReceiver() {
        final Handler h = new Handler();
        // Posted to this thread's message queue, so the fragment swap runs after the current
        // callback returns.
        h.post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getSupportFragmentManager();

                Fragment fragment = fragmentManager.findFragmentById(ResourceHelper.getResourceId(ARViewerActivity.this,
                        "zclicker_fragment_arviewer", ResourceType.VIEW));

                // The camera fragment's permission dialog is dismissed before the fragment is
                // replaced.
                if (fragment instanceof ARViewerCameraFragment) {
                    ((ARViewerCameraFragment) fragment).dismissPermissionDialog();
                }

                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                final ARViewerGalleryFragment arViewerGalleryFragment = new ARViewerGalleryFragment();
                final Bundle arguments = new Bundle();
                // The gallery fragment receives the current imageUri under key_gallery_image_uri;
                // adding the swap to the back stack lets back return to the camera fragment.
                arguments.putParcelable("key_gallery_image_uri", getImageUri(ARViewerActivity.this));
                arViewerGalleryFragment.setArguments(arguments);
                transaction.replace(ResourceHelper.getResourceId(ARViewerActivity.this,
                        "zclicker_fragment_arviewer", ResourceType.VIEW), arViewerGalleryFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    private boolean notifyLoadUrlCancelled() {
        final Fragment fragment =
                getSupportFragmentManager().findFragmentById(ResourceHelper.getResourceId(this,
                        "zclicker_fragment_arviewer", ResourceType.VIEW));

        // Returns true only for a camera fragment that is not merging, after cancelling the merge
        // and deleting the temporary image. A merging camera fragment returns false, and any other
        // fragment is treated as a PreviewFragment that shows its confirm dialog and also returns
        // false, so the caller stops.
        if (fragment instanceof ARViewerCameraFragment) {

            final ARViewerCameraFragment viewerCameraFragment = (ARViewerCameraFragment) fragment;
            if (!viewerCameraFragment.merging) {
                viewerCameraFragment.cancelMerge();
                deleteTempImage();
                return true;
            }

        } else {

            final PreviewFragment previewFragment = (PreviewFragment) fragment;
            previewFragment.showConfirmDialog(true);
            return false;

        }

        return false;
    }

    /**
     * Read by the runnable in registerApiReceiver when it builds the gallery fragment's arguments.
     */
    public static Uri getImageUri(ARViewerActivity activity) {
        return activity.imageUri;
    }

}

/*
 * Runs the camera screen that turns a photographed page into a saved page. A tap in onSingleTapUp
 * starts autofocus on cameraHelper, and each frame it delivers reaches onImageAvailable. When a
 * capture is requested there, the frame is shrunk to a JPEG in pendingImage and handed to an
 * RvsSearchTask; on the first attempt it is held first if the GPS tracker is still searching with
 * no fix. The task answers through onPage or onSearchFailed, and handleResult then retries within
 * limits read from the settings resource, shows an error, or opens PageDisplayActivity.
 * captureStatus, captureRequested, focusPending and the retry counters are shared by every
 * callback, and resetCapture, resetUi and resetState return them to idle; with QR detection on, a
 * search outcome that arrives while the code dialog is open waits in pendingStatus.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.camera.CameraHelper;
import jp.co.velralio.tamago.clicker.controller.download.CalendarDownloader;
import jp.co.velralio.tamago.clicker.controller.download.ContactDownloadTask;
import jp.co.velralio.tamago.clicker.controller.location.GpsLocationTracker;
import jp.co.velralio.tamago.clicker.controller.location.LocationUpdateCallback;
import jp.co.velralio.tamago.clicker.controller.onboarding.OnboardingPrefs;
import jp.co.velralio.tamago.clicker.controller.rvs.ClickerCallback;
import jp.co.velralio.tamago.clicker.controller.rvs.RvsLogSender;
import jp.co.velralio.tamago.clicker.controller.rvs.RvsSearchTask;
import jp.co.velralio.tamago.clicker.controller.rvs.ZipLogs;
import jp.co.velralio.tamago.clicker.controller.sound.SoundManager;
import jp.co.velralio.tamago.clicker.controller.store.CampaignStore;
import jp.co.velralio.tamago.clicker.controller.store.ClientStore;
import jp.co.velralio.tamago.clicker.controller.store.PageDao;
import jp.co.velralio.tamago.clicker.controller.store.RvsInfoDao;
import jp.co.velralio.tamago.clicker.controller.support.NetworkUtil;
import jp.co.velralio.tamago.clicker.controller.support.PermissionUtil;
import jp.co.velralio.tamago.clicker.controller.bitmap.BitmapDecoder;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.cache.LogCache;
import jp.co.velralio.tamago.clicker.controller.intent.ShareIntentFactory;
import jp.co.velralio.tamago.clicker.controller.support.config.JsonConfig;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.rating.AppRater;
import jp.co.velralio.tamago.clicker.controller.rating.AppRaterPreferences;
import jp.co.velralio.tamago.clicker.controller.rating.RaterLogger;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ImageSaver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;
import jp.co.velralio.tamago.clicker.controller.url.UrlUtils;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.PageCaptureLocation;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.PageDisplayActivity;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.custom.CameraViewListener;
import jp.co.velralio.tamago.clicker.view.custom.LinkMessageHandler;
import jp.co.velralio.tamago.clicker.view.custom.PageCollectionListener;
import jp.co.velralio.tamago.clicker.view.dialog.ProcessErrorDialog;

/**
 * One instance serves as the listener for every camera, gesture, seek bar, dialog, download,
 * location and search callback. The same object is handed to CameraHelper, the dialogs and the
 * tasks, so all of them read and write the one set of fields below.
 */
public final class CameraCaptureFragment extends Fragment implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, ImageReader.OnImageAvailableListener, Handler.Callback, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CameraHelper.ErrorListener, CameraHelper.CaptureEvents, CalendarDownloader.DownloadListener, ContactDownloadTask.DownloadCallback, LocationUpdateCallback, ClickerCallback, PageCollectionListener, CameraViewListener, ProcessErrorDialog.ErrorListener {

    public static final String TAG = CameraCaptureFragment.class.getSimpleName();
    /**
     * Message codes for handler, which calls back into handleMessage. MSG_GPS_UPDATE runs
     * handleGpsState again after gpsTracker.autoUpdateDuration; MSG_GPS_WAIT sends a frame that
     * was held for a GPS fix. The two values only need to differ.
     */
    public static int MSG_GPS_UPDATE = 1048577;
    public static int MSG_GPS_WAIT = 1048578;

    public CameraHelper cameraHelper;
    /**
     * gpsTracker and handler are created in onCreate only when gpsEnabled is true, so every use of
     * them below sits behind a gpsEnabled check or behind a dialog that only a GPS path shows.
     */
    public GpsLocationTracker gpsTracker;
    public Location lastLocation;
    public Handler handler;
    public boolean gpsEnabled;
    /**
     * The search task that is running; resetCapture and onPause detach it, and onPage sets the
     * field back to null.
     */
    public RvsSearchTask rvsSearchTask;

    private DismissListener dismissListener = new DismissListener();
    /**
     * JPEG bytes of the last frame waiting to be searched. sendPendingImage always clears it after
     * use, and cancelGpsWait drops it, so one frame is sent at most once.
     */
    public byte[] pendingImage;
    /**
     * STARTED means idle or waiting for a frame, PROCESSING means a search or a retry is under
     * way, and SUCCESSFUL and FAILED are the search outcomes. onResume and the reset paths put it
     * back to STARTED.
     */
    public CaptureStatus captureStatus;
    /**
     * Set by onCaptureStart and by scanPickedImage, and cleared by resetState and by a retry.
     * onImageAvailable starts a search only while this is true and captureStatus is STARTED.
     */
    public boolean captureRequested = false;
    public boolean zoomActive = false;
    public boolean zoomAvailable = false;
    /**
     * Result of PageDao.savePage in savePage; the SUCCESSFUL branch of handleResult reads it to
     * choose between opening the page and showing a save error.
     */
    public boolean pageSaved = false;
    /**
     * Set by onSearchFailed and shown by showErrorDialog once the retries run out, or later by
     * handlePendingStatus if the code dialog was open.
     */
    public Exception lastError;
    public boolean scaleEnded = false;
    /**
     * Set on every onDown and cleared once a scroll step moves more than 30 px, so onSingleTapUp
     * acts only on taps that stayed still.
     */
    public boolean tapPending = false;
    public boolean cancelRequested = false;
    /**
     * True from the tap that starts autofocus until a frame arrives; onImageAvailable clears it
     * through onCaptureError.
     */
    public boolean focusPending = false;
    public boolean errorWasDisplayed = false;
    /**
     * flagged and captureLocation are copied onto the page by savePage; getName fills
     * captureLocation when a fresh location is known.
     */
    public boolean flagged = false;
    public PageCaptureLocation captureLocation = null;
    public Page page;

    /**
     * Zoom as a factor from 1 to 2 during a pinch: onScaleBegin sets it from the seek bar and
     * onScale multiplies it by each scale step.
     */
    public float zoomBase;
    public AlertDialog collectionDialog = null;
    public ProcessErrorDialog errorDialog = null;

    public SurfaceView surfaceView;
    /**
     * True while surfaceView shows the preview: set with each change of its visibility here.
     */
    public boolean previewShown = false;
    /**
     * The tap guide and the spinning processing indicator swap visibility: resetUi shows the
     * guide, and a capture in progress shows the indicator.
     */
    public ImageView tapGuideImage, processingIndicator;
    public TextView tapGuideText;
    public TextView processingText;
    public TextView arPolicyText;
    public SeekBar zoomSeekBar;
    public ViewGroup controlFrame;
    /**
     * Created in onCreateView with this fragment as their listener; their callbacks drive zoom and
     * taps.
     */
    public ScaleGestureDetector scaleDetector = null;
    public GestureDetector gestureDetector = null;
    public ImageButton collectionButton = null;

    /** Request code of the picture pick, and the picked picture until onResume searches it. */
    private static final int REQUEST_GALLERY = 256;
    private Uri pickedImage;

    /**
     * retryCount counts finished search attempts since the last resetState. maxRetries caps that
     * count, and retryDurationLimit caps totalDuration, the whole seconds since captureStart,
     * which is set on the first attempt.
     */
    public int retryCount;
    public float retryDurationLimit;
    public int maxRetries;
    public long totalDuration;
    public long captureStart;

    /**
     * On platforms that check permissions at runtime, camera and location permissions must be
     * requested at run time instead of being assumed.
     */
    public boolean needsPermissions = AppEnvironment.needsRuntimePermissions();

    // statuses for dismiss listener
    private boolean errorPending;
    private boolean errorDialogShown;
    private String errorMessage;
    private boolean paused;

    /**
     * True only when pref_succeeding_run is stored and true; read once in onCreate.
     */
    public boolean succeedingRun = false;

    /**
     * Kept in fields so onClick can tell which dialog answered and onPause can dismiss them.
     */
    public AlertDialog gpsPermissionDialog = null;
    public AlertDialog gpsSettingsDialog = null;

    /**
     * With no image, only the status goes back to STARTED. Otherwise the image is searched only if
     * the capture is still requested and processing, so a reset made while the frame waited for
     * GPS drops it. pendingImage is cleared in every case.
     */
    private void sendPendingImage() {
        getActivity();
        DebugAction rvsAction = DebugAction.RVS_SERVER_REQUEST;
        DebugLogger.begin();
        // no image, reset capture anyways
        if (pendingImage == null) {
            captureStatus = CaptureStatus.STARTED;
        } else {
            if (captureRequested && captureStatus == CaptureStatus.PROCESSING) {
                rvsSearchTask = new RvsSearchTask(this, getActivity());
                rvsSearchTask.execute(pendingImage);
            }
        }
        pendingImage = null;
    }

    /**
     * Any earlier dialog is dismissed first so the field tracks only one. The dialog cannot be
     * cancelled, so the answer always comes through onClick, which stores OK or Don't Allow in
     * pref_key_gps.
     */
    private void showGpsPermissionDialog() {
        dismissGpsPermissionDialog();
        String appName = ResourceHelper.getAppName(getActivity());
        int resId = ResourceHelper.getResourceId(getActivity(), "zclicker_ids_conf_gps_permission", ResourceType.STRING);
        String msg = String.format(getActivity().getString(resId), appName);

        gpsPermissionDialog = DialogUtil.createAlertDialog(getActivity(), this, null, null, msg,
                ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING),
                ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_dont_allow", ResourceType.STRING));
        gpsPermissionDialog.setCancelable(false);
        gpsPermissionDialog.show();
    }

    /**
     * The settings label sits on the negative button; onClick opens the location settings screen
     * for BUTTON_NEGATIVE and only closes the dialog for the other button.
     */
    private void showGpsSettingsDialog() {
        dismissGpsSettingsDialog();
        gpsSettingsDialog = DialogUtil.createAlertDialog(getActivity(), this, null,
                getActivity().getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_location_services_disabled_android_clicker_unset_or_authorized", ResourceType.STRING)),
                ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING),
                ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_settings", ResourceType.STRING));
        if (gpsSettingsDialog != null) {
            gpsSettingsDialog.show();
        }
    }

    /**
     * The field is cleared only when the dialog was showing; a dialog that is no longer showing
     * stays referenced until the next show replaces it.
     */
    private void dismissGpsPermissionDialog() {
        if (gpsPermissionDialog != null && gpsPermissionDialog.isShowing()) {
            gpsPermissionDialog.dismiss();
            gpsPermissionDialog = null;
        }
    }

    private void dismissGpsSettingsDialog() {
        if (gpsSettingsDialog != null && gpsSettingsDialog.isShowing()) {
            gpsSettingsDialog.dismiss();
            gpsSettingsDialog = null;
        }
    }

    /**
     * Returns to idle after a cancel tap or a QR action: the running search is detached, the flags
     * and UI are reset (resetUi also runs resetState), and with GPS on, a frame held for a fix is
     * dropped with its MSG_GPS_WAIT message.
     */
    private void resetCapture() {
        if (rvsSearchTask != null) {
            rvsSearchTask.detach();
        }

        captureRequested = false;
        focusPending = false;
        captureStatus = CaptureStatus.STARTED;
        resetUi();
        if (gpsEnabled) {
            cancelGpsWait();
        }
    }

    /**
     * Clearing the field lets startPendingDownload start another calendar download.
     */
    private void clearCalendarDownloader() {
        if (calendarDownloader != null) {
            calendarDownloader = null;
        }
    }

    /**
     * Clearing the field lets startPendingDownload start another contact download.
     */
    private void clearContactDownloader() {
        if (contactDownloader != null) {
            contactDownloader = null;
        }
    }

    /**
     * Writes the code's payload to a fixed name in the temp directory, deleting the old file first
     * so each scan replaces it. A contact is written as it is, while a calendar event is wrapped
     * as shown below. The file is returned even when writing failed and the alert was shown.
     */
    private File writeBarcodeFile(Barcode barcode) {
        String dirPath = ImageSaver.getTempFileDir(getActivity());
        File dir = new File(dirPath);
        dir.mkdirs();
        String fileName = "";
        if (barcode.valueFormat == Barcode.CONTACT_INFO) {
            fileName = "WebContact.vcf";
        } else if (barcode.valueFormat == Barcode.CALENDAR_EVENT) {
            fileName = "WebCalendar.ics";
        }
        File file = new File(dir, fileName);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fos = null;
        try {
            // getBytes uses the platform default charset.
            fos = new FileOutputStream(file);
            if (barcode.valueFormat == Barcode.CONTACT_INFO) {
                fos.write(barcode.rawValue.getBytes());
            } else if (barcode.valueFormat == Barcode.CALENDAR_EVENT) {
                // wrap the event in a calendar and give it a UID
                String r = "BEGIN:VCALENDAR\n";
                // A UID line with the current time in milliseconds goes in just before END:VEVENT,
                // so "…SUMMARY:x\nEND:VEVENT" becomes "…SUMMARY:x\nUID:<ms>\nEND:VEVENT" and each
                // written event gets a distinct UID.
                String uid = barcode.rawValue.replace("END:VEVENT", "UID:" + System.currentTimeMillis() + "\nEND:VEVENT");
                r += uid;
                r += "\nEND:VCALENDAR";
                fos.write(r.getBytes());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            e.getLocalizedMessage();
            DialogUtil.showAlertDialog(getActivity(), null, null, getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
        } catch (IOException e) {
            e.printStackTrace();
            e.getLocalizedMessage();
            DialogUtil.showAlertDialog(getActivity(), null, null, getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    private String errorMessage(String val) {
        errorMessage = val;
        return errorMessage;
    }

    /**
     * Does nothing without a frame or a detector that is operational. Only the first code of a
     * handled kind (URL, contact or calendar event) opens a dialog; the loop returns right after
     * it, so later codes in the same frame are ignored.
     */
    private void detectBarcodes(Bitmap frame) {
        if (frame == null || barcodeDetector == null || !barcodeDetector.isOperational()) {
            return;
        }
        Frame f = new Frame.Builder().setBitmap(frame).build();
        SparseArray<Barcode> barcodes = barcodeDetector.detect(f);
        if (barcodes == null || barcodes.size() == 0) {
            return;
        }
        for (int i = 0; i < barcodes.size(); i++) {
            Barcode b = barcodes.valueAt(i);
            String.format("Barcode detected value: %s,format: %d", b.rawValue, b.valueFormat);
            if (b.valueFormat == Barcode.URL) {
                String val = b.displayValue.trim();
                ((ClickerBaseActivity) getActivity()).keyEventsBlocked = true;
                barcodeScanPending = false;
                barcodeDialogShowing = true;
                Uri u = Uri.parse(val);
                // The dialog names only the host of the link, so a URL with path /a/b on host h
                // shows h.
                String name = u.getHost();
                String raw = getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_conf_qr_code_success",
                        ResourceType.STRING));
                raw = String.format(raw, name);
                // The document test runs before the multimedia test, so a URL that matches both is
                // treated as a document.
                int type = LinkType.URL;
                if (UrlUtils.isDocumentUrl(val)) {
                    type = LinkType.DOCUMENT;
                } else if (UrlUtils.isMultimediaUrl(val)) {
                    type = LinkType.MULTIMEDIA;
                }
                // store barcode for processing after dialog result
                showBarcodeDialog(raw, new BarcodeActionListener(type, b));
                return;
            } else if (b.valueFormat == Barcode.CONTACT_INFO) {
                // A contact whose raw value does not start with BEGIN:VCARD shows no dialog, but
                // the return still ends the scan of this frame.
                if (b.rawValue.startsWith("BEGIN:VCARD")) {
                    String raw = getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_conf_qr_code_success_contact",
                            ResourceType.STRING));
                    raw = String.format(raw, b.rawValue);
                    // store barcode for processing after dialog result
                    showBarcodeDialog(raw, new BarcodeActionListener(LinkType.CONTACT, b));
                }
                return;
            } else if (b.valueFormat == Barcode.CALENDAR_EVENT) {
                String raw = getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_conf_qr_code_success_calendar",
                        ResourceType.STRING));
                raw = String.format(raw, b.rawValue);
                // store barcode for processing after dialog result
                showBarcodeDialog(raw, new BarcodeActionListener(LinkType.CALENDAR, b));
                return;
            }
        }
    }

    /**
     * Blocks the activity's key events and stops further scans while the dialog is open. With
     * barcodeDialogShowing set, onPage and handleResult park their outcome in pendingStatus
     * instead of acting on it.
     */
    private void showBarcodeDialog(String msg, BarcodeActionListener listener) {
        ((ClickerBaseActivity) getActivity()).keyEventsBlocked = true;
        barcodeScanPending = false;
        barcodeDialogShowing = true;
        DialogUtil.showAlertDialog(getActivity(), listener, listener, msg,
                ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING),
                ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING));
    }

    /**
     * Holds the link type and the code until the user answers: the positive button runs
     * handleBarcodeAction, and any other button or a cancel replays the parked search outcome
     * through handlePendingStatus.
     */
    public final class BarcodeActionListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        private int type;
        private Barcode b;

        public BarcodeActionListener(int type, Barcode b) {
            this.type = type;
            this.b = b;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            handlePendingStatus();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                handleBarcodeAction(type, b);
                return;
            }
            handlePendingStatus();
        }
    }

    /**
     * Unblocks key events and acts on the search outcome that arrived while the dialog was open:
     * SUCCESSFUL saves the page, and FAILED shows lastError. Any other value does nothing.
     * pendingStatus itself is left as it is until the next tap that starts autofocus sets it to
     * STARTED.
     */
    private void handlePendingStatus() {
        ((ClickerBaseActivity) getActivity()).keyEventsBlocked = false;
        barcodeDialogShowing = false;
        if (pendingStatus == CaptureStatus.SUCCESSFUL) {
            captureStatus = pendingStatus;
            savePage();
        } else if (pendingStatus == CaptureStatus.FAILED) {
            showErrorDialog(lastError);
        }
    }

    /**
     * resetCapture runs first, so the chosen link replaces the page search, and a parked
     * pendingStatus is not replayed on this path.
     */
    private void handleBarcodeAction(int type, Barcode b) {
        ((ClickerBaseActivity) getActivity()).keyEventsBlocked = false;
        barcodeDialogShowing = false;
        resetCapture();
        // handle action selected from barcode detection dialog

        switch (type) {
            case LinkType.URL:
                // open url
                String val = b.displayValue.trim();
                ClickerSDK.openWebPage(getActivity(), val, "QR");
                break;
            case LinkType.DOCUMENT:
            case LinkType.MULTIMEDIA:
                // download the linked file
                pendingBarcodeValue = b.displayValue.trim();
                if (AppEnvironment.needsRuntimePermissions()) {
                    Activity tabsActivity = getActivity().getParent();
                    // The check runs on the parent activity, the MainTabsActivity that holds this
                    // screen.
                    boolean hasPermission = tabsActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                    if (hasPermission) {
                        startPendingDownload();
                    } else {
                        SharedPreferences prefs = PreferenceHelper.getPreferences(tabsActivity);
                        // Holds only when the key is stored and is true, so without a stored value
                        // no reason text is shown with the request.
                        boolean shouldShowRationale = prefs.contains("pref_should_show_storage_rationale")
                                && prefs.getBoolean("pref_should_show_storage_rationale", true);
                        String appName = ResourceHelper.getAppName(tabsActivity);
                        String rationale = null;
                        if (shouldShowRationale) {
                            rationale = String.format(getString(ResourceHelper.getResourceId(tabsActivity,
                                    "zclicker_ids_err_msg_write_external_storage_permission_not_granted", ResourceType.STRING), appName));
                        }
                        DialogUtil.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                3,
                                rationale,
                                tabsActivity);
                    }
                } else {
                    startPendingDownload();
                }
                break;
            case LinkType.CONTACT:
                // save contact to file, open in contact app
                File contactFile = writeBarcodeFile(b);
                Intent contactIntent = new ShareIntentFactory(getActivity()).buildVcardIntent(contactFile);
                try {
                    startActivity(contactIntent);
                } catch (ActivityNotFoundException ex) {
                    ex.getMessage();
                    DialogUtil.showAlertDialog(getActivity(), dismissListener, dismissListener, getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
                }
                break;
            case LinkType.CALENDAR:
                // save event to file, open in cal app
                File calFile = writeBarcodeFile(b);
                Intent calIntent = new ShareIntentFactory(getActivity()).buildCalendarIntent(calFile);
                try {
                    startActivity(calIntent);
                } catch (ActivityNotFoundException ex) {
                    ex.getMessage();
                    DialogUtil.showAlertDialog(getActivity(), dismissListener, dismissListener, getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
                }
                break;
        }
    }

    private void setCollectionButtonEnabled(boolean enabled) {
        if (collectionButton != null) {
            collectionButton.setEnabled(enabled);
        }
    }

    private void showErrorDialog(Exception e) {
        if (isSoundsEnabled()) {
            SoundManager.getInstance().play(2);
        }
        errorDialog = ProcessErrorDialog.newInstance(e.getMessage());
        errorDialog.setTargetFragment(this, 0);
        errorDialog.show(getFragmentManager(), ProcessErrorDialog.TAG);
    }

    private boolean isSoundsEnabled() {
        SharedPreferences prefs = PreferenceHelper.getPreferences(getActivity());
        if (prefs != null) {
            return prefs.getBoolean("pref_key_item_sounds", false);
        }
        return true;
    }

    // barcode detection related

    private boolean barcodeScanPending;
    private boolean barcodeDialogShowing;
    private boolean qrDetectionEnabled;
    private CaptureStatus pendingStatus;
    private String pendingBarcodeValue;
    private BarcodeDetector barcodeDetector;
    private CalendarDownloader calendarDownloader;
    private ContactDownloadTask contactDownloader;
    private LinkMessageHandler linkMessageHandler;

    private boolean isQrDetectionEnabled() {
        SharedPreferences prefs = PreferenceHelper.getPreferences(getActivity());
        if (prefs != null) {
            return prefs.getBoolean("pref_key_qr_detection_enabled", false);
        }
        return false;
    }

    /**
     * A document URL starts a CalendarDownloader saving as WebCalendar.ics if none is running;
     * otherwise a multimedia URL starts a ContactDownloadTask saving as WebContact.vcf if none of
     * those is running. The value is cleared in every case, so it is used at most once.
     */
    public void startPendingDownload() {
        if (calendarDownloader == null
                && pendingBarcodeValue != null && UrlUtils.isDocumentUrl(pendingBarcodeValue)) {
            calendarDownloader = new CalendarDownloader(getActivity(), this);
            calendarDownloader.execute(pendingBarcodeValue, "WebCalendar.ics");
        } else if (contactDownloader == null) {
            if (pendingBarcodeValue != null && UrlUtils.isMultimediaUrl(pendingBarcodeValue)) {
                contactDownloader = new ContactDownloadTask(getActivity(), this);
                contactDownloader.execute(pendingBarcodeValue, "WebContact.vcf");
            }
        }
        pendingBarcodeValue = null;
    }

    /**
     * Reports whether a network is available; onImageAvailable asks this only before the first
     * attempt of a capture.
     */
    @Override
    public boolean isReady() {
        getActivity();
        DebugAction rvsAction = DebugAction.RVS_SERVER_REQUEST;
        DebugLogger.end();
        return NetworkUtil.isNetworkAvailable(getActivity());
    }

    /**
     * Records the error and leaves handleResult to decide between a retry and the error dialog.
     */
    @Override
    public void onSearchFailed(Exception e) {
        getActivity();
        DebugAction rvsAction = DebugAction.RVS_SERVER_REQUEST;
        DebugLogger.end();
        lastError = e;
        captureStatus = CaptureStatus.FAILED;
        handleResult();
    }

    /**
     * Saves the page at once unless the code dialog is open; then the UI is reset and SUCCESSFUL
     * is parked for handlePendingStatus, which saves the page after the user answers.
     */
    @Override
    public void onPage(Page page) {
        getActivity();
        DebugAction rvsAction = DebugAction.RVS_SERVER_REQUEST;
        DebugLogger.end();
        this.page = page;
        captureStatus = CaptureStatus.SUCCESSFUL;
        rvsSearchTask = null;
        barcodeScanPending = false;

        if (!barcodeDialogShowing) {
            savePage();
        } else {
            resetUi();
            pendingStatus = CaptureStatus.SUCCESSFUL;
        }
        getActivity();
        DebugAction parseAction = DebugAction.PARSE_AND_SAVE_RESPONSE;
        DebugLogger.end();
    }

    /**
     * Camera start-up failures show only a toast; capture state is left as it is.
     */
    @Override
    public void onError(String error) {
        // camera initialization error
        String.format("(%s) %s", CameraCaptureFragment.class.getSimpleName(), error);
        DialogUtil.showToast(getActivity(), getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_camera_initialization_failed", ResourceType.STRING)));
    }

    @Override
    public void handleLinkMessage(Message message) {
        FragmentActivity activity = getActivity();
        File file = new File(message.getData().getString("filePath"));
        ShareIntentFactory intentFactory = new ShareIntentFactory(activity);
        // The file and the intent factory are built before this check, so a missing activity only
        // skips starting the intent.
        if (activity != null) {
            try {
                if (message.what == 1) {
                    Intent intent = intentFactory.buildCalendarIntent(file);
                    if (AppEnvironment.isAppEnabled()) {
                        startActivityForResult(intent, 1);
                        return;
                    }
                    startActivity(intent);
                    DebugAction linkAction = DebugAction.TAPPED_LINK;
                    DebugLogger.end();
                } else if (message.what == 2) {
                    Intent intent = intentFactory.buildVcardIntent(file);
                    if (AppEnvironment.isAppEnabled()) {
                        startActivityForResult(intent, 1);
                        return;
                    }
                    startActivity(intent);
                    DebugAction linkAction = DebugAction.TAPPED_LINK;
                    DebugLogger.end();
                }
            } catch (ActivityNotFoundException e) {
                e.getMessage();
                DialogUtil.showAlertDialog(activity, dismissListener, dismissListener,
                        getString(ResourceHelper.getResourceId(activity, "zclicker_ids_err_msg_cannot_open_link", ResourceType.STRING)));
            }
        }
    }

    @Override
    public void onDownloaded(File file) {
        clearCalendarDownloader();
        Message message = new Message();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("filePath", file.getAbsolutePath());
        message.setData(bundle);
        linkMessageHandler.sendMessage(message);
    }

    @Override
    public void onContactDownloaded(File file) {
        clearContactDownloader();
        Message message = new Message();
        message.what = 2;
        Bundle bundle = new Bundle();
        bundle.putString("filePath", file.getAbsolutePath());
        message.setData(bundle);
        linkMessageHandler.sendMessage(message);
    }

    @Override
    public void onCancelled() {
        clearCalendarDownloader();
    }

    @Override
    public void onCalendarError(String message) {
        clearCalendarDownloader();
        errorMessage = message;
        errorPending = true;
        FragmentActivity activity = getActivity();
        if (!paused && activity != null) {
            DialogUtil.showAlertDialog(activity, dismissListener, dismissListener, message);
            errorDialogShown = true;
        }
    }

    @Override
    public void onContactCancelled() {
        clearContactDownloader();
    }

    @Override
    public void onContactError(String message) {
        clearContactDownloader();
        errorMessage = message;
        errorPending = true;
        FragmentActivity activity = getActivity();
        if (!paused && activity != null) {
            DialogUtil.showAlertDialog(activity, dismissListener, dismissListener, message);
            errorDialogShown = true;
        }
    }

    @Override
    public void onErrorDismissed() {
        captureStatus = CaptureStatus.STARTED;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        new StringBuilder("req/result").append(req).append(" ").append(result);
        // onResume, which follows, resets the capture state before it searches the picture.
        if (req == REQUEST_GALLERY && result == Activity.RESULT_OK && data != null) {
            pickedImage = data.getData();
        }
    }

    /**
     * Lets the user pick a picture of a page; it is searched like a camera frame after the pick.
     */
    public void openGallery() {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
    }

    /**
     * Scales and compresses the picture as onImageAvailable does a frame, then sends it. It is
     * searched once: counted as the last attempt, a failure shows the error instead of a camera
     * retry. A file that is not a picture is not sent and shows the not-recognised error.
     */
    private void scanPickedImage(Uri uri) {
        // Bounds passed here match the frame decoding in onImageAvailable; a null result means the
        // file could not be read as a picture.
        Bitmap picture = BitmapDecoder.getBitmap(getActivity(), uri, 240, 320);
        if (picture == null) {
            showErrorDialog(new Exception("invalid response from rvs server"));
            return;
        }
        // Scaled to a height of 320 with the width keeping the aspect ratio, by integer division:
        // a 300×400 picture becomes 320·300/400 = 240 wide.
        Bitmap thumb = Bitmap.createScaledBitmap(picture, 320 * picture.getWidth() / picture.getHeight(), 320, true);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 60, jpg);
        thumb.recycle();
        captureStart = System.currentTimeMillis();
        // After handleResult adds one, retryCount equals maxRetries, so the retry test retryCount
        // < maxRetries fails: with maxRetries 4 it goes 3 → 4. Because retryCount is not 0, the
        // network check and the GPS hold in onImageAvailable are also bypassed.
        retryCount = maxRetries - 1;
        captureRequested = true;
        captureStatus = CaptureStatus.PROCESSING;
        tapGuideImage.setVisibility(View.INVISIBLE);
        tapGuideText.setVisibility(View.INVISIBLE);
        processingIndicator.setVisibility(View.VISIBLE);
        processingText.setVisibility(View.VISIBLE);
        pendingImage = jpg.toByteArray();
        // The picture goes straight to sendPendingImage, which searches it only because
        // captureRequested and PROCESSING were set just above.
        sendPendingImage();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        captureStatus = CaptureStatus.STARTED;
        resetUi();
        dialog.dismiss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialogs are told apart by identity with the stored fields. Any other dialog is an error
        // alert from this fragment and only resets to idle.
        if (dialog.equals(gpsPermissionDialog)) {
            dismissGpsPermissionDialog();
            boolean allowGps = false;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                allowGps = true;
            }
            SharedPreferences prefs = PreferenceHelper.getPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            // pref_key_gps stores the user's answer; only OK starts the periodic GPS check and
            // location tracking.
            editor.putBoolean("pref_key_gps", allowGps);
            editor.apply();
            if (allowGps) {
                scheduleGpsUpdate();
                startLocationTracking();
            }
        } else if (dialog.equals(gpsSettingsDialog)) {
            // The settings dialog is marked as shown whichever button is pressed, so it is not
            // offered again after either answer.
            OnboardingPrefs.getInstance().markLocationErrorShown(getActivity());
            dismissGpsSettingsDialog();
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        } else {
            captureStatus = CaptureStatus.STARTED;
            resetUi();
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == collectionButton) {
            if (collectionDialog != null && collectionDialog.isShowing()) {
                collectionDialog.dismiss();
                collectionDialog = null;
            }
            if (errorDialog != null) {
                errorDialog.dismiss();
                errorDialog = null;
            }
            MainTabsActivity tabsActivity = (MainTabsActivity) getActivity().getParent();
            tabsActivity.switchToCollectionTab(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the search task, the downloaders and the
        // handlers survive, and onResume attaches the downloaders again.
        setRetainInstance(true);
        SharedPreferences prefs = PreferenceHelper.getPreferences(getActivity());
        succeedingRun = prefs.contains("pref_succeeding_run")
                && prefs.getBoolean("pref_succeeding_run", true);
        if (savedInstanceState != null) {
            gpsEnabled = savedInstanceState.getBoolean("GPSEnabled");
            new StringBuilder("from savedInstanceState, GPSEnabled=")
                    .append(String.valueOf(gpsEnabled));
        } else {
            // Saved state wins over the preference, so a recreated fragment keeps the GPS choice
            // it had; without either, GPS defaults to on.
            gpsEnabled = prefs.getBoolean("pref_key_gps_enabled", true);
            new StringBuilder("from prefs, GPSEnabled=")
                    .append(String.valueOf(gpsEnabled));
        }

        String settings = (String) ResourceHelper.readRawResource(getActivity(), "zclicker_settings");
        // Clamped reads from the settings resource: the limit defaults to 10 seconds within
        // 0..180, and the count defaults to 4 within 1..10. The cast truncates, so 4.9 becomes 4.
        retryDurationLimit = JsonConfig.getFloat(settings, "AutoCaptureRetryDurationLimit", 10f, 0f, 180f);
        maxRetries = (int) JsonConfig.getFloat(settings, "AutoCaptureRetryMaxCount", 4f, 1f, 10f);

        // Without the camera permission, the dialog only informs the user; it does not request the
        // permission.
        if (needsPermissions) {
            if (!PermissionUtil.hasPermission(getActivity().getParent(), Manifest.permission.CAMERA)) {
                String appName = ResourceHelper.getAppName(getActivity());
                String msg = String.format(getString(ResourceHelper.getResourceId(getActivity().getParent(), "zclicker_ids_err_msg_camera_permission_not_granted_android", ResourceType.STRING)), appName);
                AlertDialog dialog = DialogUtil.createAlertDialog(getActivity(), null, null, msg);
                if (dialog != null) {
                    dialog.show();
                }
            }
        }

        if (gpsEnabled) {
            gpsTracker = GpsLocationTracker.getInstance(getActivity());
            lastLocation = null;
            handler = new Handler(this);
        }

        errorWasDisplayed = false;
        if (savedInstanceState != null) {
            errorWasDisplayed = savedInstanceState.getBoolean("errorWasDisplayed", false);
        }

        // barcode detection init
        if (isQrDetectionEnabled()) {
            // The detector is built here only when the QR preference is on; onResume builds it
            // later if the preference was switched on in the meantime.
            barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.QR_CODE).build();
        }

        linkMessageHandler = new LinkMessageHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity();
        DebugAction cameraAction = DebugAction.OPEN_CAMERA;
        DebugLogger.begin();
        // Layout and view ids are looked up by name through ResourceHelper.
        View view = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_cameracapture", ResourceType.LAYOUT), container, false);
        surfaceView = (SurfaceView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_surfaceView", ResourceType.VIEW));
        tapGuideImage = (ImageView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tapGuideImageView", ResourceType.VIEW));
        tapGuideText = (TextView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_tapGuideText", ResourceType.VIEW));
        arPolicyText = (TextView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_arPolicyGuidelineText", ResourceType.VIEW));

        zoomSeekBar = (SeekBar) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_locationSeekBar", ResourceType.VIEW));
        zoomSeekBar.setOnSeekBarChangeListener(this);

        controlFrame = (ViewGroup) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_controlFrame", ResourceType.VIEW));
        controlFrame.setOnTouchListener(this);

        // CameraHelper calls back into this fragment for frames, errors, capture events and the
        // zoom range, so all of these fields must be set before the camera opens.
        cameraHelper = new CameraHelper(getActivity(), surfaceView, CameraHelper.FitMode.MODE_NONE);
        cameraHelper.imageListener = this;
        cameraHelper.errorListener = this;
        cameraHelper.captureEvents = this;
        cameraHelper.zoomBar = this;

        processingIndicator = (ImageView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_processingIndicator", ResourceType.VIEW));
        processingText = (TextView) view.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_processingIndicatorText", ResourceType.VIEW));

        scaleDetector = new ScaleGestureDetector(getActivity(), this);
        gestureDetector = new GestureDetector(getActivity(), this);

        MainTabsActivity tabsActivity = (MainTabsActivity) getActivity().getParent();
        // The collection button is shown only on phones whose parent activity has more than five
        // tabs; otherwise collectionButton stays null, and setCollectionButtonEnabled skips it.
        if (!ScreenUtil.isTablet(tabsActivity) && tabsActivity.tabs.size() > 5) {
            collectionButton = (ImageButton) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                    "zclicker_cameracapture_collection_button", ResourceType.VIEW));
            if (collectionButton != null) {
                collectionButton.setVisibility(View.VISIBLE);
                collectionButton.setOnClickListener(this);
            }
        }
        getActivity();
        DebugLogger.end();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraHelper != null) {
            cameraHelper.closeCamera();
        }
        if (linkMessageHandler != null) {
            linkMessageHandler.removeCallbacksAndMessages(null);
        }
        if (barcodeDetector != null) {
            barcodeDetector.release();
            barcodeDetector = null;
        }
        ClickerStorage.clearStorage(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (contactDownloader != null) {
            contactDownloader.cancel(true);
            contactDownloader = null;
        }
        if (calendarDownloader != null) {
            calendarDownloader.cancel(true);
            calendarDownloader = null;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        tapPending = true;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        cameraHelper.cancelAutoFocus();
        cameraHelper.retryCapture = false;
        if (cameraHelper.captureEvents != null) {
            cameraHelper.captureEvents.onCaptureError();
        }
        cameraHelper.createPreviewSession();
        Bitmap thumb;
        // if barcode session, get bitmap
        if (barcodeScanPending && (captureStatus == CaptureStatus.STARTED || captureStatus == CaptureStatus.PROCESSING)) {
            Image image = reader.acquireLatestImage();
            byte[] imageBuf = BitmapDecoder.imageToJpeg(image);
            image.close();
            thumb = BitmapDecoder.decodeScaled(imageBuf, 240, 320, true);
            detectBarcodes(thumb);
        } else {
            thumb = null;
        }
        // check capture
        if (captureRequested && captureStatus == CaptureStatus.STARTED) {
            // Only the first attempt checks the network; with none, the capture is dropped and an
            // alert with this fragment as listener is shown, which resets to idle when closed.
            if (retryCount == 0 && !isReady()) {
                captureRequested = false;
                DialogUtil.showAlertDialog(getActivity(), this, this,
                        getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_failed_to_connect_to_server", ResourceType.STRING)));
                return;
            }
            getActivity();
            DebugAction imgAction = DebugAction.IMAGE_CAPTURE;
            DebugLogger.begin();
            // captureStart marks the first attempt, so totalDuration in handleResult covers every
            // retry.
            if (retryCount == 0) {
                captureStart = System.currentTimeMillis();
                LogCache.deleteOldLogs(getActivity());
            }
            LogCache logCache = LogCache.getInstance();
            // When logs are zipped and no RVS folder is registered, a folder named after the
            // current time is made under the storage root and registered only if it exists.
            // handleResult removes it once the attempt ends.
            if (ZipLogs.getInstance().zipped && !logCache.folders.containsKey("RVS")) {
                String folderName = String.format("%s", DateFormat.format("yyyyMMddkkmmss", new Date()).toString());
                String logDirPath = ClickerStorage.getRootDir(logCache.context);
                boolean created;
                if (logDirPath != null) {
                    File logDir = new File(logDirPath);
                    if (logDir.mkdirs() || logDir.isDirectory()) {
                        File folder = new File(logDir, folderName);
                        created = folder.mkdirs() || folder.isDirectory();
                    } else {
                        created = false;
                    }
                } else {
                    created = false;
                }
                if (created) {
                    logCache.folders.put("RVS", folderName);
                }
            }
            captureStatus = CaptureStatus.PROCESSING;

            setCollectionButtonEnabled(false);

            tapGuideImage.setVisibility(View.INVISIBLE);
            tapGuideText.setVisibility(View.INVISIBLE);
            arPolicyText.setVisibility(View.INVISIBLE);

            processingIndicator.setVisibility(View.VISIBLE);
            processingText.setVisibility(View.VISIBLE);
            // A new SpinAnimation turns once every 2000 ms without end; a paused one left by
            // resetState resumes from the angle where it stopped.
            if (processingIndicator.getAnimation() == null) {
                Interpolator interpolator = new LinearInterpolator();
                RotateAnimation spin = new SpinAnimation();
                spin.setDuration(2000);
                spin.setRepeatCount(Animation.INFINITE);
                spin.setInterpolator(interpolator);
                processingIndicator.setAnimation(spin);
            } else {
                SpinAnimation spin = (SpinAnimation) processingIndicator.getAnimation();
                if (spin.paused) {
                    spin.paused = false;
                }
            }

            // get bitmap if not from barcode session
            if (thumb == null) {
                Image image = reader.acquireLatestImage();
                byte[] imageBuf = BitmapDecoder.imageToJpeg(image);
                image.close();
                thumb = BitmapDecoder.decodeScaled(imageBuf, 240, 320, true);
            }

            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            try {
                // Quality 60, the same as scanPickedImage.
                thumb.compress(Bitmap.CompressFormat.JPEG, 60, jpg);
                // The first attempt scans the frame once and sets barcodeScanPending, so later
                // frames keep being scanned in the branch above until a code is found or a reset
                // clears the flag.
                if (qrDetectionEnabled
                        && retryCount == 0
                        && !barcodeScanPending
                        && barcodeDetector != null) {
                    barcodeDialogShowing = false;
                    barcodeScanPending = true;
                    new StringBuilder("QR detection isOperational: ").append(barcodeDetector.isOperational());
                    detectBarcodes(thumb);
                }
                thumb.recycle();
                pendingImage = jpg.toByteArray();

                getActivity();
                DebugLogger.end();
                // On the first attempt, if the tracker is still searching and has no fix, the
                // image is held for waitDuration ms. MSG_GPS_WAIT then sends it, or onStopped
                // sends it earlier.
                if (retryCount == 0 && gpsEnabled) {
                    boolean gpsFix = (gpsTracker.searching && gpsTracker.lastLocation == null);
                    if (gpsFix) {
                        getActivity();
                        DebugAction gpsAction = DebugAction.GPS_WAIT;
                        DebugLogger.begin();
                        handler.sendEmptyMessageDelayed(MSG_GPS_WAIT, gpsTracker.waitDuration);
                    } else {
                        sendPendingImage();
                    }
                } else {
                    sendPendingImage();
                }
            } finally {
                try {
                    jpg.close();
                } catch (IOException ex) {
                    ex.getLocalizedMessage();
                }
            }
        }
        // The bitmap is recycled only if the capture branch did not already do it, such as when a
        // scanned frame did not lead to a capture.
        if (thumb != null && !thumb.isRecycled()) {
            thumb.recycle();
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onPause() {
        // paused keeps download errors from showing alerts until onResume.
        super.onPause();
        paused = true;
        if (cameraHelper != null) {
            // remove preview when not processing images
            if (captureStatus != CaptureStatus.SUCCESSFUL) {
                surfaceView.setVisibility(View.GONE);
                previewShown = false;
            }
            cameraHelper.pausePreview();
            cameraHelper.closeCamera();
        }
        // resetState keeps the spinner animation and only pauses it, unlike resetUi.
        resetState();

        if (rvsSearchTask != null) {
            rvsSearchTask.detach();
        }
        if (contactDownloader != null) {
            contactDownloader.dismissDialog();
        }

        // All GPS work stops with the screen: the dialogs, the periodic check, the tracker and any
        // frame held for a fix. The indicator in the parent window is hidden.
        if (gpsEnabled) {
            dismissGpsPermissionDialog();
            dismissGpsSettingsDialog();
            cancelGpsUpdate();
            gpsTracker.stop();
            cancelGpsWait();
            ImageView locationIndicator = (ImageView) getActivity().getParent().getWindow().findViewById(ResourceHelper
                    .getResourceId(getActivity(), "zclicker_locationIndicator", ResourceType.VIEW));
            if (locationIndicator != null) {
                locationIndicator.setVisibility(View.INVISIBLE);
            }
        }
        if (linkMessageHandler != null) {
            linkMessageHandler.paused = true;
        }
    }

    @Override
    public void setZoomLevel(int maxZoom) {
        zoomAvailable = true;
        zoomSeekBar.setProgress(0);
        zoomSeekBar.setMax(maxZoom);
        controlFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        cameraHelper.setZoom(progress);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume starts idle with the preview visible and zoom at 0.
        captureRequested = false;
        focusPending = false;
        paused = false;
        getActivity().setTitle(getActivity().getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_lbl_title_camera", ResourceType.STRING)));
        captureStatus = CaptureStatus.STARTED;
        surfaceView.setVisibility(View.VISIBLE);
        previewShown = true;
        resetUi();
        zoomSeekBar.setProgress(0);
        cameraHelper.setZoom(0);

        if (gpsEnabled) {
            handleGpsState();
        }
        qrDetectionEnabled = isQrDetectionEnabled();
        // Built here if QR detection was switched on after onCreate; the detector is only released
        // in onDestroy.
        if (barcodeDetector == null && qrDetectionEnabled) {
            barcodeDetector = new BarcodeDetector.Builder(getActivity()).setBarcodeFormats(Barcode.QR_CODE).build();
        }

        // Shows a download error that arrived while paused, exactly once.
        if (errorPending && !errorDialogShown) {
            DialogUtil.showAlertDialog(getActivity(), dismissListener, dismissListener, errorMessage);
            errorDialogShown = true;
        }
        // Downloaders kept by the retained instance report to the new activity and this fragment
        // again.
        if (contactDownloader != null) {
            contactDownloader.attach(getActivity(), this);
        }
        if (calendarDownloader != null) {
            calendarDownloader.attach(getActivity(), this);
        }
        if (linkMessageHandler != null) {
            linkMessageHandler.resume();
        }
        // Done last, so the gallery search starts after the resets above.
        if (pickedImage != null) {
            scanPickedImage(pickedImage);
            pickedImage = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("errorWasDisplayed", errorWasDisplayed);
        outState.putBoolean("GPSEnabled", gpsEnabled);
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGesture) {
        if (zoomAvailable) {
            zoomBase *= scaleGesture.getScaleFactor();
            zoomSeekBar.setProgress((int) ((zoomBase - 1f) * zoomSeekBar.getMax()));
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (zoomAvailable) {
            // Progress p of max m maps to 1 + p/m, so the factor runs from 1 to 2 across the bar.
            zoomBase = 1f + ((float) zoomSeekBar.getProgress()) / zoomSeekBar.getMax();
            scaleEnded = false;
            zoomActive = true;
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (zoomAvailable) {
            scaleEnded = true;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        double f = Math.pow(distanceX, 2) + Math.pow(distanceY, 2);
        if ((int) f > 900) {
            tapPending = false;
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // True while a retry cycle is under way: with maxRetries 4 and a 10 s limit, retryCount 2
        // after 3 s gives true, and retryCount 0 gives false.
        boolean hasRetries = retryCount != 0 && retryCount < maxRetries && totalDuration < retryDurationLimit;
        if (!zoomActive && tapPending) {
            if (captureStatus == CaptureStatus.STARTED && !focusPending) {
                cancelRequested = false;
                // Clears an outcome parked from an earlier code dialog so handlePendingStatus
                // cannot replay it.
                pendingStatus = CaptureStatus.STARTED;
                boolean focusStarted;
                // autofocus only starts from an idle camera state
                if (!cameraHelper.capturing) {
                    int state = cameraHelper.state;
                    if (state == 0 || state == 6) {
                        cameraHelper.triggerAutoFocus();
                        focusStarted = true;
                    } else {
                        focusStarted = false;
                    }
                } else {
                    focusStarted = false;
                }
                focusPending = focusStarted;
            } else if (captureStatus == CaptureStatus.STARTED && focusPending && !hasRetries) {
                cancelRequested = false;
                cameraHelper.forceFocus();
            } else if (captureStatus == CaptureStatus.PROCESSING
                    || (captureStatus == CaptureStatus.FAILED && hasRetries)
                    || (captureStatus == CaptureStatus.STARTED && hasRetries && focusPending)) {
                // Stops QR scanning too, then resetCapture detaches the search and drops any frame
                // held for GPS.
                barcodeScanPending = false;
                cancelRequested = true;
                resetCapture();
            }
        }
        tapPending = false;
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        surfaceView.setVisibility(View.VISIBLE);
        previewShown = true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        zoomActive = true;
    }

    @Override
    public void onStop() {
        getActivity();
        DebugAction bgAction = DebugAction.CAMERA_BACKGROUND;
        DebugLogger.begin();
        // The preview is hidden whenever the fragment stops; onStart and onResume show it again.
        surfaceView.setVisibility(View.GONE);
        previewShown = false;
        super.onStop();
        getActivity();
        DebugLogger.end();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        finishZoomGesture();
    }

    /**
     * Ends a zoom drag or gesture; when idle, focus is forced again for the new zoom, and the
     * touch is not counted as a tap.
     */
    public void finishZoomGesture() {
        zoomActive = false;
        if (captureStatus == CaptureStatus.STARTED) {
            cameraHelper.forceFocus();
        }
        tapPending = false;
    }

    /**
     * Called from CameraCaptureActivity.onContentReady while the preview is up: a capture in
     * progress is abandoned, so the preview is left idle and ready for a tap.
     */
    public void refreshPreview() {
        resetCapture();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return (v.getId() == ResourceHelper.getResourceId(getActivity(), "zclicker_controlFrame", ResourceType.VIEW));
    }

    private void resetUi() {
        // The animation is removed before resetState runs, so resetState finds none to pause; on
        // this path the spinner is dropped, not paused.
        processingIndicator.setAnimation(null);
        setCollectionButtonEnabled(true);
        tapGuideImage.setVisibility(View.VISIBLE);
        tapGuideText.setVisibility(View.VISIBLE);
        arPolicyText.setVisibility(View.VISIBLE);
        processingIndicator.setVisibility(View.INVISIBLE);
        processingText.setVisibility(View.INVISIBLE);

        cameraHelper.cancelAutoFocus();

        resetState();
    }

    /**
     * Clears the per-capture flags and sets retryCount and totalDuration to zero, so the next
     * capture gets the full retry allowance. Only SpinAnimation is ever set on
     * processingIndicator, so the cast holds.
     */
    private void resetState() {
        captureRequested = false;
        barcodeScanPending = false;
        zoomActive = false;
        focusPending = false;
        retryCount = 0;
        totalDuration = 0;
        Animation anim = processingIndicator.getAnimation();
        SpinAnimation spinAnim = (SpinAnimation) anim;
        if (spinAnim != null) {
            spinAnim.pause();
        }
    }

    private void handleResult() {
        // Whole seconds by integer division: 9,999 ms gives 9. retryCount is increased before the
        // limits are checked.
        totalDuration = ((System.currentTimeMillis() - captureStart) / 1000);
        retryCount++;
        new StringBuilder().append("Total Duration: ").append(totalDuration).append(" Retry: ").append(retryCount).append(" Status: ").append(captureStatus);
        DebugLogger.logStatus();
        switch (captureStatus) {
            case STARTED:
            case PROCESSING:
                // no-op
                break;
            // Retries while retryCount < maxRetries and totalDuration < retryDurationLimit: with
            // maxRetries 4, failures 1 to 3 retry, and the fourth falls through to default. A
            // retry sets PROCESSING through onCaptureProcessing, so a tap can cancel it, and
            // starts autofocus again with retryCapture set on the helper.
            case FAILED:
                if ((captureStatus == CaptureStatus.FAILED || lastError.getMessage().equals("invalid response from rvs server"))
                        && retryCount < maxRetries && totalDuration < retryDurationLimit) {
                    LogCache.getInstance().removeFolder("RVS");
                    captureRequested = false;
                    if (cameraHelper.captureEvents != null) {
                        cameraHelper.captureEvents.onCaptureProcessing();
                    }
                    cameraHelper.triggerAutoFocus();
                    cameraHelper.retryCapture = true;
                    return;
                }
            // Reached by fall-through from FAILED once the limits are used up. The error shows
            // now, or is parked as FAILED while the code dialog is open.
            default:
                barcodeScanPending = false;
                resetUi();
                if (!barcodeDialogShowing) {
                    showErrorDialog(lastError);
                } else {
                    pendingStatus = CaptureStatus.FAILED;
                }
                LogCache.getInstance().removeFolder("RVS");
                break;
            case SUCCESSFUL:
                // Save failures open alerts with this fragment as listener, so closing them resets
                // to idle; under 1 MiB of free storage the disk-space message is chosen.
                if (!pageSaved) {
                    captureStatus = CaptureStatus.FAILED;
                    String.format("(%s) Cannot save page: %s", CameraCaptureFragment.class.getSimpleName(), PageDao.getLastError());
                    if (ClickerStorage.getAvailableStorageBytes() < 1024 * 1024L) {
                        DialogUtil.showAlertDialog(getActivity(), this, this,
                                getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_no_disk_space", ResourceType.STRING)));
                    } else {
                        DialogUtil.showAlertDialog(getActivity(), this, this,
                                getString(ResourceHelper.getResourceId(getActivity(), "zclicker_ids_err_msg_cannot_write_db", ResourceType.STRING)));
                    }
                } else {
                    // Counts a significant event for the rating prompt, then confirms success with
                    // sound 1, or with a 400 ms vibration when sounds are off.
                    if (BookmarkClicker.isAppiraterEnabled()) {
                        AppRater appRater = AppRater.getInstance();
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            RaterLogger.log(appRater.getClass(), "userDidSignificantEvent()", "");
                            appRater.appLaunched(activity);
                            AppRaterPreferences.putInt(activity, "SignificantEventCount",
                                    AppRaterPreferences.getInt(activity, "SignificantEventCount", 0) + 1);
                            appRater.showRateDialogIfNeeded(activity, false);
                        }
                    }
                    if (isSoundsEnabled()) {
                        SoundManager.getInstance().play(1);
                    } else {
                        ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(400);
                    }
                    RvsLogSender.setRequester("search");
                    SharedPreferences.Editor editor = PreferenceHelper.getPreferences(getActivity()).edit();
                    editor.putString("pref_rvs_log_recent_requester", "search");
                    editor.apply();
                    Intent intent = new Intent(getActivity(), PageDisplayActivity.class);
                    intent.putExtra("dbPageId", page.pageId);
                    intent.putExtra("pageHistory", page.enabled);
                    resetUi();
                    // Request code 4; onActivityResult does not act on it, and onPause keeps the
                    // preview visible because the status is SUCCESSFUL.
                    startActivityForResult(intent, 4);
                }
                LogCache.getInstance().removeFolder("RVS");
                break;
        }
    }

    private void savePage() {
        // Location and flag are copied first, so they are saved with the page.
        page.flagged = this.flagged;
        page.captureLocation = captureLocation;

        getActivity();
        DebugAction parseAction = DebugAction.PARSE_AND_SAVE_RESPONSE;
        DebugLogger.begin();

        // save the campaign and its client
        if (page.campaign != null) {
            // The client is inserted before the campaign, which gets the client's id; a null or −1
            // id leaves the ids unset, and the campaign is then not inserted at all.
            Integer clientId = ClientStore.insertClient(getActivity(), page.campaign.client);
            if (clientId != null && clientId != -1) {
                page.campaign.client.id = clientId;
                Integer campaignId = CampaignStore.insertCampaign(getActivity(), page.campaign);
                if (campaignId != null && campaignId != -1) {
                    page.campaign.id = campaignId;
                }
            }
        }
        // save the rvs info
        if (page.rvsInfo != null) {
            Integer rvsInfoId = RvsInfoDao.saveRvsInfo(getActivity(), page.rvsInfo);
            if (rvsInfoId != null && rvsInfoId != -1) {
                page.rvsInfo.id = rvsInfoId;
            }
        }
        // Save the Page object.
        pageSaved = PageDao.savePage(getActivity(), page);
        handleResult();
    }

    public void cancelGpsUpdate() {
        handler.removeMessages(MSG_GPS_UPDATE);
    }

    /**
     * Only handleGpsState's ON branch and the OK answer of the permission dialog schedule this, so
     * the periodic check stops once GPS leaves the ON state.
     */
    private void scheduleGpsUpdate() {
        handler.sendEmptyMessageDelayed(MSG_GPS_UPDATE, gpsTracker.autoUpdateDuration);
    }

    private void cancelGpsWait() {
        // Dropping the image as well means a later onStopped has nothing to send.
        pendingImage = null;
        handler.removeMessages(MSG_GPS_WAIT);
    }

    /**
     * Runs on resume and on each MSG_GPS_UPDATE, after clearing the previous location and
     * indicator. ON starts tracking and the next check. UNKNOWN requests the permission once
     * (request code 2) through OnboardingPrefs on runtime-permission platforms, or shows the
     * in-app dialog otherwise. OFF may offer the settings dialog or the one-time permission
     * request.
     */
    private void handleGpsState() {
        cancelGpsUpdate();
        lastLocation = null;
        updateLocationIndicator();
        int state = GpsLocationTracker.getGpsState(getActivity());
        if (state == GpsLocationTracker.LocationState.ON) {
            scheduleGpsUpdate();
            startLocationTracking();
        } else if (state == GpsLocationTracker.LocationState.UNKNOWN) {
            if (AppEnvironment.needsRuntimePermissions()) {
                if (OnboardingPrefs.getInstance().shouldShowLocationPermissionDialog(getActivity())) {
                    OnboardingPrefs.getInstance().markLocationPermissionShown(getActivity());
                    DialogUtil.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                            2,
                            null,
                            getActivity().getParent());
                }
                return;
            }
            showGpsPermissionDialog();
        } else if (state == GpsLocationTracker.LocationState.OFF) {
            // With the provider off and the error not yet shown, the settings dialog appears if
            // the location permission is held, or, without runtime permissions, if no GPS
            // preference is stored.
            if (!GpsLocationTracker.isGpsProviderEnabled(getActivity())
                    && OnboardingPrefs.getInstance().shouldShowLocationErrorDialog(getActivity())) {
                if (needsPermissions) {
                    if (GpsLocationTracker.hasFineLocationPermission(getActivity())) {
                        showGpsSettingsDialog();
                    }
                } else {
                    if (GpsLocationTracker.readGpsPreference(getActivity()) == null) {
                        showGpsSettingsDialog();
                    }
                }
                return;
            }
            if (GpsLocationTracker.isGpsProviderEnabled(getActivity())) {
                // With the provider on, the one-time permission offer is marked as shown even
                // where no runtime request is made.
                if (OnboardingPrefs.getInstance().shouldShowLocationPermissionDialog(getActivity())) {
                    OnboardingPrefs.getInstance().markLocationPermissionShown(getActivity());
                    if (needsPermissions) {
                        DialogUtil.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                                2,
                                null,
                                getActivity().getParent());
                    }
                }
            }
        }
    }

    private void startLocationTracking() {
        // The indicator stays hidden until the tracker reports a first location.
        gpsTracker.start(this);
        lastLocation = null;
        updateLocationIndicator();
    }

    @Override
    public void onLocationUpdated(Location location) {
        lastLocation = location;
        updateLocationIndicator();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves any other message to the handler's own handling.
        if (msg.what == MSG_GPS_UPDATE) {
            handleGpsState();
            return true;
        } else if (msg.what == MSG_GPS_WAIT) {
            getActivity();
            DebugAction gpsAction = DebugAction.GPS_WAIT;
            DebugLogger.end();
            sendPendingImage();
            return true;
        }
        return false;
    }

    private void updateLocationIndicator() {
        // The indicator belongs to the parent activity's window, not to this fragment's view.
        ImageView locationIndicator = (ImageView) getActivity().getParent().getWindow().findViewById(ResourceHelper
                .getResourceId(getActivity(), "zclicker_locationIndicator", ResourceType.VIEW));
        if (locationIndicator != null) {
            if (lastLocation != null) {
                locationIndicator.setVisibility(View.VISIBLE);
            } else {
                locationIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStopped() {
        updateLocationIndicator();
        if (pendingImage != null) {
            getActivity();
            DebugAction gpsAction = DebugAction.GPS_WAIT;
            DebugLogger.end();

            sendPendingImage();

            if (gpsEnabled) {
                cancelGpsWait();
            }
        }
    }

    /**
     * onImageAvailable calls this for each frame, which ends the wait for focus.
     */
    @Override
    public void onCaptureError() {
        focusPending = false;
    }

    @Override
    public void onCaptureStart() {
        captureRequested = true;
        captureStatus = CaptureStatus.STARTED;
        focusPending = true;
    }

    @Override
    public void onCaptureProcessing() {
        captureStatus = CaptureStatus.PROCESSING;
    }

    @Override
    public UUID getUuid() {
        return BookmarkClicker.getUuid();
    }

    @Override
    public String getTitle() {
        String title;
        try {
            title = URLEncoder.encode(ResourceHelper.getAppName(getActivity().getApplicationContext()), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.getLocalizedMessage();
            title = "";
        }
        return title;
    }

    @Override
    public String getUrl() {
        String version = AppEnvironment.getVersionName(getActivity());
        if (version.isEmpty()) {
            return "Unknown";
        }
        return version;
    }

    @Override
    public String getName() {
        // get location if user opted in
        if (gpsEnabled) {
            captureLocation = null;
            if (lastLocation != null
                    && GpsLocationTracker.LocationState.ON == GpsLocationTracker.getGpsState(getActivity())) {
                captureLocation = new PageCaptureLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy());
                return String.valueOf(captureLocation);
            }
        }
        return "";
    }

    /**
     * Closes download and link error alerts and clears errorPending, errorDialogShown and
     * errorMessage, so onResume will not show them again.
     */
    public final class DismissListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
            errorPending = false;
            errorDialogShown = false;
            CameraCaptureFragment.this.errorMessage("");
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            errorPending = false;
            errorDialogShown = false;
            CameraCaptureFragment.this.errorMessage("");
        }
    }

    /**
     * Codes carried by BarcodeActionListener into the switch in handleBarcodeAction; they only
     * need to differ.
     */
    public static final class LinkType {

        private LinkType() {
        }

        static final int URL = 1;
        static final int DOCUMENT = 2;
        static final int MULTIMEDIA = 3;
        static final int CALENDAR = 4;
        static final int CONTACT = 5;
    }

    public enum CaptureStatus {
        STARTED,
        PROCESSING,
        SUCCESSFUL,
        FAILED
    }

    /**
     * Freezes the rotation without stopping the animation: while paused, each frame moves the
     * start time so the elapsed time stays at pausedOffset. For example, started at 1000 and
     * paused with lastTime 1500, the offset is 500; at 3000 the start becomes 2500, so the view
     * holds 500 ms of its 2000 ms turn, 90°.
     */
    public final class SpinAnimation extends RotateAnimation {
        public boolean paused = false;
        private long pausedOffset = 0;
        public long lastTime;

        public SpinAnimation() {
            // 50% pivot at center of target
            super(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }

        public void pause() {
            if (!paused) {
                // hold the offset and pause
                pausedOffset = (lastTime - getStartTime());
                paused = true;
            }
        }

        @Override
        public boolean getTransformation(long currentTime, Transformation outTransformation) {
            lastTime = currentTime;
            if (paused) {
                // start time offset by time when holding
                setStartTime(currentTime - pausedOffset);
            }
            return super.getTransformation(currentTime, outTransformation);
        }
    }
}

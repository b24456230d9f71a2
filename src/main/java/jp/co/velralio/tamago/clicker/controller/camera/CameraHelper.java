/*
 * Drives a Camera2 camera behind a SurfaceView. It picks a JPEG picture size and a preview size,
 * opens the camera and runs a repeating preview request, then takes still pictures into an
 * ImageReader after a focus and exposure sequence. The SurfaceHolder callbacks start the flow:
 * surfaceCreated marks the surface ready and starts a background HandlerThread, and surfaceChanged
 * calls openCamera, which runs setupCameraOutputs and adjustPreviewLayout before asking
 * CameraManager to open the device, whose state callback then builds the preview session. A still
 * capture begins with triggerAutoFocus or requestFocus, after which captureCallback reads each
 * result and, by the int field state, steps through focusing and precapture to takePicture. The
 * flags previewing, opening and capturing and the zoom fields are shared by these steps, and
 * closeCamera, called from surfaceDestroyed, resets them.
 */
package jp.co.velralio.tamago.clicker.controller.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;
import jp.co.velralio.tamago.clicker.view.custom.CameraViewListener;

/**
 * Camera2 preview and still capture helper bound to a {@link SurfaceView}.
 */
public class CameraHelper implements SurfaceHolder.Callback {
    public static final String TAG = CameraHelper.class.getSimpleName();

    private Context context;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Set in the device callback's onOpened and cleared on disconnect, error or closeCamera;
     * createPreviewSession, takePicture and the focus methods return early while it is null.
     */
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    /**
     * One builder serves the repeating preview and every one-shot focus, precapture and cancel
     * request; the trigger keys are set to START or CANCEL, built, then set back to IDLE so later
     * builds do not repeat the trigger.
     */
    public CaptureRequest.Builder previewBuilder;
    private CaptureRequest previewRequest;
    private HandlerThread backgroundThread;
    /**
     * Session callbacks and every capture callback run on this handler's thread, so
     * captureCallback and the delayed capture it schedules run there and not on the thread that
     * opened the camera.
     */
    public Handler backgroundHandler;

    private String threadName = "CAMERA_HELPER_THREAD";
    private ImageReader imageReader;
    /**
     * Read only when setupCameraOutputs creates the ImageReader, so it must be assigned before the
     * camera is opened; a listener assigned later is not attached to the current reader.
     */
    public ImageReader.OnImageAvailableListener imageListener = null;

    public CaptureEvents captureEvents = null;
    public ErrorListener errorListener = null;
    public OpenListener openListener = null;
    /**
     * setupCameraOutputs calls setZoomLevel on this without a null check, so it must be set before
     * openCamera; a null value ends in that method's NullPointerException handler.
     */
    public CameraViewListener zoomBar = null;
    public PreviewListener previewListener = null;

    /**
     * Last crop rectangle applied to the preview; focus, cancel and still requests reuse it, and a
     * new preview session restores it.
     */
    private Rect cropRegion = null;
    /**
     * Requested zoom step, kept even when zoom cannot be applied yet, so createPreviewSession can
     * compute the crop once a session exists.
     */
    private int zoomIndex = 0;
    private float maxZoom = 0f;
    /**
     * Number of zoom steps, maxZoom times ten; a maxZoom of 4.0 gives 40 steps, and zero when the
     * camera reports no digital zoom.
     */
    private float zoomScale = 0f;

    /**
     * Counts throttled re-checks while the focus is still scanning; three of them force a capture.
     */
    private long focusAttempts = 0;
    /**
     * elapsedRealtime of the last re-check, used to throttle the focusing branch of
     * captureCallback.
     */
    private long lastFocusTime = 0;

    /**
     * Switches size selection between the largest size with the right ratio and a size near a
     * 480x640 target, allows the flash feature check in the constructor, and decides whether
     * takePicture halts the preview first.
     */
    private boolean highQuality = false;
    private boolean hasAutoFocus;
    public boolean hasFlash;
    public boolean backCamera = false;
    private boolean hasZoom;
    /**
     * Set when a result reports the flash fired in STATE_AE_AF_PRECAPTURE; both flash-related
     * states wait on it.
     */
    private boolean afTriggered = false; // for flash
    public boolean flashOn = false;
    /**
     * True only after onConfigured has started the repeating request; focus, zoom and capture
     * methods all require it, and openCamera ignores calls while it is set.
     */
    public boolean previewing = false;
    /**
     * When set, openCamera replaces the background thread before opening and adjustPreviewLayout
     * leaves the view's layout as it is.
     */
    public boolean needsRestart = false;
    /**
     * True from onOpened until onClosed, which can come later than closeCamera; surfaceChanged
     * checks it on tablets.
     */
    private boolean cameraOpened = false;

    private boolean surfaceReady = false;
    /**
     * Nothing here resets this, so the view layout is computed once per helper instance.
     */
    private boolean layoutApplied = false;
    private boolean opening = false;
    public boolean capturing = false;
    /**
     * Set when the focusing branch had to run precapture; it makes STATE_AE_PRECAPTURE_RUNNING
     * take the picture at the next result whatever the exposure state.
     */
    private boolean precapture = false;
    /**
     * True when adjustPreviewLayout should treat the preview as landscape; computed from the
     * display size and rotation in setupCameraOutputs.
     */
    private boolean swapDimensions = false;
    /**
     * Set by forceFocus to skip the focus throttle and capture at the next non-passive scan
     * result.
     */
    public boolean retryCapture = false;

    /**
     * Holds the pending delayed takePicture; closeCamera, cancelAutoFocus and takePicture remove
     * its messages so a stale capture cannot fire.
     */
    private Handler delayHandler;

    /**
     * Degrees from SENSOR_ORIENTATION of the chosen camera, combined with display rotation in
     * getOrientation.
     */
    private int sensorOrientation;

    /**
     * CameraDevice.StateCallback is called when CameraDevice changes its state.
     */
    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        // Stores the device and requests the preview session before notifying openListener, so the
        // listener runs while the session is still being configured; opening stays true here.
        @Override
        public final void onOpened(CameraDevice cd) {
            cameraOpened = true;
            cameraDevice = cd;
            createPreviewSession();
            if (openListener != null)
                openListener.onOpened();
        }

        // Closing the device here leaves cameraOpened true until onClosed arrives.
        @Override
        public final void onDisconnected(CameraDevice cd) {
            cd.close();
            cameraDevice = null;
        }

        @Override
        public final void onError(CameraDevice cd, int error) {
            cd.close();
            cameraDevice = null;
            "CameraDevice.StateCallback onError : ".concat(String.valueOf(error));
        }

        // The only place cameraOpened is cleared, so tablets skip reopening until the old device
        // has fully closed.
        @Override
        public final void onClosed(CameraDevice camera) {
            cameraOpened = false;
        }
    };

    /**
     * Conversion from screen rotation to JPEG orientation.
     */
    private static final SparseIntArray ROTATION_TO_DEGREES = new SparseIntArray();
    static {
        // Base angle per display rotation; getOrientation adds the sensor orientation and 270 to
        // this value.
        ROTATION_TO_DEGREES.append(Surface.ROTATION_0, 90);
        ROTATION_TO_DEGREES.append(Surface.ROTATION_90, 0);
        ROTATION_TO_DEGREES.append(Surface.ROTATION_180, 270);
        ROTATION_TO_DEGREES.append(Surface.ROTATION_270, 180);
    }

    /**
     * Holds one of the STATE_ constants below; captureCallback switches on it for every preview
     * and one-shot result, and it is public so outside code can also set it.
     */
    public int state = STATE_IDLE;
    private static final int STATE_IDLE = 0;
    private static final int STATE_AF_FOCUSING = 1;
    private static final int STATE_AF_FOCUS_LOCK = 2;
    private static final int STATE_AE_PRECAPTURE = 3;
    private static final int STATE_AE_AF_PRECAPTURE = 4;
    private static final int STATE_AE_PRECAPTURE_RUNNING = 5;
    private static final int STATE_PHOTO_TAKEN = 6;

    /**
     * One of the FitMode values; the default 0 matches none of them, so adjustPreviewLayout then
     * takes the not-horizontal branch.
     */
    private int aspectMode = 0;

    private int jpegQuality = 100;

    /**
     * The {@link Size} of camera preview.
     */
    public Size previewSize;

    /**
     * Id of the camera chosen by setupCameraOutputs; openCamera and computeZoomCropRegion use it,
     * and it keeps its earlier value if no camera matches.
     */
    private String cameraId;

    /**
     * Uses standard quality and starts with the back camera.
     */
    public CameraHelper(Context context, SurfaceView sv, int aspect) {
        this(context, sv, aspect, false, true);
    }
    /**
     * The context is cast to Activity, so it must be one. Registering as the holder's callback is
     * what later opens the camera. hasFlash here is only a first guess from the package feature,
     * gated by quality; setupCameraOutputs replaces it with the chosen camera's flash info.
     */
    public CameraHelper(Context context, SurfaceView sv, int aspect, boolean quality, boolean startWithBack) {
        this.context = context;
        surfaceView = sv;
        aspectMode = aspect;
        jpegQuality = 100;
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        Activity activity = (Activity)context;
        hasAutoFocus = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        hasFlash = quality && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        highQuality = quality;
        backCamera = startWithBack;
    }

    /**
     * Resizes and centres the SurfaceView so the preview keeps its aspect ratio inside the parent.
     * Example, MODE_FIT, not swapped, display 1080x1920, preview 1920x1080: previewRatio is 1.78,
     * shouldAdjustHorizontal is true, so width becomes 1080 and height 1080 times 1.78, about
     * 1920. In the non-swapped branch the ratio is applied inverted because the landscape preview
     * size is shown upright. It does nothing for MODE_NONE, with needsRestart set, or once
     * layoutApplied is true.
     */
    private void adjustPreviewLayout(int displayWidth, int displayHeight) {
        if (aspectMode != FitMode.MODE_NONE && !needsRestart) {
            if (layoutApplied)
                return;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
            int pw = previewSize.getWidth(), ph = previewSize.getHeight();
            boolean isPreviewLandscape = swapDimensions;
            float screenRatio = displayWidth / (float)displayHeight;
            float previewRatio = pw / (float)ph;
            boolean shouldAdjustHorizontal = false;
            if (aspectMode == FitMode.MODE_FIT) {
                if (isPreviewLandscape) {
                    shouldAdjustHorizontal = screenRatio > previewRatio;
                }
                else {
                    shouldAdjustHorizontal = true;
                }
            }
            else if (aspectMode == FitMode.MODE_FILL) {
                if (isPreviewLandscape) {
                    shouldAdjustHorizontal = screenRatio < previewRatio;
                }
                else {
                    shouldAdjustHorizontal = screenRatio < 1.0f / previewRatio;
                }
            }
            if (isPreviewLandscape) {
                if (shouldAdjustHorizontal) {
                    params.width = displayWidth;
                    params.height = (int)(displayWidth * (ph / (float)pw));
                }
                else {
                    params.height = displayHeight;
                    params.width = (int)(displayHeight * previewRatio);
                }
            }
            else {
                if (shouldAdjustHorizontal) {
                    params.width = displayWidth;
                    params.height = (int)(displayWidth * previewRatio);
                }
                else {
                    params.height = displayHeight;
                    params.width = (int)(displayHeight * (ph / (float)pw));
                }
            }
            // Margins centre the view in its parent and are negative when the view is larger than
            // the parent; integer division drops a half pixel.
            int leftMargin = (((ViewGroup)surfaceView.getParent()).getWidth() - params.width) / 2;
            int topMargin = (((ViewGroup)surfaceView.getParent()).getHeight() - params.height) / 2;
            params.leftMargin = leftMargin;
            // In fill mode only the horizontal margin changes, so the view keeps its top edge.
            if (aspectMode != FitMode.MODE_FILL) {
                params.topMargin = topMargin;
            }
            surfaceView.setLayoutParams(params);
            layoutApplied = true;
        }
    }

    /**
     * Picks the size whose width/height ratio is closest to the ideal long side over short side.
     * Ties go to the width nearest the ideal long side, or in high quality to the larger area.
     * Outside high quality, any candidate over twice the ideal width or height is rejected, even
     * the first, so the result can be null; an empty list also returns null. Example, ideal
     * 480x640: 640x480 matches the 1.33 ratio and fits under 960x1280, while 1280x960 ties on
     * ratio but loses on width distance.
     */
    private Size chooseAspectSize(List<Size> choices, int idealWidth, int idealHeight) {
        float idealRatio = Math.max(idealWidth, idealHeight) / (float)Math.min(idealWidth, idealHeight);
        Size result = null;
        float bestRatio = 0f;
        for (Size size : choices) {
            float ratio = size.getWidth() / (float)size.getHeight();
            boolean isLargerRatio = result == null;
            if (!isLargerRatio) {
                float ratioDiffCandidate = Math.abs(ratio - idealRatio);
                float ratioDiffCurrent = Math.abs(bestRatio - idealRatio);
                isLargerRatio = ratioDiffCandidate < ratioDiffCurrent;
                if (ratioDiffCandidate == ratioDiffCurrent) {
                    if (!highQuality) {
                        isLargerRatio = Math.abs(size.getWidth() - Math.max(idealWidth, idealHeight)) < Math.abs(result.getWidth() - Math.max(idealWidth, idealHeight));
                    }
                    else {
                        isLargerRatio = size.getWidth() * size.getHeight() > result.getWidth() * result.getHeight();
                    }
                }
            }
            if (!highQuality && isLargerRatio) {
                if (size.getWidth() <= idealWidth * 2 && size.getHeight() <= idealHeight * 2) {
                    // Keep largerRatio
                }
                else {
                    isLargerRatio = false;
                }
            }
            if (isLargerRatio) {
                result = size;
                bestRatio = ratio;
            }
        }
        return result;
    }

    /**
     * Keeps sizes within the max bounds whose height equals width times the aspect ratio, using
     * integer division: for a 4000x3000 aspect, 1440x1080 passes since 1440*3000/4000 is 1080. It
     * returns the smallest by area that reaches the target, else the largest below it, else the
     * first choice unfiltered.
     */
    private static Size chooseOptimalSize(Size[] choices, int targetWidth, int targetHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight && option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= targetWidth && option.getHeight() >= targetHeight) {
                    bigEnough.add(option);
                }
                else {
                    notBigEnough.add(option);
                }
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeComparator());
        }
        else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new SizeComparator());
        }
        else {
            return choices[0];
        }
    }

    private static void setAeModeAuto(CaptureRequest.Builder builder) {
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
    }
    /**
     * Public entry point for the same AE-on setting used inside the class.
     */
    public static void applyAeModeAuto(CaptureRequest.Builder builder) {
        setAeModeAuto(builder);
    }

    /**
     * Maps a zoom step to a sensor crop rectangle. Step 0 returns the full active array; step 1,
     * steps above zoomScale and any exception return null. Example, array 4000x3000 and zoomScale
     * 40, step 10: cropWidth 100, (4000-100)/40 truncates to 97, times 10/2 gives 485, rounded
     * down to a multiple of four gives 484; y gives 364, so the rect is 484,364 to 3516,2636.
     * Integer division of the step makes 10 and 11 give the same crop.
     */
    private Rect computeZoomCropRegion(int zoomValue) {
        Rect zoomRect = null;
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (sensorSize == null || zoomValue > zoomScale || zoomValue <= 1) {
                if (zoomValue == 0)
                    zoomRect = new Rect(0, 0, sensorSize.width(), sensorSize.height());
            }
            else {
                int cropWidth = (int)(sensorSize.width() / zoomScale);
                int cropHeight = (int)(sensorSize.height() / zoomScale);
                int xp = (int)((sensorSize.width() - cropWidth) / zoomScale) * (zoomValue / 2);
                int yp = (int)((sensorSize.height() - cropHeight) / zoomScale) * (zoomValue / 2);
                xp = xp - (xp & 0x3);
                yp = yp - (yp & 0x3);
                zoomRect = new Rect(xp, yp, sensorSize.width() - xp, sensorSize.height() - yp);
            }
        }
        catch (Exception ex) {
            ex.getLocalizedMessage();
        }
        return zoomRect;
    }

    /**
     * Sets up member variables related to camera.
     *
     * @param width  The width of available size for camera preview
     * @param height The height of available size for camera preview
     */
    private void setupCameraOutputs(int width, int height) {
        // Configures the first camera with the wanted facing and a stream map, then returns; a
        // camera that reports no facing is accepted either way. If none matches, cameraId and the
        // sizes keep their earlier values.
        if (AppEnvironment.isActivityFinishing(context))
            return;

        Activity activity = (Activity)context;
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return;
        }

        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (backCamera && facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                if (!backCamera && facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    continue;
                }

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                // High quality passes 3x4, which acts as a pure 4:3 target, and chooseAspectSize
                // applies no size cap then; otherwise the target is 480x640, capped at 960x1280.
                int minPictureWidth = highQuality ? 3 : 480;
                int minPictureHeight = highQuality ? 4 : 640;
                Size pictureSize = chooseAspectSize(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), minPictureWidth, minPictureHeight);
                String.format("Picture Size: %d %d", pictureSize.getWidth(), pictureSize.getHeight());

                // Detaching the listener before closing stops the old reader from delivering
                // images once it is replaced.
                if (imageReader != null) {
                    imageReader.setOnImageAvailableListener(null, null);
                    imageReader.close();
                }
                // Up to three JPEG images can be held at once. A null handler delivers
                // imageListener callbacks on the looper of the thread running this method, not on
                // the background thread.
                imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 3);
                imageReader.setOnImageAvailableListener(imageListener, null);
                if (previewListener != null)
                    previewListener.onPictureSizeChosen(pictureSize);

                Point displaySize = ScreenUtil.getDisplaySize(context);
                int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                switch (displayRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        // For a portrait display at ROTATION_0 (x < y) this gives false; at
                        // ROTATION_90 with x > y it also gives false, and the flip below turns it
                        // true.
                        swapDimensions = displaySize.x > displaySize.y;
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        swapDimensions = displaySize.y > displaySize.x;
                        break;
                    default:
                        "Display rotation is invalid: ".concat(String.valueOf(displayRotation));
                }

                if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) {
                    swapDimensions = !swapDimensions;
                }
                int maxPreviewWidth = displaySize.x;
                int maxPreviewHeight = displaySize.y;

                // This local hides the field, so a null choice keeps the previous preview size.
                // High quality matches the picture's aspect within the display bounds; otherwise
                // the ratio closest to the picture size wins, capped at twice its dimensions.
                Size previewSize;
                if (highQuality) {
                    previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), width, height, maxPreviewWidth, maxPreviewHeight, pictureSize);
                }
                else {
                    previewSize = chooseAspectSize(Arrays.asList(map.getOutputSizes(SurfaceTexture.class)), pictureSize.getWidth(), pictureSize.getHeight());
                }
                if (previewSize != null) {
                    this.previewSize = previewSize;
                    // Fixes the surface buffer to the preview size; adjustPreviewLayout then sizes
                    // the view to show it undistorted.
                    surfaceHolder.setFixedSize(previewSize.getWidth(), this.previewSize.getHeight());
                    String.format("previewSize: %d %d", this.previewSize.getWidth(), this.previewSize.getHeight());
                }

                Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // Replaces the constructor's guess, whatever the quality flag, with what this
                // camera reports; a missing key counts as no flash.
                hasFlash = available == null ? false : available;

                Float maxZoomfloat = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                if (maxZoomfloat == null) {
                    maxZoom = 0f;
                    hasZoom = false;
                }
                else {
                    maxZoom = maxZoomfloat;
                    hasZoom = true;
                }
                // For maxZoom 4.0 the bar gets 40 steps; with no zoom key it gets 0.
                zoomScale = maxZoom * 10f;
                zoomBar.setZoomLevel((int)zoomScale);
                this.cameraId = cameraId;

                if (previewListener != null) {
                    previewListener.onCapabilitiesChanged(hasFlash, hasZoom);
                }
                 // We're finally done
                 return;
            }
        }
        catch (NullPointerException npe) {
            // Currently an NPE is thrown when the Camera2API is used but not supported on the
            // device this code runs.
            if (errorListener != null)
                errorListener.onError("Camera2 API Not Supported");
        }
        catch (Exception ex) {
            // Other failures are only printed, and openCamera still goes on to open whatever
            // cameraId holds.
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized with the focus methods, so no one-shot request is built mid-teardown. The order
     * is: drop the pending delayed capture, stop the session, close the device, then the reader,
     * reset capture state, and stop the thread. Because the lock is held, stopBackgroundThread
     * quits the thread without joining it. Zoom resets so the next open starts unzoomed.
     */
    public final synchronized void closeCamera() {
        try {
            opening = false;
            if (delayHandler != null) {
                delayHandler.removeCallbacksAndMessages(null);
                delayHandler = null;
            }
            // The session is stopped and closed only while previewing is true.
            if (captureSession != null && previewing) {
                try {
                    captureSession.abortCaptures();
                    captureSession.stopRepeating();
                }
                catch (Exception ex) {
                    ex.getLocalizedMessage();
                }
                captureSession.close();
                captureSession = null;
                previewing = false;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (null != imageReader) {
                imageReader.setOnImageAvailableListener(null, null);
                imageReader.close();
                imageReader = null;
            }
            afTriggered = false;
            capturing = false;
            precapture = false;
            retryCapture = false;
            focusAttempts = 0;
            lastFocusTime = 0;
            state = STATE_IDLE;
            stopBackgroundThread();

            zoomIndex = 0;
            cropRegion = null;
        }
        catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * @param width  The width of available size for camera preview
     * @param height The height of available size for camera preview
     */
    public final void openCamera(int width, int height) {
        // surfaceChanged can fire repeatedly. opening stays true from here until closeCamera or a
        // failed open, so a second open is ignored.
        if (!surfaceReady || opening || previewing)
            return;
        // Replaces the thread that closeCamera stopped, so session callbacks have a live handler.
        if (needsRestart) {
            stopBackgroundThread();
            startBackgroundThread();
        }

        // Without camera permission the error is reported and nothing is set up.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
           // Do nothing
        }
        else {
            if (errorListener != null)
                errorListener.onError("Camera Permission not Granted");
            return;
        }

        if (AppEnvironment.isActivityFinishing(context))
            return;

        // Must come before adjustPreviewLayout, which reads previewSize set here.
        setupCameraOutputs(width, height);
        adjustPreviewLayout(width, height);
        CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cm == null) {
            return;
        }

        try {
            opening = true;
            // A null handler delivers the device callbacks on this thread's looper. A null
            // cameraId, left when no camera matched, ends in the generic catch below, which clears
            // opening.
            cm.openCamera(cameraId, deviceStateCallback, null);
        }
        catch (CameraAccessException cae) {
            opening = false;
            cae.printStackTrace();
            if (errorListener != null)
                errorListener.onError("Cannot Start Camera");
        }
        catch (Exception ex) {
            opening = false;
            ex.printStackTrace();
            if (errorListener != null)
                errorListener.onError("Cannot Start Camera");
        }
    }

    /**
     * Stops preview frames but keeps the session open; previewing stays true, so openCamera keeps
     * ignoring calls.
     */
    public final synchronized void pausePreview() {
        if (captureSession != null && previewing) {
            try {
                captureSession.stopRepeating();
            }
            catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }
    }

    /**
     * Creates a new {@link CameraCaptureSession} for camera preview.
     */
    public final void createPreviewSession() {
        // Needs the ImageReader from setupCameraOutputs, because the session is created with both
        // the reader surface and the preview surface; the preview request targets only the preview
        // surface, and still captures target the reader in this same session.
        try {
            if (null == cameraDevice || null == imageReader) {
                return;
            }

            // Cleared until onConfigured starts the repeating request, so focus and capture calls
            // wait.
            previewing = false;
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.addTarget(surfaceHolder.getSurface());
            cameraDevice.createCaptureSession(Arrays.asList(imageReader.getSurface(), surfaceHolder.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public final void onConfigured(CameraCaptureSession cs) {
                    // The device may have closed while the session was being configured.
                    if (null == cameraDevice) {
                        return;
                    }

                    // When the session is ready, we start displaying the preview.
                    captureSession = cs;
                    try {
                        // Auto focus should be continuous for camera preview.
                        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        applyAeModeAuto(previewBuilder);

                        // Restore crop region
                        if (cropRegion != null) {
                            // A crop applied earlier by setZoom is reused; otherwise a zoom step
                            // stored before the session existed is turned into a crop now.
                            previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                        }
                        else if (zoomIndex != 0) {
                            cropRegion = computeZoomCropRegion(zoomIndex);
                            previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                        }

                        // Finally, we start displaying the camera preview.
                        previewRequest = previewBuilder.build();
                        // Attaching captureCallback to the repeating request lets every preview
                        // frame advance the focus state machine.
                        captureSession.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler);
                        previewing = true;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public final void onConfigureFailed(CameraCaptureSession cs) {
                    // previewing stays false after a failed configuration.
                    if (errorListener != null)
                        errorListener.onError("Cannot Configure Camera");
                }
            }, backgroundHandler);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the camera cannot zoom now, the step is clamped and stored for createPreviewSession.
     * The upper bound is zoomScale minus maxZoom: with maxZoom 4.0 steps run 0 to 35, and larger
     * values store 35. When ready, an in-range step is applied by restarting the repeating request
     * with the new crop, and cropRegion changes only if that succeeds. Step 1 yields no crop, so
     * the preview keeps its current zoom.
     */
    public final void setZoom(int zoom) {
        if (!hasZoom || !previewing || cameraDevice == null || previewBuilder == null || captureSession == null) {
            if (zoom < 0)
                zoom = 0;
            else if (zoom >= (zoomScale - maxZoom))
                zoom = (int)(zoomScale - maxZoom) - 1; // Not sure why max is as many as indicated by the camera....
            zoomIndex = zoom;
            return;
        } // Can't zoom, store level and bounce.
        if (zoom >= 0 && zoom < zoomScale - maxZoom) {
            zoomIndex = zoom;
            Rect updatedZoomRegion = computeZoomCropRegion(zoom);
            if (updatedZoomRegion != null) {
                try {
                    captureSession.stopRepeating();
                    previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, updatedZoomRegion);
                    captureSession.setRepeatingRequest(previewBuilder.build(), captureCallback, backgroundHandler);
                    cropRegion = updatedZoomRegion; // if successful
                }
                catch (Exception ex) {
                    ex.getLocalizedMessage();
                }
            }
        }
        else if (zoom < 0) {
            zoomIndex = 0;
        }
        else if (zoom >= zoomScale - maxZoom) {
            zoomIndex = (int)(zoomScale - maxZoom) - 1;
        }
    }

    /**
     * Example: ROTATION_0 maps to 90; with sensor 90 that is (90+90+270)%360 = 90, and ROTATION_90
     * maps to 0, giving 0; a 270-degree sensor at ROTATION_0 gives 270.
     */
    private int getOrientation(int rotation) {
        // JPEG orientation from the display rotation and the sensor orientation
        int jpegRotation = (ROTATION_TO_DEGREES.get(rotation) + sensorOrientation + 270) % 360;
        return  jpegRotation;
    }

    /**
     * Sends no trigger; it only moves an idle or finished state to focusing, and the next preview
     * results then drive the focusing branch of captureCallback. Ignored while a capture is
     * running.
     */
    public final void requestFocus() {
        if (capturing)
            return;
        switch (state) {
        case STATE_IDLE:
        case STATE_PHOTO_TAKEN:
            state = STATE_AF_FOCUSING;
            break;
        }
    }

    /**
     * Makes a focus in progress end without waiting for a lock: the picture is taken at the next
     * result that is not a passive scan. The owner clears retryCapture when the image arrives.
     */
    public final void forceFocus() {
        if (state == STATE_AF_FOCUSING) {
            retryCapture = true;
        }
    }

    /**
     * Lock the focus as the first step for a still image capture.
     */
    public final synchronized void triggerAutoFocus() {
        // Synchronized because captureCallback calls it again from the background thread on focus
        // retries. Without the autofocus feature the picture is taken at once. Otherwise state is
        // set before the one-shot START request is sent, so its result is read by the focusing
        // branch.
        if (cameraDevice == null || previewBuilder == null || captureSession == null || !previewing) {
            // Not ready
            return;
        }
        if (!hasAutoFocus) {
            // Not needed
            state = STATE_PHOTO_TAKEN;
            takePicture();
        }
        else {
            try {
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
                state = STATE_AF_FOCUSING;
                if (cropRegion != null) {
                    previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                }
                CaptureRequest focusRequest = previewBuilder.build();
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                captureSession.capture(focusRequest, captureCallback, backgroundHandler);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Run the precapture sequence for capturing a still image. This method should be called when
     * we get a response in {@link #captureCallback} from {@link #triggerAutoFocus()}.
     */
    private void runPrecapture() {
        // Same one-shot pattern as triggerAutoFocus with the AE precapture trigger; state moves to
        // STATE_AE_PRECAPTURE before the request is sent.
        if (cameraDevice == null || previewBuilder == null || captureSession == null || !previewing)
            return;
        try {
            // This is how to tell the camera to trigger.
            setAeModeAuto(previewBuilder);
            previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Tell #captureCallback to wait for the precapture sequence to be set.
            state = STATE_AE_PRECAPTURE;
            CaptureRequest precaptureRequest = previewBuilder.build();
            previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            captureSession.capture(precaptureRequest, captureCallback, backgroundHandler);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    public final synchronized void cancelAutoFocus() {
        // Clears capture flags and any pending delayed capture, then sends a one-shot AF cancel so
        // the continuous preview focus resumes. Does nothing unless the preview is running.
        if (cameraDevice == null || previewBuilder == null || captureSession == null || !previewing)
            return;
        capturing = false;
        afTriggered = false;
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        if (!hasAutoFocus) {
            state = STATE_IDLE;
        } else {
            try {
                if (cropRegion != null) {
                    previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
                }
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                setAeModeAuto(previewBuilder);
                // After this, the camera will go back to the normal state of preview.
                CaptureRequest cancelRequest = previewBuilder.build();
                previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                captureSession.capture(cancelRequest, captureCallback, backgroundHandler);
                state = STATE_IDLE;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call creates a new thread and handler; openCamera stops the old one first when
     * needsRestart is set.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread(threadName);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        try {
            if (backgroundThread != null) {
                // quitSafely lets queued messages run, and join, skipped while this object's lock
                // is held, blocks the caller until the thread ends. If the join is interrupted,
                // the fields keep the old thread.
                backgroundThread.quitSafely();
                if (!Thread.holdsLock(this))
                    backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            }
        }
        catch (InterruptedException e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * Capture a still picture. This method should be called when we get a response in
     * {@link #captureCallback} from {@link #triggerAutoFocus()}.
     */
    private void takePicture() {
        // The capturing flag blocks a second capture when several results, partial ones included,
        // reach a capture branch. The still request targets only the ImageReader, keeps continuous
        // AF, and adds torch-mode flash only when the camera has a flash and flashOn is set. The
        // local callback clears capturing on completion or failure.
        try {
            Activity activity = (Activity)this.context;
            if (activity == null || AppEnvironment.isActivityFinishing(this.context) || cameraDevice == null || capturing || !previewing)
                return;
            capturing = true;
            if (captureEvents != null)
                captureEvents.onCaptureStart();
            if (delayHandler != null)
                delayHandler.removeCallbacksAndMessages(null);
            // This is the CaptureRequest.Builder that we use to take a picture.
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(imageReader.getSurface());

            // Use the same AF and AE modes as the preview.
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            if (hasFlash && flashOn) {
                captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            }
            else {
                setAeModeAuto(captureBuilder);
            }
            if (cropRegion != null) {
                captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            }

            // Orientation
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getOrientation(rotation));
            CameraCaptureSession.CaptureCallback CaptureCallback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    capturing = false;
                }

                @Override
                public final void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    capturing = false;
                    failure.getReason();
                }
            };

            // Outside high quality, preview frames and in-flight focus or precapture requests are
            // dropped before the still request, so the preview stays frozen until a repeating
            // request is set again.
            if (!highQuality) {
                captureSession.stopRepeating();
                captureSession.abortCaptures();
            }
            captureSession.capture(captureBuilder.build(), CaptureCallback, backgroundHandler);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        private void processResult(CaptureResult result) {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            Integer flashState = result.get(CaptureResult.FLASH_STATE);
            // Normal path: focusing either takes the picture at once, runs precapture, or retries;
            // precapture then goes to precapture-running and on to the picture. The flash states
            // instead wait for the flash to fire and focus to become active before capturing.
            switch (state) {
                case STATE_AF_FOCUSING: {
                    if (afState == null) {
                        // A null AF state means the result carries no focus info, so the picture
                        // is taken without waiting.
                        state = STATE_PHOTO_TAKEN;
                        takePicture();
                    }
                    else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState
                            || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState
                            || afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        // CONTROL_AE_STATE can be null on some devices
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            state = STATE_PHOTO_TAKEN;
                            takePicture();
                        }
                        else {
                            // runPrecapture sets STATE_AE_PRECAPTURE, and precapture then lets the
                            // running state capture at its first result.
                            runPrecapture();
                            precapture = true;
                        }
                    }
                    else {
                        // Still scanning. Re-checks are throttled to 700 ms during a passive scan
                        // and 400 ms otherwise, unless retryCapture is set. lastFocusTime starts at
                        // 0, so the first check always passes.
                        long now = SystemClock.elapsedRealtime();
                        long diff = now - lastFocusTime;
                        long throttle = afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN ? 700 : 400; // milliseconds
                        if (diff < throttle && !retryCapture) {
                            break;
                        }
                        lastFocusTime = SystemClock.elapsedRealtime();
                        // The first check only counts; later checks resend the AF trigger.
                        if (focusAttempts > 0) {
                            triggerAutoFocus();
                        }
                        ++focusAttempts;
                        // Example at the 400 ms throttle: t=0 counts to 1, t=400 triggers and
                        // counts to 2, t=800 triggers and counts to 3, which schedules the
                        // capture. state changes at once so later results skip this branch.
                        if ((retryCapture && afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN) || focusAttempts >= 3) {
                            // Capture anyway
                            state = STATE_PHOTO_TAKEN;
                            focusAttempts = 0;
                            // Bound to the looper of the thread running this callback, the
                            // background thread, so the delayed capture runs there.
                            delayHandler = new Handler();
                            delayHandler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    takePicture();
                                }
                            }, 500);
                        }
                    }
                    break;
                }
                case STATE_AE_PRECAPTURE: {
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                            || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                            || aeState == CaptureResult.CONTROL_AE_STATE_LOCKED) {
                        // Any of these states, or a missing one, means the precapture request has
                        // taken effect.
                        state = STATE_AE_PRECAPTURE_RUNNING;
                    }
                    break;
                }
                case STATE_AE_PRECAPTURE_RUNNING: {
                    // Captures once AE leaves PRECAPTURE, or at once when the precapture flag came
                    // from the focusing branch.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE || precapture) {
                        precapture = false;
                        state = STATE_PHOTO_TAKEN;
                        takePicture();
                    }
                    break;
                }
                case STATE_AE_AF_PRECAPTURE: {
                    if (flashState != null) {
                        if (flashState == CaptureResult.FLASH_STATE_FIRED) {
                            afTriggered = true;
                        }
                    }
                    // Locks only after the flash fired and focus is actively scanning or locked.
                    if (afTriggered && afState != null)
                        if (afState != CaptureResult.CONTROL_AF_STATE_INACTIVE && afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED)
                            state = STATE_AF_FOCUS_LOCK;
                    break;
                }
                case STATE_AF_FOCUS_LOCK: {
                    if (afTriggered) {
                        // Captures when exposure is settled, still precapturing, or calls for
                        // flash.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                                || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                                || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                            state = STATE_PHOTO_TAKEN;
                            takePicture();
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public final void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            // Partial results also advance the state, so a capture can start before the full
            // result; takePicture's capturing guard stops a second one.
            processResult(partialResult);
        }

        @Override
        public final void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            processResult(result);
        }
    };

    /**
     * True if any camera faces front; a CameraManager error returns false.
     */
    public final boolean hasFrontCamera() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            for (String cameraIds : manager.getCameraIdList()) {
                CameraCharacteristics cc = manager.getCameraCharacteristics(cameraIds);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    return true;
                }
            }
        }
        catch (Exception ex) {}
        return false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        boolean shouldIgnoreLayoutRequest = false;
        if (AppEnvironment.isTabletDevice() && cameraOpened) {
            shouldIgnoreLayoutRequest = true;
            if (errorListener != null) {
                errorListener.onError("Previous camera state is still closing.");
            }
        }
        if (!shouldIgnoreLayoutRequest) {
            openCamera(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The thread starts here so session callbacks have a handler before surfaceChanged opens
        // the camera.
        surfaceReady = true;
        startBackgroundThread();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing surfaceReady first stops any later openCamera until the surface is created
        // again.
        surfaceReady = false;
        closeCamera();
    }

    /**
     * Compares two {@code Size}s based on their areas.
     */
    public static final class SizeComparator implements Comparator<Size> {
        @Override
        public final int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long)lhs.getWidth() * lhs.getHeight() - (long)rhs.getWidth() * rhs.getHeight());
        }
    }

    public interface ErrorListener {
        /**
         * Receives fixed English messages for permission, open, configure and unsupported-API
         * failures, and for the tablet close check.
         */
        public void onError(String message);
    }

    public interface CaptureEvents {
        /**
         * takePicture calls onCaptureStart before it builds the still request.
         */
        public void onCaptureStart();
        public void onCaptureProcessing();
        public void onCaptureError();
    }

    public interface OpenListener {
        /**
         * Called after the preview session has been requested, not after it is running.
         */
        public void onOpened();
    }

    public interface PreviewListener {
        /**
         * setupCameraOutputs calls onPictureSizeChosen first, then onCapabilitiesChanged once
         * flash and zoom are known.
         */
        public void onPictureSizeChosen(Size size);
        public void onCapabilitiesChanged(boolean hasFlash, boolean hasZoom);
    }

    public static final class FitMode {
        private static final int[] MODES = {FitMode.MODE_NONE, FitMode.MODE_FILL, FitMode.MODE_FIT};

        /**
         * Values start at 1, so aspectMode 0 matches no mode.
         */
        public final static int MODE_NONE = 1;
        public final static int MODE_FILL = 2;
        public final static int MODE_FIT = 3;
    }
}

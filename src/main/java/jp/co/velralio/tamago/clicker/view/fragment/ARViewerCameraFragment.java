/*
 * Shows a live camera preview with an AR image and an optional date stamp laid over it. When the
 * user snaps, it merges the photo with the AR image and the date into a temporary JPEG, then
 * switches to a preview fragment. onCreateView builds the views and creates the CameraHelper,
 * registering the fragment for every helper callback, and it posts layoutPreview to run after the
 * first layout pass. A snap starts focus and exposure (with the torch when flash is on), and the
 * frame then arrives in onImageAvailable, which starts CreateMergedImageTask. That task decodes,
 * rotates, mirrors, crops and draws the overlays through decodeImage. Two flags are shared by the
 * UI callbacks, the orientation listener and the background task: capturePending freezes
 * orientation and keeps the buttons off, and clearing merging cancels a merge in progress.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.velralio.tamago.clicker.controller.camera.CameraHelper;
import jp.co.velralio.tamago.clicker.controller.support.PermissionUtil;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.bitmap.BitmapDecoder;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.datestamp.DateStampRenderer;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.storage.ImageSaver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.custom.CameraViewListener;

/**
 * ARViewerのカメラ画面を表示するフラグメント.
 */
public class ARViewerCameraFragment extends Fragment implements
        ImageReader.OnImageAvailableListener,
        ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener,
        CameraHelper.PreviewListener,
        CameraHelper.ErrorListener,
        CameraHelper.OpenListener,
        CameraViewListener {

    /** ログ用タグ. */
    private static final String TAG = ARViewerCameraFragment.class.getSimpleName();
    /** 権限の確認が必要か判定. */
    private boolean requiresPermission = AppEnvironment.needsRuntimePermissions();
    /** 表示している画像のURL. */
    private String imageUrl;
    /** 表示するプレビューの縦横比が等しいか判定. */
    private boolean isSquare;
    /** リアカメラを使用中か判定. */
    private boolean useBackCamera = true;
    /** フラッシュを使用中か判定. */
    private boolean flashEnabled;
    /** AR画像を表示するImageView. */
    private ImageView arImage;
    /** 日付を表示するImageView. */
    private ImageView overlayImage;
    /** プレビューに表示するViewGroup. */
    private FrameLayout previewContainer;
    /** UIボタンを含むRelativeLayout. */
    private RelativeLayout buttonsBar;
    /** 撮影用ボタン. */
    private ImageButton snapButton;
    /** カメラ切替ボタン. */
    private ImageButton switchButton;
    /** フラッシュ用ボタン. */
    private ImageButton flashButton;
    /** ギャラリー用ボタン. */
    private ImageButton galleryButton;
    /** ズームを変化されるSlideBar. */
    private SeekBar zoomSeekBar;
    /** ズーム表示用のコンテナ. */
    private LinearLayout zoomFrame;
    /** 表示操作中のメイン画面. */
    private SurfaceView surfaceView;
    /** デバイスの現在の向き. */
    private Orientation orientation;
    /** デバイスの自然な向き. */
    private int naturalRotation;
    /** 撮影が要求済か判定. */
    private boolean capturePending;
    /** AR画像とスナップショットの合成中か判定. */
    public boolean merging;
    /** デバイスの向きに応じた表示処理を定義したオブジェクト. */
    private OrientationEventListener orientationListener;
    /** プログレスダイアログを含むFrameLayout. */
    private FrameLayout progressLayout;
    /** ピンチによるズームが有効か判定. */
    private boolean pinchEnabled;
    /** カメラ権限の確認を促すダイアログ. */
    private AlertDialog permissionDialog;
    /** ピンチによるズームの処理用オブジェクト. */
    private ScaleGestureDetector scaleDetector = null;
    /** カメラを制御するオブジェクト. */
    private CameraHelper cameraController;
    /** 日付を表示するAR画像に縦方向にミラーリング処理を行うか判定. */
    private boolean flipVertical;
    /** ギャラリーを表示中か判定. */
    private boolean openingGallery;
    /** 日付を表示するか判定. */
    private boolean showOverlay = false;
    /** ボタンを操作可能か判定. */
    private boolean buttonsEnabled;

    /** ズームの度合い. */
    private float zoom = 1.0f;
    /** ズームのFrameの非表示処理に使用するHandler. */
    private Handler handler;

    /** 現在の表示している画面で使用するBitmap. */
    private Bitmap displayBitmap;
    /** 画像と2Dデータの重ね合せ処理を実行するTask. */
    private AsyncTask<byte[], Void, Boolean> mergeTask;

    /**
     * デバイスの現在の向き列挙型.
     */
    public enum Orientation {

        /** 0度. */
        ORIENTATION_0(0),
        /** 90度. */
        ORIENTATION_90(90),
        /** 180度. */
        ORIENTATION_180(180),
        /** 270度. */
        ORIENTATION_270(270);

        /** 角度. */
        public int degrees;

        /**
         * コンストラクタ.
         *
         * @param degrees 回転角
         */
        Orientation(int degrees) {
            this.degrees = degrees;
        }

        /**
         * 画面の回転状態から、デバイスの向きを求めるファクトリーメソッド.
         *
         * @param quarterTurns 画面の回転状態
         * @return デバイスの向き
         */
        public static Orientation fromQuarterTurns(int quarterTurns) {
            // Maps the Surface.ROTATION_* constants to degrees; any other value falls back to 0
            // degrees rather than failing.
            switch (quarterTurns) {
                case Surface.ROTATION_0:
                    return ORIENTATION_0;
                case Surface.ROTATION_90:
                    return ORIENTATION_90;
                case Surface.ROTATION_180:
                    return ORIENTATION_180;
                case Surface.ROTATION_270:
                    return ORIENTATION_270;
                default:
                    return ORIENTATION_0;
            }
        }

        /**
         * 角度が横向きか判定する.
         * @return true 横向きの場合
         */
        public final boolean isSideways() {
            // Only 90 and 270 count as sideways; the date stamp code uses this to swap width and
            // height before rotating the stamp.
            return degrees == 90 || degrees == 270;
        }
    }

    /**
     * カメラの準備が完了した際にボタンを有効化する.
     */
    @Override
    public final void onOpened() {
        // Buttons come back only when no capture is pending, so a camera reopen during a snap
        // cannot enable snap again; cancelMerge and onPostExecute clear capturePending so a later
        // open can enable them.
        if (!buttonsEnabled && !capturePending) {
            setButtonsEnabled(true);
        }
    }

    /**
     * ズーム変更時の処理を行う.
     *
     * @param maxLevel ズーム可能な最大レベル
     */
    @Override
    public final void setZoomLevel(int maxLevel) {
        zoomSeekBar.setMax(maxLevel);
        // The zoom field is kept as 1 + progress / max, so progress is (zoom - 1) * max: zoom 1.5
        // with max 10 gives progress 5, and zoom 1 gives 0. The same progress value is passed
        // straight to the camera.
        int progress = (int)((zoom - 1) * maxLevel);
        zoomSeekBar.setProgress(progress);
        cameraController.setZoom(progress);
    }

    /**
     * カメラサイズを保存する.
     *
     * @param pictureSize 選択されたカメラサイズ
     */
    @Override
    public final void onPictureSizeChosen(Size pictureSize) {
        // A null size is ignored and the activity's cameraSize keeps its old value; otherwise the
        // size is stored portrait-style whichever way the camera reports it, so 4032x3024 becomes
        // Point(3024, 4032).
        if (pictureSize != null) {
            String.format("onRetrieveCameraPictureSize - camera width: %d, camera height: %d",
                    pictureSize.getWidth(), pictureSize.getHeight());

            // 短辺を横、長辺を縦としてPointを生成
            ((ARViewerActivity) getActivity()).cameraSize
                    = new Point(Math.min(pictureSize.getWidth(), pictureSize.getHeight()),
                    Math.max(pictureSize.getWidth(), pictureSize.getHeight()));
        }
    }

    /**
     * カメラのエラーメッセージを表示する.
     *
     * @param msg メッセージ
     */
    @Override
    public final void onError(String msg) {
        // The msg argument is not shown; the user always sees the generic initialization-failed
        // string looked up by resource name.
        DialogUtil.showToast(getActivity(), getString(ResourceHelper.getResourceId(getActivity(),
                "zclicker_ids_err_msg_camera_initialization_failed",
                ResourceType.STRING)));
    }

    /**
     * カメラがサポートしている機能を通知する.
     *
     * @param hasFlash                フラッシュのサポート有無
     * @param hasZoom ピンチのサポート有無
     */
    @Override
    public final void onCapabilitiesChanged(boolean hasFlash, boolean hasZoom) {
        // With flash the button is made visible, clickable and fully opaque; without it the
        // visibility is left as it was, but the button is dimmed to 20% alpha and stops taking
        // clicks.
        if (hasFlash) {
            flashButton.setVisibility(View.VISIBLE);
            flashButton.setClickable(true);
            flashButton.setAlpha(1.0f);
        } else {
            flashButton.setClickable(false);
            flashButton.setAlpha(0.2f);
        }
        // Pinch input on the preview is only passed to the scale detector while this is true;
        // pressing snap also clears it until the camera reports its capabilities again.
        pinchEnabled = hasZoom;
    }

    /**
     * 権限を要求するダイアログを閉じる.
     */
    public final void dismissPermissionDialog() {
        // Does nothing when there is no dialog or it is no longer showing. The reference is
        // cleared only after a dismiss here, so if the dialog was closed some other way, onResume
        // will not build a new one.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * 画像のマージ処理の取消を行う.
     */
    public final void cancelMerge() {
        // Clearing merging first matters: a running decodeImage checks it before drawing the
        // overlay and returns null, and onPostExecute reads it to treat the task as cancelled.
        merging = false;
        if (mergeTask != null) {
            // When the cancel succeeds, AsyncTask calls onCancelled instead of onPostExecute, so
            // the flags and the progress layout are reset here rather than left to the task.
            mergeTask.cancel(true);
            mergeTask = null;
        }

        // Clearing this lets onOpened re-enable the buttons and lets orientation changes update
        // again.
        capturePending = false;
        // Hides the spinner only; the preview surface is made visible again by onResume, not here.
        progressLayout.setVisibility(View.GONE);
    }

    /**
     * 当クラスのインスタンスが生成された際に呼び出されるAndroidOSのコールバックメソッド.
     * インスタンスの初期化処理とオブジェクトの生成処理を行う.
     *
     * @param savedInstanceState このインスタンスを保存した場合のデータ
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity();
        DebugAction debugAction = DebugAction.LINK_HANDLER_ARVIEWER_CAMERA;
        DebugLogger.logStart();

        Bundle extra;
        String key;
        // On recreation, the saved flash state, camera facing and zoom are restored, and the URL
        // is read from the saved bundle under key_url. On first creation, the URL comes from the
        // activity intent extras under ar_url.
        if (savedInstanceState != null) {
            flashEnabled = savedInstanceState.getBoolean("key_flash_enabled", false);
            useBackCamera = savedInstanceState.getBoolean("key_backcamera", false);
            zoom = savedInstanceState.getFloat("key_camera_zoom", 1.0f);
            extra = savedInstanceState;
            key = "key_url";
        } else {
            extra = getActivity().getIntent().getExtras();
            key = "ar_url";
        }
        // Falls back to "none" when the key is absent; the URL later drives the date-stamp text
        // and is written back in onSaveInstanceState.
        imageUrl = extra.getString(key, "none");
    }

    /**
     * フラグメントのViewを生成する際に呼び出されるAndroidOSのコールバックメソッド.
     * 画面の構成を初期化する.
     *
     * @param inflater 表示UI(View)をアプリに組み込む為に利用するインスタンス
     * @param container フラグメントのView階層を挿入する場合に利用する親Viewのインスタンス
     * @param savedInstanceState このインスタンスを保存した場合のデータ
     * @return このクラスに紐づくView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every layout and view in this fragment is looked up by resource name at runtime through
        // ResourceHelper, so renaming a resource breaks the lookup without a compile error.
        View view = inflater.inflate(ResourceHelper.getResourceId(getActivity(),
                "zclicker_fragment_arviewer_camera", ResourceType.LAYOUT), container, false);

        // プレビューとして表示するSurfaceView
        surfaceView = (SurfaceView) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_surfaceView", ResourceType.VIEW));
        // Touches on the preview are routed to onTouch, which feeds the pinch detector.
        surfaceView.setOnTouchListener(this);

        // AR画像を配置するImageView
        arImage = (ImageView) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_ar_img", ResourceType.VIEW));

        // 日付を表示するImageView
        overlayImage = (ImageView) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_date_img", ResourceType.VIEW));

        previewContainer = (FrameLayout) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arcamera_container2", ResourceType.VIEW));

        buttonsBar = (RelativeLayout) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arcamera_buttonsbar", ResourceType.VIEW));
        // The button bar stays hidden until layoutPreview has measured and sized the preview box.
        buttonsBar.setVisibility(View.INVISIBLE);

        progressLayout = (FrameLayout) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arcamera_progress_layout", ResourceType.VIEW));

        scaleDetector = new ScaleGestureDetector(getActivity(), this);
        zoomSeekBar = (SeekBar) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arcamera_zoomSeekBar", ResourceType.VIEW));
        zoomSeekBar.setOnSeekBarChangeListener(this);
        zoomFrame = (LinearLayout) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arcamera_zoom_frame", ResourceType.VIEW));
        // Created on the main thread during view creation; it is used only for the delayed hiding
        // of the zoom frame, and showZoomFrame clears all its pending messages.
        handler = new Handler();

        // デバイスの向きを取得
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // The display rotation at creation time is taken as the natural rotation: it seeds the
        // starting orientation and is added to every sensor angle in DeviceOrientationListener.
        naturalRotation = wm.getDefaultDisplay().getRotation();
        orientation = Orientation.fromQuarterTurns(naturalRotation);

        // The size, the scaled AR bitmap and the rotated flag all come from the hosting activity,
        // so this fragment must be attached to an ARViewerActivity.
        if (getActivity().getIntent() != null) {
            // 画像の合成に利用するサイズを取得
            Point size = ((ARViewerActivity) getActivity()).computeCameraSize();
            // AR画像を取得
            Bitmap image = ((ARViewerActivity) getActivity()).loadScaledBitmap(size.x, size.y, true, 1);
            // Whether the activity rotated the AR image decides whether mirroring later flips it
            // top-to-bottom instead of left-to-right.
            flipVertical = ((ARViewerActivity) getActivity()).rotated;

            // 画像のサイズを取得して初期化
            int imageWidth;
            int imageHeight;
            if (image != null) {
                arImage.setImageBitmap(image);

                imageWidth = image.getWidth();
                imageHeight = image.getHeight();
            } else {
                // A missing image gives 0x0, which counts as square below.
                imageWidth = imageHeight = 0;
            }
            // isSquare chooses a 1:1 or 4:3 preview box, the camera fit mode in
            // initCameraController, and whether the captured photo is cropped to a square.
            isSquare = imageWidth == imageHeight;

            // The controller must exist before the switch button below asks hasFrontCamera.
            initCameraController();

            // 画像のサイズによってレイアウトを動的に変更
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so previewContainer and buttonsBar have been measured; before the
                    // first layout pass their getWidth and getHeight return 0.
                    layoutPreview(imageWidth, imageHeight);
                }
            });
        } else {
            // Without an intent the layout pass is not posted, so the button bar stays invisible.
            initCameraController();
        }

        // 撮影ボタン
        snapButton = (ImageButton) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arcamera_snap_button", ResourceType.VIEW));
        snapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // ピンチとボタンの無効化処理
                    capturePending = true;
                    pinchEnabled = false;
                    setButtonsEnabled(false);

                    //　AFとAE処理を行う
                    CameraHelper cam = cameraController;
                    // With flash on, the torch is lit through the repeating preview request before
                    // focus and precapture metering start; without it, CameraHelper runs its own
                    // autofocus trigger.
                    if (cam.hasFlash && cam.flashOn) {
                        // The flash path only touches the request when the device, the builder and
                        // the session exist and the preview is running.
                        if (cam.cameraDevice != null && cam.previewBuilder != null
                                && cam.captureSession != null && cam.previewing) {
                            try {
                                // フラッシュを点灯してAFとAEのトリガーを掛け直す
                                cam.previewBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                        CaptureRequest.CONTROL_AE_MODE_ON);
                                cam.previewBuilder.set(CaptureRequest.FLASH_MODE,
                                        CaptureRequest.FLASH_MODE_TORCH);
                                // An AF cancel is sent first as a single capture to reset any
                                // running focus scan before the new start trigger is armed.
                                cam.previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                        CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);

                                cam.captureSession.capture(cam.previewBuilder.build(), cam.captureCallback,
                                        cam.backgroundHandler);
                                cam.state = 4;

                                cam.previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                                cam.previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                                // AF start and AE precapture are set on the repeating request, so
                                // they go out with every following preview frame until the builder
                                // is changed again.
                                cam.captureSession.setRepeatingRequest(cam.previewBuilder.build(),
                                        cam.captureCallback, cam.backgroundHandler);
                            } catch (Exception e) {
                                // On failure the capture is abandoned and the buttons are
                                // re-enabled, but pinch stays off until the camera next reports
                                // its capabilities.
                                e.printStackTrace();
                                capturePending = false;
                                setButtonsEnabled(true);
                                return;
                            }
                        }
                    } else {
                        cam.triggerAutoFocus();
                    }

                    // 合成処理中とする
                    merging = true;
                    getActivity();
                    DebugAction debugAction = DebugAction.LINK_HANDLER_ARVIEWER_CAMERACAPTURE;
                    DebugLogger.logStart();
                }
        });

        // カメラの切り替えボタン
        switchButton = (ImageButton) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arcamera_switch_button", ResourceType.VIEW));
        // Without a front camera the switch button is hidden and gets no listener, though
        // setButtonsEnabled still toggles its enabled state.
        if (cameraController.hasFrontCamera()) {
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // The buttons stay disabled until onOpened fires for the reopened camera.
                    setButtonsEnabled(false);
                    switchCamera();
                }
            });
        } else {
            switchButton.setVisibility(View.INVISIBLE);
        }

        // 日付を表示するかの判定
        if (StringUtil.isNotEmpty(DateStampRenderer.formatDate(imageUrl))) {
            showOverlay = true;
        }

        // フラッシュボタン
        flashButton = (ImageButton) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arcamera_flash_button", ResourceType.VIEW));
        // A restored flash state only changes the icon here; the camera helper receives it in
        // initCameraController.
        if (flashEnabled) {
            flashButton.setImageResource(ResourceHelper
                    .getResourceId(getActivity(), "zclicker_selector_btn_camera_flash_on_states",
                            ResourceType.DRAWABLE));
        }
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFlash(!flashEnabled);
            }
        });

        // ギャラリー用ボタン
        galleryButton = (ImageButton) view.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arcamera_gallery_button", ResourceType.VIEW));
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the gallery trip so the next onResume leaves the preview hidden.
                openingGallery = true;
                ((ARViewerActivity) getActivity()).pickImageFromGallery();
            }
        });

        // Enabled in onResume and disabled in onPause, so sensor callbacks arrive only while the
        // fragment is resumed.
        orientationListener = new DeviceOrientationListener(getActivity());

        // Buttons start disabled; onOpened enables them once the camera is ready.
        setButtonsEnabled(false);

        // A restored front-camera state gets the same AR mirroring and overlay refresh that
        // switchCamera applies.
        if (!useBackCamera) {
            mirrorPreview();
            updateOverlay();
        }

        return view;
    }

    /**
     * 撮影画像を受け取り、合成処理を開始する.
     *
     * @param reader 撮影画像を提供するImageReader
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        // acquireLatestImage drops any older queued frames; the Image is closed right after the
        // JPEG bytes are taken so the reader can reuse its buffer.
        Image img = reader.acquireLatestImage();
        byte[] jpeg = BitmapDecoder.imageToJpeg(img);
        img.close();
        // The preview is hidden and the spinner shown while merging; onPostExecute hides the
        // spinner and, on failure, PreviewVisibilityRunnable brings the surface back.
        surfaceView.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        // The task is kept so cancelMerge can cancel it.
        mergeTask = (new CreateMergedImageTask()).execute(jpeg);// Taskの実行
        getActivity();
        DebugAction debugAction = DebugAction.LINK_HANDLER_ARVIEWER_CAMERACAPTUREMERGE;
        DebugLogger.logStart();
    }

    /**
     * 一時停止時に合成処理を取り消し、カメラを閉じる.
     */
    @Override
    public void onPause() {
        // Pausing cancels any merge, so a capture in progress is dropped; the camera is closed and
        // the surface hidden until onResume shows it again.
        super.onPause();
        cancelMerge();
        orientationListener.disable();
        if (cameraController != null) {
            cameraController.closeCamera();
            surfaceView.setVisibility(View.GONE);
        }
    }

    /**
     * ズームバーの値に合わせてカメラをズームする.
     *
     * @param seekBar SeekBarのインスタンス
     * @param progress ズームバーの値
     * @param fromUser ユーザー操作による場合はtrue
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Called both for user drags and for the setProgress calls in onScale and setZoomLevel, so
        // every zoom path reaches the camera through this method.
        cameraController.setZoom(progress);
    }

    /**
     * 画面に復帰する際の処理を行う.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Where runtime permissions apply and the camera permission is missing, one dialog is kept
        // and shown, and the buttons stay off; once the permission is granted, the dialog is
        // dismissed.
        if (requiresPermission) {
            if (!PermissionUtil.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                if (permissionDialog == null) {
                    String appName = ResourceHelper.getAppName(getActivity());
                    String message = String.format(getString(ResourceHelper.getResourceId(getActivity(),
                            "zclicker_ids_err_msg_camera_permission_not_granted_android", ResourceType.STRING)), appName);

                    permissionDialog = DialogUtil.createAlertDialog(getActivity(), null, null, message);
                    // createAlertDialog may return null, in which case no dialog is shown and the
                    // check repeats on the next resume.
                    if (permissionDialog != null) permissionDialog.show();
                }

                setButtonsEnabled(false);
            } else {
                dismissPermissionDialog();
            }
        }

        // ギャラリーから戻った場合以外はプレビューを表示する
        if (!openingGallery) {
            surfaceView.setVisibility(View.VISIBLE);
        }

        orientationListener.enable();
        // Reset after the check so only the first resume after the gallery skips showing the
        // preview.
        openingGallery = false;
    }

    /**
     * 状態を保存する.
     *
     * @param outState 保存のデータ
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putBoolean("key_flash_enabled", flashEnabled);
        outState.putBoolean("key_backcamera", useBackCamera);
        outState.putFloat("key_camera_zoom", zoom);
        outState.putString("key_url", imageUrl);
    }

    /**
     * ユーザーの操作によるズームを行う.
     *
     * @param detector ズームの振る舞いの設定をするインスタンス
     * @return 常にtrue
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Scale factors compound: zoom 1.2 followed by a gesture factor of 1.25 gives 1.5, which
        // is progress 5 of 10, and the progress change then drives the camera through
        // onProgressChanged.
        zoom *= detector.getScaleFactor();
        zoomSeekBar.setProgress((int)((zoom - 1) * zoomSeekBar.getMax()));
        return true;
    }

    /**
     * ユーザーのズーム開始に合わせてフレームを表示する.
     *
     * @param detector ズームの振る舞いの設定をするインスタンス
     * @return 常にtrue
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        showZoomFrame();
        // Zoom is resynced from the bar at each gesture start, because the bar may have been
        // dragged since; progress 3 of max 10 gives zoom 1.3.
        zoom = 1 + (float) zoomSeekBar.getProgress() / zoomSeekBar.getMax();
        return true;
    }

    /**
     * ユーザーのズームが終了したタイミングでフレームを遅延で非表示する.
     *
     * @param detector ズームの振る舞いの設定をするインスタンス
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        hideZoomFrameDelayed();
    }

    /**
     * ズームのフレームを表示する.
     *
     * @param seekBar ズームバーのインスタンス
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        showZoomFrame();
    }

    /**
     * ズームのフレームを遅延で非表示する.
     *
     * @param seekBar ズームバーのインスタンス
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        hideZoomFrameDelayed();
    }

    /**
     * ユーザーのピンチイベントを検出したら、ScaleGestureDetectorに検知させる
     *
     * @param v 処理タイミングのビュー
     * @param event 操作のモーションイベント
     * @return 常にtrue
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (pinchEnabled) {
            // Returning true consumes every touch on the preview, even while pinch is off.
            scaleDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * 遅延中の非表示処理を取り消してズームのフレームを表示する.
     */
    private void showZoomFrame() {
        // Removing every pending callback cancels a scheduled hide, so the frame stays up during a
        // new interaction.
        handler.removeCallbacksAndMessages(null);
        zoomFrame.setVisibility(View.VISIBLE);
    }

    /**
     * ズームのフレームを2秒後に非表示にする.
     */
    private void hideZoomFrameDelayed() {
        // The frame hides 2000 ms after the last gesture or drag ends, unless showZoomFrame
        // cancels it first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                zoomFrame.setVisibility(View.INVISIBLE);
            }
        }, 2000L);
    }

    /**
     * カメラの切り替え操作する.
     */
    private void switchCamera() {
        zoomFrame.setVisibility(View.INVISIBLE);
        // useBackCamera flips first; the helper is reopened with the new facing only when its
        // current facing differs.
        useBackCamera = !useBackCamera;

        CameraHelper cc = cameraController;
        cc.closeCamera();

        boolean currentFacing = cc.backCamera;
        if (currentFacing != useBackCamera) {
            cc.closeCamera();
            cc.backCamera = useBackCamera;
            cc.needsRestart = true;
            cc.openCamera(cc.previewSize.getWidth(), cc.previewSize.getHeight());
        }
        // Zoom resets to 1 for the newly opened camera.
        zoom = 1.0f;
        // Each switch mirrors the current AR bitmap again, so the image toggles back and forth
        // along with the camera.
        mirrorPreview();
        updateOverlay();
    }

    /**
     * フラッシュの有効状態をインターフェースのフラッシュボタンに反映する.
     *
     * @param enabled フラッシュが点くならtrue
     */
    private void setFlash(boolean enabled) {
        // Keeps the icon, the helper's flashOn and the saved flag in step; the snap handler reads
        // cameraController.flashOn to decide on the torch path.
        int resId = ResourceHelper.getResourceId(getActivity(),
                "zclicker_selector_btn_camera_flash_off_states", ResourceType.DRAWABLE);
        if (enabled) {
            resId = ResourceHelper.getResourceId(getActivity(),
                    "zclicker_selector_btn_camera_flash_on_states", ResourceType.DRAWABLE);
        }
        flashButton.setImageResource(resId);
        cameraController.flashOn = enabled;
        flashEnabled = enabled;
    }

    /**
     * 画像のサイズに合わせてViewの表示状態を更新する.
     *
     * @param imageWidth 画像のサイズ(横幅)
     * @param imageHeight 画像のサイズ(縦幅)
     */
    private void layoutPreview(int imageWidth, int imageHeight) {
        // Aspects here are height over width. With a 1080x1920 container, viewAspect is 1.78 and
        // the 4:3 target is 1.33, so fitWidth is false and the preview box becomes 1080 wide by
        // 1440 high; fitWidth is true only when the container is relatively wider than the target,
        // and then the box takes the full height.
        float viewAspect = (float) previewContainer.getHeight() / previewContainer.getWidth();
        float targetAspect = 4.0f / 3.0f;
        if (isSquare) {
            targetAspect = 1.0f;
        }

        float imageAspect = (float) imageHeight / imageWidth;
        boolean fitWidth = targetAspect >= viewAspect;

        int layoutHeight;
        int layoutWidth;
        if (fitWidth) {
            layoutHeight = previewContainer.getHeight();
            layoutWidth = (int) (previewContainer.getHeight() / targetAspect);
        } else {
            layoutHeight = (int) (previewContainer.getWidth() * targetAspect);
            layoutWidth = previewContainer.getWidth();
        }

        int finalImageWidth;
        int finalImageHeight;
        // The AR image is fitted inside the box: images at least as tall as the target take the
        // full box height, and wider ones take the full box width. A 1000x1000 image in a
        // 1080x1440 box becomes 1080x1080.
        if (imageAspect >= targetAspect) {
            finalImageHeight = layoutHeight;
            finalImageWidth = (int) (layoutHeight / imageAspect);
        } else {
            finalImageWidth = layoutWidth;
            finalImageHeight = (int) (layoutWidth * imageAspect);
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) arImage.getLayoutParams();
        layoutParams.width = finalImageWidth;
        layoutParams.height = finalImageHeight;
        // When fitWidth is true, the image is centred vertically in the whole container; otherwise
        // the box sits at the top, and the button bar below must fit in the remaining height.
        if (fitWidth) {
            layoutParams.topMargin = (previewContainer.getHeight() - finalImageHeight) / 2;

        } else {
            // diff is how far the box plus the button bar overflow the container: 1440 + 300 -
            // 1920 = -180 leaves room, so the container is moved down by 90 px.
            int diff = (layoutHeight + buttonsBar.getHeight() - previewContainer.getHeight());
            int topMargin = 0;
            if (diff > 0) {
                // ボタンバーがはみ出す場合はボタンバーの高さを縮める
                int height = flashButton.getHeight();

                ViewGroup.LayoutParams lp = buttonsBar.getLayoutParams();
                // The bar gets whatever height is left under the box, and its vertical padding is
                // dropped if that is no taller than a button.
                lp.height = previewContainer.getHeight() - layoutHeight;
                buttonsBar.setLayoutParams(lp);
                if (lp.height <= height) {
                    // ボタンより低くなる場合は上下の余白を無くす
                    buttonsBar.setPadding(buttonsBar.getPaddingLeft(), 0,
                            buttonsBar.getPaddingRight(), 0);
                }
            } else if (diff < 0) {
                // 余白がある場合はプレビューを下げる
                topMargin = Math.abs(diff / 2);

                ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) previewContainer.getLayoutParams();
                params.topMargin = topMargin;

                if (isSquare) {
                    params.height = layoutHeight;
                    ViewGroup.MarginLayoutParams mp =
                            (ViewGroup.MarginLayoutParams) surfaceView.getLayoutParams();
                    mp.topMargin = (mp.width - mp.height) / 2;
                }
            }

            // The AR image is centred within the box and shifted down by the same margin as the
            // container.
            layoutParams.topMargin = topMargin + (layoutHeight - finalImageHeight) / 2;
        }
        layoutParams.leftMargin = (previewContainer.getWidth() - finalImageWidth) / 2;
        // The bar is shown and the spinner hidden only now, once all sizes are final.
        buttonsBar.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        arImage.setLayoutParams(layoutParams);
        // Square layouts give the date overlay the very same params object as the AR image, so
        // both share size and margins.
        if (isSquare) {
            overlayImage.setLayoutParams(layoutParams);
        } else if (!fitWidth) {
            // move the overlay up by the height of buttonsbar
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) overlayImage.getLayoutParams();
            params.topMargin = -buttonsBar.getHeight();
            overlayImage.setLayoutParams(params);
        }

        // Create date overlay.
        if (orientation != null && orientation.isSideways()) {
            // When sideways, the stamp is drawn with width and height swapped, then rotated by
            // -degrees so it reads upright on the turned device, and it is mirrored for the front
            // camera.
            displayBitmap = DateStampRenderer.drawDate(null, layoutHeight, layoutWidth, imageUrl, getContext());
        } else {
            displayBitmap = DateStampRenderer.drawDate(null, layoutWidth, layoutHeight, imageUrl, getContext());
        }
        if (displayBitmap != null) {
            // rotateBitmap recycles its input when it transforms it, so only the returned bitmap
            // is kept.
            displayBitmap = rotateBitmap(displayBitmap, !useBackCamera, -orientation.degrees);
            overlayImage.setImageBitmap(displayBitmap);
        }
        getActivity();
        DebugAction debugAction = DebugAction.LINK_HANDLER_ARVIEWER_CAMERA;
        DebugLogger.logEnd();
    }

    /**
     * 画像を指定した回転させる.
     *
     * @param b 加工する画像データのインスタンス
     * @param mirror ミラーリング処理を行うならtrue
     * @param degrees 回転角
     * @return 加工処理後の画像データのインスタンス
     */
    private static Bitmap rotateBitmap(Bitmap b, boolean mirror, int degrees) {
        // Null passes through, and with no mirror and 0 degrees the same object is returned
        // untouched; otherwise the input is recycled, and callers must not use it afterwards.
        if (b == null) {
            return null;
        } else if (!mirror && degrees == 0) {
            return b;
        }

        Matrix m = new Matrix();
        // Because both calls pre-concatenate, the mirror is applied to the pixels before the
        // rotation.
        m.preRotate(degrees);
        if (mirror) {
            m.preScale(-1, 1);
        }

        // createBitmap sizes the output to the transformed bounds, so a 1080x1920 bitmap rotated
        // by -90 comes back 1920x1080.
        Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        b.recycle();

        return r;
    }

    /**
     * プレビュー表示を反転する.
     */
    private void mirrorPreview() {
        // Requires arImage to hold a BitmapDrawable; images the activity rotated are flipped
        // top-to-bottom, and others left-to-right.
        Bitmap b = ((BitmapDrawable) arImage.getDrawable()).getBitmap();
        Matrix m = new Matrix();
        if (flipVertical) {
            m.preScale(1, -1);
        } else {
            m.preScale(-1, 1);
        }

        Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        arImage.setImageBitmap(r);
    }

    /**
     * 日付の表示を更新する.
     */
    private void updateOverlay() {
        // Redraws only after layoutPreview has produced displayBitmap and only its size is reused;
        // the new stamp is drawn, rotated and mirrored as in layoutPreview, but displayBitmap
        // itself is not replaced.
        if (showOverlay) {
            if (displayBitmap != null) {
                int h = displayBitmap.getHeight();
                int w = displayBitmap.getWidth();
                Bitmap bitmap;
                if (orientation.isSideways()){
                    bitmap = DateStampRenderer.drawDate(null, h, w, imageUrl, getContext());
                } else {
                    bitmap = DateStampRenderer.drawDate(null, w, h, imageUrl, getContext());
                }
                bitmap = rotateBitmap(bitmap, !useBackCamera, -orientation.degrees);
                overlayImage.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * 画像保存の要求が送信されたか判定する.
     *
     * @return true 画像保存が要求済みの場合
     */
    final boolean isCapturePending() {
        // Read by the orientation listener, which keeps the orientation fixed while a capture is
        // pending.
        return capturePending;
    }

    /**
     * ボタンの活性状態を更新する.
     *
     * @param enabled trueで活性
     */
    private void setButtonsEnabled(final boolean enabled) {
        // onOpened reads this flag to avoid enabling the buttons twice.
        buttonsEnabled = enabled;
        snapButton.setEnabled(enabled);
        switchButton.setEnabled(enabled);
        flashButton.setEnabled(enabled);
        galleryButton.setEnabled(enabled);
    }

    /**
     * 撮影画像とAR画像を合成して保存するTask.
     */
    public final class CreateMergedImageTask extends AsyncTask<byte[], Void, Boolean> {
        /**
         * 非同期処理の本体を定義.
         *
         * @param params 非同期処理に利用する引数
         * @return 保存に成功した場合true
         */
        @Override
        public Boolean doInBackground(final byte[]... params) {
            // 画像の合成を行う状態か判定
            merging = true;
            boolean result = false;
            // Runs off the main thread; decodeImage reads orientation, useBackCamera, isSquare and
            // merging from the fragment while it works.
            Bitmap merged = decodeSnapshot(ARViewerCameraFragment.this, params[0]);// 合成した画像

            // A cancel during decoding, which clears merging, skips the save; on success the
            // bitmap is written as tempOutputImage.jpg and then recycled.
            if (isMerging() && merged != null) {
                result = ImageSaver.saveTempImage(getActivity(), merged, "tempOutputImage.jpg");
                merged.recycle();
            }
            return result;
        }

        /**
         * DoInBackgroundで実行された後、画像生成後の処理を行う.
         * @param result 画像の生成結果
         */
        @Override
        public void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // Read before merging is reset below; it is true when cancelMerge ran but the task
            // still completed normally.
            final boolean cancelled = !isMerging();

            capturePending = false;
            merging = false;
            getProgressLayout().setVisibility(View.GONE);
            String.format("CreateMergedImageTask %s", result ? "success" : "failed");

            if (!cancelled) {
                getActivity();
                DebugAction mergeAction = DebugAction.LINK_HANDLER_ARVIEWER_CAMERACAPTUREMERGE;
                DebugLogger.logEnd();
                getActivity();
                DebugAction captureAction = DebugAction.LINK_HANDLER_ARVIEWER_CAMERACAPTURE;
                DebugLogger.logEnd();

                // On success the screen switches to the preview fragment; on failure a toast is
                // shown and the surface is restored on a later main-thread pass.
                if (result) {
                    openPreview();
                } else {
                    DialogUtil.showToast(getActivity(), getString(ResourceHelper.getResourceId(getActivity(),
                            "zclicker_ids_err_msg_failed_to_generate_image", ResourceType.STRING)));
                    // プレビューを再表示して撮影をやり直せるようにする
                    new Handler().post(new PreviewVisibilityRunnable(ARViewerCameraFragment.this));
                }
            } else if (result) {
                // A cancelled capture that still saved a file has it deleted, so no stale result
                // is left behind.
                ImageSaver.deleteTempImage(getActivity(), "tempOutputImage.jpg");
            }
        }
    }

    /**
     * プレビュー画面(ARViewerPreviewFragment)に切り替える.
     */
    private void openPreview() {
        final ARViewerActivity context = ((ARViewerActivity) getActivity());
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ARViewerPreviewFragment fragment = new ARViewerPreviewFragment();
        // The fragment is replaced inside the activity's container and added to the back stack, so
        // back navigation returns to this camera fragment.
        fragmentTransaction.replace(ResourceHelper.getResourceId(context, "zclicker_fragment_arviewer",
                    ResourceType.VIEW), fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * AR画像を含む画像の合成が実行中かの判定を行う.
     *
     * @return true 合成中の場合
     */
    final boolean isMerging() {
        // Read by the background task while the main thread may clear it through cancelMerge.
        return merging;
    }

    /**
     * デバイスの回転状態をコールバックする.
     */
    public final class DeviceOrientationListener extends OrientationEventListener {

        /**
         * コンストラクタ.
         *
         * @param context コンテキスト
         */
        public DeviceOrientationListener(final Activity context) {
            super(context);
        }

        /**
         * デバイスの方向が変わった場合に呼び出される.
         *
         * @param old 回転角
         */
        @Override
        public void onOrientationChanged(int old) {
            // ORIENTATION_UNKNOWN, reported when the device lies flat, leaves the current
            // orientation unchanged.
            if (old == OrientationEventListener.ORIENTATION_UNKNOWN) {
                return;
            }

            // 画面の自然な向きを基準に角度を補正する
            switch (naturalRotation) {
                case Surface.ROTATION_90:
                    old += 90;
                    old = old % 360;
                    break;
                case Surface.ROTATION_180:
                    old += 180;
                    old = old % 360;
                    break;
                case Surface.ROTATION_270:
                    old += 270;
                    old = old % 360;
                    break;
                default:
                    break; // no rotation
            }

            Orientation ori;
            // Each band is centred on its angle: 46..135 is 90, 136..225 is 180, 226..315 is 270,
            // and 316..359 or 0..45 is 0, so the 30 above maps to 0.
            if (old > 45 && old <= 135) {
                ori = Orientation.ORIENTATION_90;
            } else if (old > 135 && old <= 225) {
                ori = Orientation.ORIENTATION_180;
            } else if (old > 225 && old <= 315) {
                ori = Orientation.ORIENTATION_270;
            } else {
                ori = Orientation.ORIENTATION_0;
            }

            // The orientation is frozen while a capture is pending, so the photo and the overlay
            // rotate with the angle held at the moment of snapping.
            if (ori != orientation && !isCapturePending()) {
                orientation = ori;
                String.format("current device orientation:%s, natural device orientation:%s",
                        orientation, naturalRotation);
                updateOverlay();
            }
        }
    }

    /**
     * 撮影データをデコードしてAR画像と合成する.
     *
     * @param arViewerCameraFragment 処理を行うフラグメント
     * @param jpeg カメラから取得したデータ
     * @return 合成した画像データ
     */
    public static Bitmap decodeSnapshot(ARViewerCameraFragment arViewerCameraFragment, byte[] jpeg) {
        // Decoding starts at full resolution; on memory failure decodeImage doubles the sample
        // size, halving the resolution.
        return arViewerCameraFragment.decodeImage(jpeg, 1);
    }

    /**
     * プレビューを表示するSurfaceViewを返す.
     *
     * @param fragment 対象のフラグメント
     * @return プレビューを表示するSurfaceView
     */
    public static SurfaceView getSurfaceView(ARViewerCameraFragment fragment) {
        return fragment.surfaceView;
    }

    /**
     * カメラから取得したデータを画像にデコード処理する.
     *
     * @param data カメラから取得したデータ
     * @param scaleFactor デコード時の縮尺(inSampleSize)
     * @return 生成した画像データ
     */
    private Bitmap decodeImage(byte[] data, int scaleFactor) {
        // 補正後の画像データのインスタンス
        Bitmap result = null;
        // Only sample sizes 1 to 4 are tried: each OutOfMemoryError doubles the size, so 1, 2 and
        // 4 are attempted, and a failure at 4 recurses with 8, which returns null.
        if (data != null && scaleFactor > 0 && scaleFactor <= 4) {// 補正可能範囲
            int w;
            int h;
            int orientationDegrees;
            Bitmap merged;
            Bitmap scaled;

            // スナップショットのデコード
            try {
                // 縮尺を指定してデコードする
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = scaleFactor;
                // A mutable decode lets the Canvas below draw on the photo directly when no
                // rotation, mirroring or crop replaces it.
                options.inMutable = true;
                Bitmap camera = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                // デバイスの向きによる補正
                orientationDegrees = orientation.degrees;
                int degrees = orientationDegrees;
                if (camera.getWidth() > camera.getHeight()) {
                    degrees += 90;
                }
                degrees = degrees % 360;

                // 回転とミラーリングを行う
                merged = rotateBitmap(camera, !useBackCamera, degrees);

                // インカメラの場合は左右を反転する
                if (!useBackCamera) {
                    // For the front camera this flip follows the one made inside rotateBitmap, and
                    // mirror, rotate, mirror equals a plain rotation by -degrees, so a turn of 90
                    // ends up as -90 with no net mirroring.
                    Matrix m = new Matrix();
                    m.preScale(-1, 1);
                    scaled = Bitmap.createBitmap(merged, 0, 0,
                            merged.getWidth(), merged.getHeight(), m, true);
                    merged.recycle();
                    merged = scaled;
                }

                w = merged.getWidth();
                h = merged.getHeight();
                if (isSquare) {
                    // 正方形に切り抜く
                    if (w < h) {
                        // A 3024x4032 result is cropped to its centred 3024x3024 square, starting
                        // 504 rows down.
                        scaled = Bitmap.createBitmap(merged, 0, (h - w) / 2, w, w);
                        w = h = w;
                    } else {
                        scaled = Bitmap.createBitmap(merged, (w - h) / 2, 0, h, h);
                        w = h = h;
                    }
                    merged.recycle();
                    merged = scaled;
                }
            } catch (OutOfMemoryError e) {
                return decodeImage(data, scaleFactor * 2); // try again with a smaller image
            }

            // AR画像の合成
            try {
                Canvas canvas = new Canvas(merged);

                // The AR overlay is requested as a square of the larger side and then scaled to
                // fit.
                int size = Math.max(w, h);
                Bitmap overlay;
                if (getActivity() != null) {// overLay画像のインスタンス生成
                    overlay = ((ARViewerActivity) getActivity()).loadBitmap(size, size, true);
                } else {
                    overlay = null;
                }

                // 合成が取り消されていないか確認
                if (!isMerging()) {
                    return null;
                }

                if (overlay != null) {
                    // デバイスの向きによる補正
                    overlay = rotateBitmap(overlay, false, orientationDegrees);

                    // 合成画像の補正(合成後に見切れないようにする)
                    float scale = Math.min((float) w / overlay.getWidth(),
                            (float) h / overlay.getHeight());

                    // AR画像の補正、反転を行う
                    Matrix m = new Matrix();
                    m.postScale(scale, scale);
                    m.postTranslate(
                            (w - overlay.getWidth() * scale) / 2,
                            (h - overlay.getHeight() * scale) / 2);
                    if (!useBackCamera) {
                        boolean flipped = false;
                        // For the front camera, the horizontal plus vertical flip below turns the
                        // overlay by 180 degrees. This happens when the activity rotated the image
                        // and the angle is 0 or 180, or when it did not and the angle is 90 or
                        // 270.
                        if (flipVertical && (orientationDegrees == 0 || orientationDegrees == 180)
                                || !flipVertical && (orientationDegrees == 90 || orientationDegrees == 270)) {
                            flipped = true;
                        }
                        if (flipped) {
                            Matrix flip = new Matrix();
                            flip.preScale(-1, 1);
                            Bitmap b = Bitmap.createBitmap(overlay, 0, 0,
                                    overlay.getWidth(), overlay.getHeight(), flip, true);
                            overlay.recycle();
                            Matrix flipV = new Matrix();
                            flipV.preScale(1, -1);
                            overlay = Bitmap.createBitmap(b, 0, 0,
                                    b.getWidth(), b.getHeight(), flipV, true);
                            b.recycle();
                        }
                    }

                    // 画像のレイヤーを重ねる
                    canvas.drawBitmap(overlay, m, null);
                    // The date is drawn on top of the AR layer, and only when an overlay bitmap
                    // was loaded.
                    overlay.recycle();

                    // 日付のレイヤーを重ねる
                    DateStampRenderer.drawDate(canvas, w, h, imageUrl, getContext());
                }

                // The task recycles this bitmap after saving it.
                result = merged;
            } catch (OutOfMemoryError e) {
                // The partly built bitmap is freed before retrying at the next sample size.
                merged.recycle();
                return decodeImage(data, scaleFactor * 2); // try again with a smaller image
            }
        }
        return result;
    }

    /**
     * 利用しているカメラの制御を定義.
     */
    private void initCameraController() {
        // Square AR images use CameraHelper's fit mode, and other images use fill mode.
        if (isSquare) {
            cameraController = new CameraHelper(getActivity(), surfaceView,
                    CameraHelper.FitMode.MODE_FIT, true, useBackCamera);
        } else {
            cameraController = new CameraHelper(getActivity(), surfaceView,
                    CameraHelper.FitMode.MODE_FILL, true, useBackCamera);
        }

        cameraController.flashOn = flashEnabled;
        // The fragment registers itself for every helper callback, including the ImageReader
        // listener that delivers the captured photo and the zoomBar hook that calls setZoomLevel.
        cameraController.errorListener = this;
        cameraController.zoomBar = this;
        cameraController.previewListener = this;
        cameraController.openListener = this;
        cameraController.imageListener = this;
    }

    /**
     * 合成中に表示するプログレスのレイアウトを返す.
     *
     * @return プログレスを含むFrameLayout
     */
    final FrameLayout getProgressLayout() {
        return progressLayout;
    }
}

/*
 * Lets the user pick a gallery image, pan and zoom it behind the activity's bitmap, and save the
 * merged result. Picking or restoring starts AsyncChangeDisplayTask. It decodes the image at
 * display size and copies the source to the temp file tempGalleryImage.png. Back on the UI thread
 * it shows the image, sizes the frame and draws an on-screen date overlay. On save, getImageUri
 * calls renderGalleryBitmap, which layers white, the panned gallery image, the activity's bitmap
 * and a date stamp onto one canvas and hands it to ImageSaver. The squareMode flag set by the task
 * changes both the overlay size and the canvas shape.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

import jp.co.velralio.tamago.clicker.controller.bitmap.BitmapDecoder;
import jp.co.velralio.tamago.clicker.controller.datestamp.DateStampRenderer;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.controller.storage.ImageSaver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.activity.PreviewFragment;
import jp.co.velralio.tamago.clicker.view.custom.ZoomableImageView;

/**
 * ARViewerのギャラリーフラグメントです。<br>
 *
 */
public class ARViewerGalleryFragment extends PreviewFragment {

    /**
     * ログ用タグ
     */
    private static final String TAG = ARViewerGalleryFragment.class.getSimpleName();

    // Views
    private ZoomableImageView zoomableImage;
    private ImageView frameImage;
    /**
     * Shows only the on-screen date stamp built after each load; the saved image gets its own
     * stamp drawn onto the merge canvas, so this view takes no part in the output.
     */
    private ImageView dateImage;

    /**
     * ARのURL
     */
    private String arUrl;

    /**
     * 1:1表示状態
     */
    private boolean squareMode;

    @Override
    public final View createContentView(final LayoutInflater inflater, final ViewGroup container,
                                  final Bundle savedInstanceState) {

        // Views are looked up by string name through ResourceHelper; assigned but undeclared
        // fields such as panel, imageFrame and saveButton belong to PreviewFragment.
        final View rootView = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_arviewer_gallery",
                ResourceType.LAYOUT), container, false);

        // View取得。
        zoomableImage = (ZoomableImageView) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_argallery_movableImage", ResourceType.VIEW));

        frameImage = (ImageView) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_argallery_frameImage", ResourceType.VIEW));

        imageContainer = (FrameLayout) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_argallery_container", ResourceType.VIEW));

        panel = (LinearLayout) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_argallery_buttonsbar", ResourceType.VIEW));

        // 読み込み中プログレス
        progressOverlay = (FrameLayout) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_argallery_progress_layout", ResourceType.VIEW));

        // 表示枠レイアウト
        imageFrame = (FrameLayout) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_argallery_display", ResourceType.VIEW));

        // 日付画像
        dateImage = (ImageView) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_argallery_dateImage", ResourceType.VIEW));

        retakeButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_argallery_retake", ResourceType.VIEW));

        saveButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_argallery_save", ResourceType.VIEW));

        // ギャラリー画像情報を復元
        saveButton.setEnabled(false);
        // Save stays disabled until onPostExecute reports a successful load. On first creation the
        // URI comes from the key_gallery_image_uri argument, and without one nothing loads. On
        // recreation null is passed, which makes the task decode the earlier tempGalleryImage.png
        // copy and skip the copy step.
        Uri galleryImageUri = null;
        if (savedInstanceState == null) {
            if (getArguments() != null && getArguments().getParcelable("key_gallery_image_uri") instanceof Uri) {
                galleryImageUri = getArguments().getParcelable("key_gallery_image_uri");
                loadGalleryImage(galleryImageUri);
            }
        } else {
            loadGalleryImage(galleryImageUri);
        }

        ImageButton selectButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_argallery_select", ResourceType.VIEW));
        // Picking is delegated to the hosting activity, so this fragment must sit in an
        // ARViewerActivity or the cast throws.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ARViewerActivity) getActivity()).pickImageFromGallery();
            }
        });

        return rootView;
    }

    /**
     * Renders the merge at full scale (inSample 1) against the activity's cameraSize, then passes
     * the bitmap to ImageSaver.saveImage and returns its URI; the DebugLogger start and end calls
     * bracket the merge, and a second start opens the save phase.
     */
    @Override
    public final Uri getImageUri() {

        getActivity();
        DebugAction mergeAction = DebugAction.LINK_HANDLER_ARVIEWER_GALLERYMERGE;
        DebugLogger.start();

        final Bitmap resultBitmap = renderGalleryBitmap(1,
            ((ARViewerActivity)getActivity()).cameraSize);
        getActivity();
        DebugLogger.end();

        getActivity();
        DebugAction saveAction = DebugAction.LINK_HANDLER_ARVIEWER_SAVE;
        DebugLogger.start();

        final Uri uri = ImageSaver.saveImage(getActivity(), resultBitmap);

        return uri;

    }

    /**
     * ギャラリーの選択した画像にグラフィックを合成
     *
     * @param inSample サンプリングサイズ
     * @param dispSize 表示サイズ
     * @return ビットマップ
     */
    private Bitmap renderGalleryBitmap(final int inSample, final Point dispSize) {

        // Samples above 8 end the out-of-memory retry chain: starting at 1, retries go 2, 4, 8,
        // and the next doubling to 16 returns null.
        if (inSample <= 0 || inSample > 8 || dispSize == null) {
            return null;
        }

        Bitmap resultBitmap = null;

        try {

            // Canvas size is the display size divided by the sample, e.g. 1080x1440 at inSample 2
            // gives 540x720.
            int width = dispSize.x / inSample;
            int height = dispSize.y / inSample;

            // 同倍率
            if (squareMode) {
                // Square mode pads the shorter side to the longer, e.g. 1080x1440 becomes
                // 1440x1440.
                if (width < height) {
                    width = height;
                } else {
                    height = width;
                }
            }

            // The activity bitmap is requested with the larger side as both bounds, so either
            // orientation fits.
            final int cameraImageSize = Math.max(width, height);

            if (getActivity() == null) {
                return null;
            }

            final Bitmap cameraImage = ((ARViewerActivity) getActivity()).loadBitmap(
                cameraImageSize, cameraImageSize, false);
            // True when the activity bitmap is wider than tall; the canvas then takes the display
            // dimensions swapped, which also drops any square padding applied above.
            final boolean isPortrait = cameraImage.getWidth() > cameraImage.getHeight();

            // カメラ画像が横長の場合は表示サイズの幅と高さを入れ替える
            if (isPortrait) {
                height = dispSize.x / inSample;
                width = dispSize.y / inSample;
            }

            // キャンバス枠作成
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Layers go white background, gallery image, activity bitmap, date stamp, so each
            // later layer covers the earlier ones.
            final Canvas canvas = new Canvas(resultBitmap);

            // 背景色設定
            canvas.drawColor(Color.WHITE);

            // ギャラリー画像を取得、合成
            final File tempFile = ImageSaver.getTempImageFile(getActivity(),
                "tempGalleryImage.png");
            // The temp copy written by the load task must exist even when the displayed bitmap is
            // reused, so a merge before any successful load returns null.
            if (tempFile == null || !tempFile.exists()) {
                return null;
            }

            // リサイズ済みBitmap
            Bitmap galleryBitmap = ((BitmapDrawable) zoomableImage.getDrawable()).getBitmap();
            // With no bitmap in the view, the temp file is decoded at canvas size and rotated by
            // EXIF using the activity's imageUri.
            if (galleryBitmap == null) {
                // 一時ファイルから再読み込みして向きを補正
                Bitmap loadedImage = BitmapDecoder
                    .getBitmap(tempFile.getAbsolutePath(), width, height);
                loadedImage = BitmapDecoder.rotateBitmapByExif(
                    getActivity(), loadedImage, ((ARViewerActivity) getActivity()).imageUri);
                galleryBitmap = loadedImage;
            }

            if (galleryBitmap == null) {
                return null;
            }

            // The gallery image is scaled to cover the canvas, so the larger ratio wins. A 540x960
            // bitmap on a 1080x1440 canvas gives ratios 2.0 and 1.5; 2.0 yields 1080x1920, which
            // is then multiplied by the user's current zoom.
            final float widthRatio = width / (float) galleryBitmap.getWidth();
            final float heightRatio = height / (float) galleryBitmap.getHeight();

            // キャンバスサイズへあわせる
            final float fitRatio = Math.max(widthRatio, heightRatio);

            final Matrix matrixImageGallery = new Matrix();
            final float zoom = fitRatio * zoomableImage.getCurrentZoom();
            matrixImageGallery.postScale(zoom, zoom);

            // The view's pan is kept as a fraction of the bitmap size, so it is scaled back by the
            // bitmap dimension and the same zoom to land at canvas resolution.
            final float transX = galleryBitmap.getWidth()
                * zoomableImage.getTranslateRatioX() * zoom;
            final float transY = galleryBitmap.getHeight()
                * zoomableImage.getTranslateRatioY() * zoom;

            matrixImageGallery.postTranslate(transX, transY);
            canvas.drawBitmap(galleryBitmap, matrixImageGallery, null);

            // Only a bitmap decoded here is recycled; the one held by the image view stays alive
            // because the view still draws it.
            if (galleryBitmap != ((BitmapDrawable) zoomableImage.getDrawable()).getBitmap()) {
                galleryBitmap.recycle();
            }

            // カメラ合成
            final float cameraWidthRatio = width / (float) cameraImage.getWidth();
            final float cameraHeightRatio = height / (float) cameraImage.getHeight();
            final float cameraFitRatio = Math.min(cameraWidthRatio, cameraHeightRatio);

            final Matrix cameraMatrix = new Matrix();
            cameraMatrix.postScale(cameraFitRatio, cameraFitRatio);
            cameraMatrix.postTranslate(
                (width - cameraImage.getWidth() * cameraFitRatio) / 2,
                (height - cameraImage.getHeight() * cameraFitRatio) / 2);
            canvas.drawBitmap(cameraImage, cameraMatrix, null);

            // Recycled right after drawing; nothing below reads it again.
            cameraImage.recycle();

            // 日付の合成
            DateStampRenderer.drawDate(canvas, width, height, arUrl, getContext());

        } catch (OutOfMemoryError e) {
            // The partial canvas bitmap is released before recursing so the retry has that memory
            // back; the recursive result, possibly null, becomes the return value.
            if (resultBitmap != null) {
                resultBitmap.recycle();
            }
            // インサンプリングサイズを2倍にして再挑戦する
            resultBitmap = renderGalleryBitmap(inSample * 2, dispSize);

        }

        return resultBitmap;
    }

    /**
     * ギャラリーから画像を読み込む
     *
     * @param uri 画像のURI
     */
    public final void loadGalleryImage(final Uri uri) {

        // saving marks a load in progress until onPostExecute clears it, and the progress overlay
        // shows meanwhile. Passing hasImage as isPreview means a reload into a view that already
        // shows an image leaves the frame bitmap and frame ratio unchanged.
        saving = true;
        progressOverlay.setVisibility(View.VISIBLE);

        new AsyncChangeDisplayTask(zoomableImage.hasImage).execute(new Uri[]{uri});
    }

    /**
     * <p>
     * {@code ARViewerGalleryFragment} で表示するギャラリー画像を読み込むタスクです。
     * </p>
     * 選択した画像は一時ファイル(tempGalleryImage.png)に保存する。<br>
     *
     */
    public final class AsyncChangeDisplayTask extends AsyncTask {

        /**
         * フル解像度の背景ビットマップ
         */
        public Bitmap fullBitmap;

        /**
         * ディスプレイ解像度のビットマップ
         */
        public Bitmap resultBitmap;

        /**
         * When true, the task skips loading the frame bitmap and leaves the frame ratio and
         * squareMode untouched.
         */
        private final boolean isPreview;

        public AsyncChangeDisplayTask(final boolean isPreview) {
            this.isPreview = isPreview;
        }

        /**
         * Runs off the UI thread and returns a Boolean boxed as Object. It is false for no URI
         * array or a failed frame load. Otherwise it tells whether the decode and, for a non-null
         * URI, the copy to tempGalleryImage.png both succeeded. Bitmaps are left in fields for
         * onPostExecute.
         */
        @Override
        public final Object doInBackground(final Object[] prams) {

            final Uri[] params = (Uri[]) prams;

            if (params == null || params.length == 0) {
                return false;
            }

            boolean result = false;

            // カメラ画像の画面全体に占める大きさ
            final Point dispSize = ((ARViewerActivity)
                getActivity()).computeCameraSize();


            // アスペクト比取得
            if (!isPreview) {
                // The frame bitmap's shape later decides the frame ratio, so without it the load
                // fails.
                fullBitmap = ((ARViewerActivity)
                    getActivity()).loadScaledBitmap(dispSize.x, dispSize.y, false, 1);
                if (fullBitmap == null) {
                    return false;
                }
            }

            // サンプリング率1でギャラリー画像を読み込み
            resultBitmap = decodeSampled(params[0], dispSize.x, dispSize.y, 1);

            if (resultBitmap != null) {
                result = true;
            }

            // 一時フォルダに保存
            if (params[0] != null && result) {

                // 選択した画像を一時ファイルとして保存
                result = ImageSaver.copyUriToInternal(getActivity(), params[0],
                        "tempGalleryImage.png");
            }

            return result;
        }

        /**
         * ギャラリー画像を読み込む
         *
         * @param uri ギャラリーのURI
         * @param maxWidth 最大幅
         * @param maxHeight 最大高さ
         * @param inSample サンプリング率
         * @return ビットマップ
         */
        private Bitmap decodeSampled(final Uri uri, final int maxWidth, final int maxHeight,
                                     int inSample) {

            // パラメータエラー
            if (maxWidth <= 0 || maxHeight <= 0 || inSample <= 0
                || inSample > 8) {
                // Same retry bound as the merge: samples 1, 2, 4, 8, then null.
                return null;
            }

            Bitmap resultBitmap = null;

            try {

                // ギャラリーURIがnullの場合は一時保存したギャラリー画像から作成
                if (uri == null) {

                    // A null URI means a restored state, so the image comes from the copy made by
                    // an earlier load; EXIF rotation below still receives the null URI.
                    final String path = "tempGalleryImage.png";

                    final File imageFile = ImageSaver.getTempImageFile(getActivity(), path);

                    if (imageFile == null || !imageFile.exists()) {
                        return null;
                    }

                    // 画像読み込み
                    resultBitmap = BitmapDecoder.getBitmap(imageFile.getAbsolutePath(),
                        maxWidth / inSample, maxHeight / inSample);

                } else {

                    // ギャラリーから選択して表示する場合
                    resultBitmap = BitmapDecoder.getBitmap(getActivity(), uri,
                        maxWidth / inSample, maxHeight / inSample);
                }

                // 画像向き補正
                resultBitmap = BitmapDecoder.rotateBitmapByExif(getActivity(), resultBitmap, uri);

            } catch (OutOfMemoryError e) {
                // インサンプリングサイズを2倍にして再挑戦する
                resultBitmap = decodeSampled(uri, maxWidth, maxHeight, inSample * 2);

            }

            // A failed retry chain yields null, which doInBackground turns into false.
            return resultBitmap;
        }

        @Override
        public final void onPostExecute(final Object res) {

            // Runs on the UI thread, so views can be touched; the cast matches the Boolean from
            // doInBackground.
            final Boolean result = (Boolean) res;

            super.onPostExecute(result);

            // プログレス解除
            progressOverlay.setVisibility(View.GONE);

            // The zoom is reset before the new bitmap goes in so the old pan and zoom do not carry
            // over.
            if (result) {
                // Bitmap表示。
                zoomableImage.resetZoom();
                zoomableImage.setImageBitmap(resultBitmap);
                zoomableImage.setBackgroundColor(Color.WHITE);
                if (!isPreview) {
                    frameImage.setImageBitmap(fullBitmap);
                }
                saveButton.setEnabled(true);

            } else {
                DialogUtil.showToast(getActivity(), getString(ResourceHelper.getResourceId(getActivity(),
                        "zclicker_ids_err_msg_failed_to_generate_image", ResourceType.STRING)));
            }

            // アスペクト比によって枠目を変える
            if (!isPreview) {
                // Default 0.75 for a wider-than-tall frame bitmap, 4/3 for a taller one, and 1.0
                // for a square one, which also turns squareMode on; a null frame bitmap keeps
                // 0.75.
                float imageRatio = 0.75f;
                if (fullBitmap != null
                    && fullBitmap.getWidth() < fullBitmap.getHeight()) {
                    // 縦向き用
                    imageRatio = 1.3333334f;
                } else if (fullBitmap != null
                    && fullBitmap.getWidth() == fullBitmap.getHeight()) {
                    // 1:1
                    imageRatio = 1.0f;
                    squareMode = true;
                }
                // プレビュー画像のアスペクト比をあわせる
                fitImageToRatio(imageRatio);
            }

            // 日付描画
            dateImage.post(new Runnable() {
                // Queued on the UI thread, so it runs after onPostExecute returns and sees the
                // frame layout params set by fitImageToRatio.
                @Override
                public void run() {

                    final Point cameraSize = ((ARViewerActivity) getActivity()).cameraSize;

                    int width = cameraSize.x;
                    int height = cameraSize.y;

                    // 表示枠が横長の場合はwidthとheightを逆にして渡す
                    final ViewGroup.LayoutParams layout
                        = imageFrame.getLayoutParams();

                    // A frame laid out wider than tall swaps the camera dimensions; otherwise
                    // square mode uses the smaller side for both, e.g. 1080x1440 gives 1080x1080.
                    if (layout.width > imageFrame.getLayoutParams().height) {
                        width = cameraSize.y;
                        height = cameraSize.x;
                    } else if (squareMode) {
                        // 1:1モードは最小サイズを使う
                        width = Math.min(cameraSize.x, cameraSize.y);
                        height = width;
                    }

                    // Called with a null canvas, and its returned bitmap is used directly as the
                    // overlay.
                    final Bitmap dateBitmap = DateStampRenderer
                        .drawDate(null, width, height,
                            arUrl, getContext());

                    // 高さがわかったところでデート画像生成
                    dateImage.setImageBitmap(dateBitmap);
                }
            });

            // 読み込み終了
            saving = false;

            // Ends the debug timing opened in onCreate for the same gallery action.
            getActivity();
            DebugAction action = DebugAction.LINK_HANDLER_ARVIEWER_GALLERY;
            DebugLogger.end();

        }
    }

    /**
     * With no image there is nothing to lose, so the fragment closes at once; otherwise a
     * confirmation dialog decides.
     */
    @Override
    public final void retake() {

        if (!zoomableImage.hasImage) {
            cleanupAndClose();
            return;
        }

        // 確認ダイアログ表示。OKの場合にclose。
        showConfirmDialog(false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity();
        DebugAction action = DebugAction.LINK_HANDLER_ARVIEWER_GALLERY;
        DebugLogger.start();

        // arUrl feeds every date stamp; the intent must carry extras, and a missing ar_url falls
        // back to "none".
        Bundle extras = getActivity().getIntent().getExtras();
        arUrl = extras.getString("ar_url", "none");

    }

}

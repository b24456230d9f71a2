/*
 * Shows the already merged image stored in tempOutputImage.jpg and saves it without re-rendering.
 * createContentView decodes that file with a sample size chosen against the activity's camera
 * size. It then fits the frame to the image's height-to-width ratio. getImageUri only publishes
 * the same temp file through ImageSaver. Debug timing starts in onCreate and ends in onResume.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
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
import jp.co.velralio.tamago.clicker.controller.storage.ImageSaver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;
import jp.co.velralio.tamago.clicker.view.activity.PreviewFragment;

/**
 * ARViewerのプレビュー表示フラグメントです。<br>
 * <br>
 */
public class ARViewerPreviewFragment extends PreviewFragment {

    // Views
    private ImageView capturedImage;

    /**
     * Nothing is re-encoded here; the URI comes from publishing the existing temp file, so it
     * reflects whatever was written there before this fragment was shown.
     */
    @Override public final Uri getImageUri() {

        getActivity();
        DebugAction action = DebugAction.LINK_HANDLER_ARVIEWER_SAVE;
        DebugLogger.start();

        final Uri uri = ImageSaver.publishTempImage(getActivity(), "tempOutputImage.jpg");


        return uri;
    }

    @Override
    public final View createContentView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(ResourceHelper.getResourceId(getActivity(), "zclicker_fragment_arviewer_preview",
                        ResourceType.LAYOUT), container, false);

        capturedImage = (ImageView) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_capturedImage",
                ResourceType.VIEW));

        imageContainer = (FrameLayout) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arpreview_container", ResourceType.VIEW));

        panel = (LinearLayout) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arpreview_buttonsbar", ResourceType.VIEW));

        progressOverlay = (FrameLayout) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arpreview_progress_layout", ResourceType.VIEW));

        // 表示枠レイアウト
        imageFrame = (FrameLayout) rootView.findViewById(ResourceHelper.getResourceId(getActivity(), "zclicker_arviewer_display",
                ResourceType.VIEW));

        retakeButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arpreview_retake", ResourceType.VIEW));

        saveButton = (ImageButton) rootView.findViewById(ResourceHelper.getResourceId(getActivity(),
                "zclicker_arpreview_save", ResourceType.VIEW));

        File imageFile = ImageSaver.getTempImageFile(getActivity(), "tempOutputImage.jpg");
        final Point cameraSize = ((ARViewerActivity)getActivity()).computeCameraSize();
        // The sample size keeps the decoded bitmap near the camera size. A value of 1 decodes at
        // full resolution without options; larger values shrink each side, e.g. 2 turns 2160x2880
        // into 1080x1440.
        int inSampleSize = BitmapDecoder.computeSampleSize(imageFile, cameraSize.x, cameraSize.y);

        Bitmap srcBitmap = null;
        if (inSampleSize == 1) {
            srcBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            srcBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        }

        // A null decode or zero width leaves the image empty and the frame unfitted; the width
        // check also keeps the ratio from dividing by zero.
        if(srcBitmap != null && srcBitmap.getWidth() > 0) {
            // Height over width, e.g. 1080x1440 gives 1.3333.
            float imageRatio = srcBitmap.getHeight() / (float) srcBitmap.getWidth();
            capturedImage.setImageBitmap(srcBitmap);

            // プレビュー画像のアスペクト比をあわせる
            fitImageToRatio(imageRatio);
        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Debug timing for the preview starts here and ends in onResume, covering view creation.
        getActivity();
        DebugAction action = DebugAction.LINK_HANDLER_ARVIEWER_PREVIEW;
        DebugLogger.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity();
        DebugAction action = DebugAction.LINK_HANDLER_ARVIEWER_PREVIEW;
        DebugLogger.end();
    }
}

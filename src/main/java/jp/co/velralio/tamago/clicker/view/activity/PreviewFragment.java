/*
 * Shows a captured image for review, lets the user save and then share it, and removes the screen
 * afterwards. Subclasses build the view in createContentView and produce the saved image in
 * getImageUri. This class wires the retake and save buttons, sizes the image frame to the image's
 * aspect ratio, and runs the dialogs. A save goes through an optional storage-permission check to
 * saveImage, whose SaveImageTask result opens either a share dialog or a failure dialog that
 * closes the screen. The saving, saveTask and outputUri fields carry state between these steps.
 */
package jp.co.velralio.tamago.clicker.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.storage.ImageSaver;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.config.PreferenceHelper;
import jp.co.velralio.tamago.clicker.controller.support.ui.DialogUtil;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDKFileProvider;
import jp.co.velralio.tamago.clicker.view.ARViewerActivity;

/**
 * The preview fragment class which can be sub classed by specific previews.
 */
public abstract class PreviewFragment extends Fragment {
	private static final String TAG = PreviewFragment.class.getSimpleName();

	/**
	 * These views must be assigned by createContentView: onCreateView reaches the two buttons
	 * right after it returns, and fitImageToRatio reads imageFrame, imageContainer, panel and
	 * saveButton.
	 */
	public FrameLayout imageFrame;
	public FrameLayout imageContainer;
	public FrameLayout progressOverlay;
	public LinearLayout panel;
	public ImageButton saveButton;
	public ImageButton retakeButton;
	/**
	 * Created at most once and never reset, so only the first saveImage call starts a task; later
	 * calls only set saving and show the overlay.
	 */
	private SaveImageTask saveTask;
	/**
	 * While true, showConfirmDialog does nothing, so retake and discard are blocked from the start
	 * of a save until the share dialog is answered.
	 */
	public boolean saving;
	/**
	 * Written by doInBackground on the worker thread and read later by shareImage on the main
	 * thread; it is cleared after sharing.
	 */
	private Uri outputUri;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The subclass must have set retakeButton and saveButton by now, or the listener calls
		// below throw.
		View v = createContentView(inflater, container, savedInstanceState);
		retakeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				retake();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveWithPermission();
			}
		});
		return v;
	}

	/**
	 * Called when user taps on save button.
	 */
	private void saveWithPermission() {
        // When no runtime check is needed, the method goes straight to saveImage.
        if (AppEnvironment.needsRuntimePermissions()) {
           Activity activity = this.getActivity();
            boolean isGranted =
                activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!isGranted) {
                SharedPreferences preferences = PreferenceHelper.getPreferences(activity);
                // A missing key counts as false, so the rationale only appears once the preference
                // has been stored as true.
                boolean showRationale = preferences.contains("pref_should_show_storage_rationale")
                    && preferences.getBoolean("pref_should_show_storage_rationale", true);

                String appName = ResourceHelper.getAppName(activity);
                String rationale = null;
                if (showRationale) {
                    rationale = this.getString(
                        ResourceHelper.getResourceId(activity,
                            "zclicker_ids_err_msg_write_external_storage_permission_not_granted_save_image",
                            ResourceType.STRING), appName);
                }

                // Request code 3; dismissing or cancelling this dialog cleans up and closes. The
                // return means no save happens in this method after a request.
                DialogUtil.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    3, rationale, activity,
                    new CleanupClickListener(), new CleanupCancelListener());
                return;
            }
        }
        saveImage();
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container,
												 Bundle savedInstanceState);

	/**
	 * Called when re-take button is clicked.
	 */
	public void retake() {
		showConfirmDialog(false);
	}

	/**
	 * Setting the view's layout parameters to fit the image dimensions.
	 *
	 * @param ratio The height-width ratio parameter that is reverse-calculated
	 *              from calculated source dimensions.
	 */
    public final void fitImageToRatio(final float ratio) {
        // Posting defers the sizing to a later message on this thread's looper, after the work
        // already queued there.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
			public void run() {
				int panelHeight = 0;
				int pixelOffset = 0;
                ViewGroup.MarginLayoutParams container = (ViewGroup.MarginLayoutParams) imageFrame.getLayoutParams();
                // Container aspect as height over width, compared with the image's ratio, which is
                // in the same form. A 1080x1600 container gives about 1.48.
                float ratioRef = (float) imageContainer.getHeight() / imageContainer.getWidth();
                // The image is wider than the container relative to height, so it fills the width.
                // With ratio 0.75 and width 1080, the height is 810. With a 300 px panel,
                // contentOffset is 300+810-1600 = -490 and the top margin becomes 245. With a 900
                // px panel, the offset is +110 and the panel shrinks to 1600-810 = 790.
                if (ratio < ratioRef) {
                    pixelOffset = (int) (imageContainer.getWidth() * ratio);
                    container.width = imageContainer.getWidth();
                    panelHeight = panel.getHeight();
					int contentOffset = panelHeight + pixelOffset - imageContainer.getHeight();
					container.height = pixelOffset;
					if (contentOffset > 0) {
						int buttonHeight = saveButton.getHeight();
						ViewGroup.LayoutParams panelParams = panel.getLayoutParams();
						panelParams.height = imageContainer.getHeight() - pixelOffset;
						panel.setLayoutParams(panelParams);
						// A panel no taller than the save button loses its top and bottom padding
						// to leave room for the button.
						if (panelParams.height <= buttonHeight) {
							panel.setPadding(panel.getPaddingLeft(), 0, panel.getPaddingRight(), 0);
						}
					} else if (contentOffset < 0) {
						container.topMargin = Math.abs(contentOffset) / 2;
					}
                    imageFrame.setLayoutParams(container);
                } else if (ratio > ratioRef) {
                    pixelOffset = imageContainer.getHeight();
                    container.width = (int) (imageContainer.getHeight() / ratio);
 					container.height = pixelOffset;
                    int xOffset = imageContainer.getWidth() - container.width;
                    imageFrame.setLayoutParams(container);
                    if (xOffset > 0) {
                        container.leftMargin = xOffset / 2;
                    }
                }
                panel.setVisibility(View.VISIBLE);
            }
        });
    }
    /**
     * Shows confirm dialog when retaking or discarding the preview image.
     */
    public final void showConfirmDialog(boolean forDiscard) {
        // Ignored while a save is in progress.
        if (saving) {
            return;
        }
    	if (forDiscard) {
			// Discard closes the whole host activity through DiscardClickListener; the retake
			// branch only removes this fragment.
			DialogUtil.showAlertDialog(this.getActivity(), new DiscardClickListener(), null,
				this.getString(
					ResourceHelper.getResourceId(this.getActivity(),
						"zclicker_ids_conf_discard_image", ResourceType.STRING)),
				ResourceHelper.getResourceId(this.getActivity(), "zclicker_ids_lbl_ok",
					ResourceType.STRING),
				ResourceHelper.getResourceId(this.getActivity(), "zclicker_ids_lbl_cancel",
					ResourceType.STRING));
		} else {
			DialogUtil.showAlertDialog(this.getActivity(), new ConfirmRetakeListener(), null,
					this.getString(
						ResourceHelper.getResourceId(this.getActivity(),
							"zclicker_ids_conf_retake", ResourceType.STRING)),
					ResourceHelper.getResourceId(this.getActivity(), "zclicker_ids_lbl_ok", ResourceType.STRING),
					ResourceHelper.getResourceId(this.getActivity(), "zclicker_ids_lbl_cancel", ResourceType.STRING));
		}
    }



    /**
     * Deletes the temporary image files and removes this fragment.
     */
	public final void cleanupAndClose() {
        ImageSaver.deleteTempImage(this.getActivity(), "tempOutputImage.jpg");
        ImageSaver.deleteTempImage(this.getActivity(), "tempGalleryImage.png");
        // Null when the fragment is not attached, in which case the temp files are still deleted
        // but the fragment stays.
        FragmentManager fragmentManager = this.getFragmentManager();
		if (fragmentManager != null) {
			// The fragment is removed explicitly and the back stack is also popped, so the preview
			// entry added with it is dropped as well.
			fragmentManager.beginTransaction().remove(this).commit();
			fragmentManager.popBackStack();
		}
	}

    /**
     * Saves the preview image.
     */
	public final void saveImage() {
		// Set before the task starts so the confirm dialogs are blocked at once.
		saving = true;
		progressOverlay.setVisibility(View.VISIBLE);
		if (saveTask == null) {
			saveTask = new SaveImageTask();
			saveTask.execute();
		}
	}

	/**
	 * Gets the preview image URI.
	 *
	 * @return The preview image URI.
	 */
	public abstract Uri getImageUri();

	/**
	 * An AsycTask to save the image from gallery image URI.
	 */
	private final class SaveImageTask extends AsyncTask<Object, Object, Boolean> {

		/**
		 * Called when the save task execution ends.
		 *
		 * @param result The result value to be passed next step.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A fragment left or re-created during the save has no screen to show the result on.
			if (!isAdded()) {
				return;
			}
			// Only reached while attached, so getActivity and getString are usable here.
			progressOverlay.setVisibility(View.GONE);
			// True exactly when getImageUri returned a non-null URI.
			if (result) {
				DialogUtil.showAlertDialog(getActivity(), new ShareClickListener(),
					new ShareCancelListener(), getString(
						ResourceHelper.getResourceId(getActivity(),
							"zclicker_ids_msg_image_saved", ResourceType.STRING)));
			} else {
				DialogUtil.showAlertDialog(getActivity(), new CleanupClickListener(),
					new CleanupCancelListener(), getString(
						ResourceHelper.getResourceId(getActivity(),
							"zclicker_ids_err_msg_failed_to_save_image", ResourceType.STRING)));
			}
			getActivity();
			DebugAction action = DebugAction.LINK_HANDLER_ARVIEWER_SAVE;
			DebugLogger.log();
		}

		/**
		 * Called in order to execute the task.
		 *
		 * @param params variable number of parameters
		 * @return The result to be passed to the next task step.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			// Runs on the background thread, so a subclass's getImageUri must not touch views.
			outputUri = getImageUri();
			return outputUri != null;
		}
	}

    /**
     * OnClickListener for deleting the temporary output image and quit.
     */
	public final class CleanupClickListener implements
	DialogInterface.OnClickListener {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			cleanupAndClose();
		}
    }

	/**
	 * OnCancelListener for deleting the temporary output image and quit.
	 */
	public final class CleanupCancelListener implements
			DialogInterface.OnCancelListener {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			cleanupAndClose();
		}
	}

	/**
	 * OnCancelListener for share dialog.
	 */
	private final class ShareCancelListener implements
		DialogInterface.OnCancelListener {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling the share dialog shares too, the same as a button press.
			saving = false;
			shareImage();
		}
	}

	/**
	 * OnClickListener for share dialog.
	 */
	private final class ShareClickListener implements
		DialogInterface.OnClickListener {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Any button, not only the positive one, goes on to share.
			saving = false;
			shareImage();
		}
	}

	/**
	 * Shares the saved AR image.
	 */
	public final void shareImage() {
		// When outputUri is null, no chooser opens and onActivityResult never fires, so the
		// fragment is not cleaned up on this path.
		if (outputUri != null) {
			Intent intent = ClickerSDKFileProvider
					.createShareIntentForUri(getActivity(), outputUri,
					"image/jpeg");
			try {
				// Request code 257 is matched in onActivityResult to clean up once the chooser
				// returns. When no activity can handle it, the exception is swallowed and the
				// fragment stays.
				startActivityForResult(Intent.createChooser(intent, null), 257);
			} catch (ActivityNotFoundException ignored) {//NOPMD
			}
		}
		// Cleared so a repeated share does nothing.
		outputUri = null;
	}

	/**
	 * Shows a dialog about the storage permission needed to save the image.
	 */
	public final void showStoragePermissionDialog() {
		// Either answer to this dialog deletes the temp images and removes the fragment.
		DialogUtil.showAlertDialog(getActivity(), new CleanupClickListener(),
			new CleanupCancelListener(), getString(
				ResourceHelper.getResourceId(getActivity(),
					"zclicker_ids_msg_storage_permission_save_image",
					ResourceType.STRING)));

	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Cleanup runs for any result code, including a cancelled chooser.
		if (requestCode == 257) {
			cleanupAndClose();
		}
    }

	/**
	 * OnClickListener for deleting the temporary output image and quit.
	 */
	private final class ConfirmRetakeListener implements
	DialogInterface.OnClickListener {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button retakes; any other button leaves the preview as it is.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				cleanupAndClose();
			}
		}
	}

	/**
	 * OnClickListener for deleting the temporary output image and quit.
	 */
	private final class DiscardClickListener implements
			DialogInterface.OnClickListener {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Assumes the host is an ARViewerActivity; any other host throws
				// ClassCastException here.
				ARViewerActivity previewActivity = (ARViewerActivity) getActivity();
				BookmarkClicker.setStartupDone(true);
				previewActivity.deleteTempImage();
				// Deletes the same two temp files as cleanupAndClose, since the fragment is not
				// removed on this path and the activity is closed instead.
				ImageSaver.deleteTempImage(previewActivity, "tempOutputImage.jpg");
				ImageSaver.deleteTempImage(previewActivity, "tempGalleryImage.png");
				previewActivity.closeActivity();
			}
		}
	}
}

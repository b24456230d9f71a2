/*
 * Shows the camera capture screen in portrait and routes input to the capture fragment in its
 * layout: volume keys step the fragment's zoom seek bar, and touches feed its scale and gesture
 * detectors. Each handler looks the fragment up by id instead of keeping a reference.
 * canShowReview answers false while a capture is pending or one of the fragment's dialogs is up.
 */
package jp.co.velralio.tamago.clicker.view;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import jp.co.velralio.tamago.clicker.controller.scheme.UrlSchemeSettings;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.debug.DebugAction;
import jp.co.velralio.tamago.clicker.debug.DebugLogger;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.CameraCaptureFragment;
import jp.co.velralio.tamago.clicker.view.fragment.PreviewRestartRunnable;

public final class CameraCaptureActivity extends ClickerBaseActivity {

  @Override
  public final void setupContent(final Bundle savedInstanceState) {
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    this.setContentView(ResourceHelper.getResourceId(this,
            "zclicker_activity_cameracapture", ResourceType.LAYOUT));
  }

  @Override
  public final void onContentReady() {
    final CameraCaptureFragment cameraCaptureFragment =
        (CameraCaptureFragment) this.getSupportFragmentManager().findFragmentById(ResourceHelper.getResourceId(
                this, "zclicker_fragment_cameracapture", ResourceType.VIEW));

    cameraCaptureFragment.getActivity();
    final DebugAction debugAction = DebugAction.CAMERA_SWITCH;
    DebugLogger.begin();
    // A preview restart is queued to run after this method returns, while a preview already shown
    // is refreshed at once; both happen between the debug logger's begin and end calls.
    new Handler().post(new PreviewRestartRunnable(cameraCaptureFragment));
    if (cameraCaptureFragment.previewShown) {
      cameraCaptureFragment.refreshPreview();
    }
    cameraCaptureFragment.getActivity();
    DebugLogger.end();
  }

  @Override
  public final void onContentDetached() {
    this.getSupportFragmentManager().findFragmentById(ResourceHelper.getResourceId(
            this, "zclicker_fragment_cameracapture", ResourceType.VIEW));
  }

  @Override
  public final boolean canShowReview() {
    // An invalid URL scheme setting rules out review before the fragment is consulted.
    if (UrlSchemeSettings.getInstance().invalidScheme) {
      return false;
    }

    CameraCaptureFragment fragment = (CameraCaptureFragment) this.getSupportFragmentManager().findFragmentById(
        ResourceHelper.getResourceId(this, "zclicker_fragment_cameracapture", ResourceType.VIEW));
    if (fragment == null) {
      return false;
    }

    // With the preview shown, a requested capture or a visible collection or error dialog blocks
    // review; with no preview shown, review is allowed.
    if (fragment.previewShown) {
      if (fragment.captureRequested) {
        return false;
      } else {
        AlertDialog dialog = fragment.collectionDialog;
        if (dialog != null && dialog.isShowing()) {
          return false;
        }
        dialog = fragment.errorDialog != null ? (AlertDialog) fragment.errorDialog.getDialog() : null;
        if (dialog != null && dialog.isShowing()) {
          return false;
        }
      }
    }

    return true;
  }

  @Override
  public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
    boolean handled = false;
    final CameraCaptureFragment fragment =
            (CameraCaptureFragment) this.getSupportFragmentManager().findFragmentById(ResourceHelper
                    .getResourceId(this, "zclicker_fragment_cameracapture", ResourceType.VIEW));
    // Volume keys act as zoom only when the fragment reports zoom as available; each press moves
    // the seek bar by one step and marks zoom active, and the key is consumed so it does not reach
    // the base class.
    if (fragment != null && fragment.zoomAvailable) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
          fragment.zoomSeekBar.setProgress(fragment.zoomSeekBar.getProgress() + 1);
          fragment.zoomActive = true;
          handled = true;
          break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
          fragment.zoomSeekBar.setProgress(fragment.zoomSeekBar.getProgress() - 1);
          fragment.zoomActive = true;
          handled = true;
          break;
        default:
          break;
      }
    }

    if (!handled) {
      handled = super.onKeyDown(keyCode, event);
    }

    return handled;
  }

  @Override
  public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
    boolean handled = false;
    final CameraCaptureFragment fragment =
            (CameraCaptureFragment) this.getSupportFragmentManager().findFragmentById(ResourceHelper
                    .getResourceId(this, "zclicker_fragment_cameracapture", ResourceType.VIEW));
    // Releasing either volume key ends the zoom gesture; other keys, or a fragment without zoom,
    // fall through to the base class.
    if (fragment != null && fragment.zoomAvailable) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
          fragment.finishZoomGesture();
          handled = true;
          break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
          fragment.finishZoomGesture();
          handled = true;
          break;
        default:
          break;
      }
    }

    if (!handled) {
      handled = super.onKeyUp(keyCode, event);
    }

    return handled;
  }

  @Override
  public final boolean onTouchEvent(final MotionEvent event) {
    boolean scaled = false;
    boolean gestured = false;
    final CameraCaptureFragment fragment =
            (CameraCaptureFragment) this.getSupportFragmentManager().findFragmentById(ResourceHelper
                    .getResourceId(this, "zclicker_fragment_cameracapture", ResourceType.VIEW));
    // The scale detector sees the event first; gestured also counts a scale, but only when a
    // gesture detector exists, so the return checks both flags.
    if (event != null) {
      if (fragment.scaleDetector != null) {
        scaled = fragment.scaleDetector.onTouchEvent(event);
      }
      if (fragment.gestureDetector != null) {
        gestured = fragment.gestureDetector.onTouchEvent(event) || scaled;
      }

      // A finger lift ends zoom only after the fragment has flagged the end of a pinch, and that
      // flag is reset so the gesture is finished once.
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_UP:
          if (fragment.zoomActive && fragment.scaleEnded) {
            fragment.scaleEnded = false;
            fragment.finishZoomGesture();
          }
          break;
        default:
          break;
      }
    }

    return gestured || scaled || super.onTouchEvent(event);
  }

}

/*
 * Restarts the fragment's camera preview by hiding its SurfaceView and showing it again only if
 * the fragment is resumed, keeping previewShown equal to the outcome.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.view.View;

public final class PreviewRestartRunnable implements Runnable {

    public final CameraCaptureFragment fragment;

    public PreviewRestartRunnable(CameraCaptureFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.surfaceView.setVisibility(View.GONE);
        if (fragment.isResumed()) {
            fragment.surfaceView.setVisibility(View.VISIBLE);
        }
        fragment.previewShown = fragment.isResumed();
    }
}

/*
 * Runs on the main thread after a failed merge: it hides the fragment's preview surface and shows
 * it again only when the fragment is resumed, so a paused fragment keeps it hidden.
 */
package jp.co.velralio.tamago.clicker.view.fragment;

import android.view.View;

/**
 * 画像の生成に失敗した際にプレビューの表示を切り替える.
 */
public final class PreviewVisibilityRunnable implements Runnable {

    private final ARViewerCameraFragment fragment;

    public PreviewVisibilityRunnable(ARViewerCameraFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * プレビューの表示を切り替える.
     */
    @Override
    public void run() {
        ARViewerCameraFragment.getSurfaceView(fragment).setVisibility(View.GONE);
        if (fragment.isResumed()) {
            ARViewerCameraFragment.getSurfaceView(fragment).setVisibility(View.VISIBLE);
        }
    }
}

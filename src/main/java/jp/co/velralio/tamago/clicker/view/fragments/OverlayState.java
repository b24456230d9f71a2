package jp.co.velralio.tamago.clicker.view.fragments;

/**
 * Whether a screen-blocking overlay is shown, read by AppEnvironment.isBlockingScreenShown.
 */
public final class OverlayState {
    public static boolean shown = false;

    private OverlayState() {
    }
}

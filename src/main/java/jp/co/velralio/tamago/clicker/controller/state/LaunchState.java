package jp.co.velralio.tamago.clicker.controller.state;

/**
 * What the next start of the main tabs should open, read by AppEnvironment.startMainTabs.
 */
public final class LaunchState {
    private static LaunchState instance;

    /**
     * Tag of the tab to show first; null or empty for the default tab.
     */
    public String pendingScreen;

    /**
     * A pending camera search; when set and no screen is pending, the camera tab is shown.
     */
    public String cameraQuery;

    private LaunchState() {
    }

    public static LaunchState getInstance() {
        if (instance == null) {
            instance = new LaunchState();
        }
        return instance;
    }
}

package jp.co.velralio.tamago.clicker.view.custom;

/**
 * Reload request of a web tab (WebTabFragment.homeState / howToState). The reasons are set from
 * outside; takeRequest() tells the tab on resume whether to load its start URL again, and reset()
 * clears everything once that load has been started.
 */
public class FullscreenState {

    /** A reload asked for by a settings change that the tab's URL depends on. */
    public boolean requested;

    /** Set by takeRequest when a location change or a pause of the clicker is pending. */
    public boolean scheduled;

    /** A new location fix may change the location placeholders of the tab's URL. */
    public boolean needsReload;

    /** The clicker left the foreground; the tab shows fresh content on its return. */
    public boolean paused;

    /**
     * @return true when the tab has to reload its start URL
     */
    public boolean takeRequest() {
        if (needsReload || paused) {
            scheduled = true;
        }
        return requested || scheduled;
    }

    public void reset() {
        requested = false;
        scheduled = false;
        needsReload = false;
        paused = false;
    }
}

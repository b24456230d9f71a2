package jp.co.velralio.tamago.clicker.controller.gesture;

/**
 * State of the touch that HotspotLinksView follows: the pointer that went down, where it went
 * down, and its last two positions.
 */
public class TouchTracker {

    public boolean tracking;
    public boolean moved;
    public boolean handled;
    public int pointerIndex;
    public int downX;
    public int downY;
    public int previousX;
    public int previousY;
    public int currentX;
    public int currentY;

    public TouchTracker() {
        reset();
    }

    /**
     * Ends the touch; the next down starts a new one.
     */
    public void reset() {
        tracking = false;
        moved = false;
        handled = false;
        pointerIndex = -1;
        downX = 0;
        downY = 0;
        previousX = 0;
        previousY = 0;
        currentX = 0;
        currentY = 0;
    }
}

/*
 * Sizes and places one animated GIF marker in a view group. The constructors read the screen size,
 * the title and status bar heights and a link background width once, then add a GifView child.
 * onLayout scales a fixed marker size to the screen space those values leave, shrinks it further
 * if it overflows the group, and pins it to the top-left corner.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.controller.support.ui.ScreenUtil;

/**
 * Custom ViewGroup which draws hotspot marker.
 * 
 */
public class HotspotView extends ViewGroup {
    private int pageLinkBackgroundWidth;
    private int titleBarHeight;
    private int statusBarHeight;
    private int reservedHeight;
    private Point screenSize;
    private GifView gifView;

    public HotspotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public HotspotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HotspotView(Context context) {
        super(context);
        init();
    }

    private void init() {
        screenSize = ScreenUtil.getDisplaySize(this.getContext());
        titleBarHeight = getContext().getResources().getDimensionPixelSize(
                ResourceHelper.getResourceId(
                        this.getContext(), "zclicker_titlebar_height", ResourceType.DIMENSION));
        statusBarHeight = ScreenUtil.getStatusBarHeight(this.getContext());
        reservedHeight = titleBarHeight + statusBarHeight;
        pageLinkBackgroundWidth = getContext().getResources().getDimensionPixelSize(
                ResourceHelper.getResourceId(this.getContext(), "zclicker_page_display_link_bg_width", ResourceType.DIMENSION));
        gifView = new GifView(this.getContext());
        this.addView(gifView);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int parentWidth = r - l;
        int parentHeight = b - t;

        Point p = new Point();

        // Taking the smaller of the two ratios keeps the marker's proportions. For example, a
        // 1080x1920 screen with an 88 px link width and 170 px reserved gives 4.0 and 5.0, so the
        // ratio is 4.0.
        double ratioW = (screenSize.x - pageLinkBackgroundWidth) / 248.0;
        double ratioH = (screenSize.y - reservedHeight) / 350.0;
        double ratio = Math.min(ratioW, ratioH);
        // At ratio 4.0 this gives a 124 by 116 px marker.
        p.x = (int) (31 * ratio);
        p.y = (int) (350 / 12.0 * ratio);
        // If the marker is too big for the group, it is scaled down again; a 100x200 group gives a
        // 100 by 93 marker, since compound assignment truncates to int.
        if ((p.x > parentWidth) || (p.y > parentHeight)) {
            ratioW = parentWidth / (double) p.x;
            ratioH = parentHeight / (double) p.y;
            ratio = Math.min(ratioW, ratioH);
            p.x *= ratio;
            p.y *= ratio;
        }
        gifView.layout(0, 0, p.x, p.y);
    }

    /**
     * @param visible true if you want to make visible
     */
    public void setGifVisibility(boolean visible) {
        // INVISIBLE keeps the marker's layout space, unlike GONE.
        gifView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

}

/*
 * Shows a hotspot's links as a vertical stack of bars pinned to the right edge. Each bar is either
 * expanded to full width or retracted so that only a narrow strip shows. Setting a hotspot
 * inflates one bar per valid link. onLayout then works out sizes from dimension resources and the
 * container size, centers or scrolls the stack, and places each bar according to expandedStates.
 * onInterceptTouchEvent follows gestures over the stack to scroll it and to expand or collapse
 * bars on horizontal swipes, with staggered slide animations. Icon touches and action button
 * clicks go to the item and action listeners.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.gesture.TouchTracker;
import jp.co.velralio.tamago.clicker.controller.support.LocalizedWording;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.controller.support.config.JsonConfig;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.model.Hotspot;
import jp.co.velralio.tamago.clicker.model.Link;

public final class HotspotLinksView extends ViewGroup implements View.OnClickListener, View.OnTouchListener {

    /**
     * Receives the Link stored on an action button's tag, together with the button that was
     * clicked.
     */
    public interface OnActionClickListener {
        void onActionClick(Link link, View view);
    }

    public int itemSpacing;
    public int itemHeight;
    public int textMarginLeft;
    public int itemWidth;
    public int retractedWidth;
    public int actionButtonWidth;
    public AdapterView.OnItemClickListener itemClickListener;
    public OnActionClickListener actionClickListener;
    public Hotspot hotspot;
    /**
     * Delay in milliseconds added per bar when several bar animations are started together. With
     * 25, bar 3 starts 75 ms after bar 0 in applyExpandedState.
     */
    public int staggerDelay = 25;
    /**
     * Fractions of the retracted width and item height used to size the location indicator and its
     * left margin in layoutItems.
     */
    public double iconScale = 0.5d;
    public double iconMarginScale = 0.55d;
    public int swipeThreshold;
    /**
     * Expanded flag per position, where true means full width. Positions with no entry read as
     * false, so getItemWidth treats them as retracted.
     */
    public SparseBooleanArray expandedStates = new SparseBooleanArray();
    /**
     * Optional button whose background and image are switched between the expand and collapse
     * drawables when bars change state.
     */
    public ImageButton expandButton = null;
    public List<View> linkViews = new ArrayList<>();
    public int containerWidth = 0;
    public int containerHeight = 0;
    /**
     * Upper limit for the stack's top offset in pixels. The value -1 means no limit, and any
     * negative value is ignored.
     */
    public int preferredY = -1;
    public int startOffset = 0;
    /**
     * Despite its name, this holds the vertical scroll amount in pixels. It is kept between 0 and
     * maxScroll and is subtracted from every bar's top.
     */
    public int scrollX = 0;
    public int maxScroll = 0;
    public boolean scrollable = false;
    public TouchTracker touchTracker = new TouchTracker();
    /**
     * Position of the bar under the finger at the start of the current gesture, or -1 when there
     * is none.
     */
    public int pressedIndex = -1;
    /**
     * Time of the last accepted icon release, taken from SystemClock.elapsedRealtime, used to
     * debounce releases in onTouch.
     */
    public long lastClickTime = 0;
    /**
     * Band of raw screen Y coordinates 10 px above and below the press point. A release outside
     * this band does not count as a click.
     */
    public float touchTopY;
    public float touchBottomY;

    public HotspotLinksView(Context context) {
        super(context);
        // At construction containerWidth is still 0 and hotspot is null. So the sizes here come
        // only from the resources, and the rebuild adds no bars. onLayout recomputes everything
        // once the real size is known.
        this.loadDimensions();
        this.rebuildLinks();
    }

    public HotspotLinksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.loadDimensions();
        this.rebuildLinks();
    }

    public HotspotLinksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.loadDimensions();
        this.rebuildLinks();
    }

    /**
     * Stacks bars from startOffset with one item height plus one spacing per step, then shifts
     * them up by the scroll amount. Example: offset 90, height 100, spacing 10, scroll 0 gives
     * position 2 a top of 310.
     */
    private int getItemTop(int positionInModel) {
        return this.startOffset + ((this.itemHeight + this.itemSpacing) * positionInModel) - this.scrollX;
    }

    private void loadDimensions() {
        // Skipped in the layout editor, which leaves every size at 0. Outside the editor the
        // context must be an Activity because of the cast.
        if (!isInEditMode()) {
            Resources resources = ((Activity) getContext()).getResources();
            Drawable background = resources.getDrawable(ResourceHelper.getResourceId(this.getContext(), "zclicker_link_bar_email", ResourceType.DRAWABLE));
            double scale = (double) resources.getDimensionPixelSize(ResourceHelper.getResourceId(this.getContext(), "zclicker_page_display_link_size_multipler", ResourceType.DIMENSION)) / resources.getDimensionPixelSize(ResourceHelper.getResourceId(this.getContext(), "zclicker_page_display_link_size_divider", ResourceType.DIMENSION));
            int barWidth = resources.getDimensionPixelSize(ResourceHelper.getResourceId(this.getContext(), "zclicker_page_display_link_bar_width", ResourceType.DIMENSION));
            int barTextMarginLeft = resources.getDimensionPixelSize(ResourceHelper.getResourceId(this.getContext(), "zclicker_page_display_link_bar_text_margin_left", ResourceType.DIMENSION));
            int barTextMarginRight = resources.getDimensionPixelSize(ResourceHelper.getResourceId(this.getContext(), "zclicker_page_display_link_bar_text_margin_right", ResourceType.DIMENSION));
            int pageMarginLeft = resources.getDimensionPixelSize(ResourceHelper.getResourceId(this.getContext(), "zclicker_page_display_margin_left", ResourceType.DIMENSION));
            int maxWidth = resources.getDimensionPixelSize(ResourceHelper.getResourceId(this.getContext(), "zclicker_page_display_max_width", ResourceType.DIMENSION));
            int linkWidth = resources.getDimensionPixelSize(ResourceHelper.getResourceId(this.getContext(), "zclicker_page_display_link_width", ResourceType.DIMENSION));
            int linkRetracted = resources.getDimensionPixelSize(ResourceHelper.getResourceId(this.getContext(), "zclicker_page_display_link_retracted", ResourceType.DIMENSION));
            int linkSpacing = resources.getDimensionPixelSize(ResourceHelper.getResourceId(this.getContext(), "zclicker_page_display_link_spacing", ResourceType.DIMENSION));
            // Clamps the bar width: at least the link width, at most the max width, and then
            // scaled. When the link width exceeds the max width, min wins. Before the first layout
            // containerWidth is 0, so the link width alone is used.
            this.itemWidth = Math.max(linkWidth, this.containerWidth - pageMarginLeft);
            this.itemWidth = Math.min(this.itemWidth, maxWidth);
            this.itemWidth = (int) (this.itemWidth * scale);
            // Retracted width and text margin keep the same ratio to the bar width that the
            // resource values have to the bar resource width.
            this.retractedWidth = (this.itemWidth * linkRetracted) / barWidth;
            this.textMarginLeft = (this.itemWidth * barTextMarginLeft) / barWidth;
            this.actionButtonWidth = (int) (((barTextMarginRight * this.itemWidth) / barWidth) * scale);
            // Keeps the background drawable's aspect ratio. For example, a 600x100 drawable with a
            // 300 px bar width gives an item height of 50.
            this.itemHeight = (this.itemWidth * background.getIntrinsicHeight()) / background.getIntrinsicWidth();
            this.itemSpacing = (int) (linkSpacing * scale);
            // A horizontal drag must exceed half the retracted width to count as a swipe. With a
            // 60 px strip, that is more than 30 px.
            this.swipeThreshold = this.retractedWidth / 2;
        }
    }


    /**
     * Removes the previous bars, clears the expanded flags and the touch state, then inflates one
     * bar per valid link. Finally it recomputes the stack metrics and positions the bars.
     */
    private void rebuildLinks() {
        for (View view : this.linkViews) {
            removeView(view);
        }
        this.linkViews.clear();
        this.expandedStates.clear();
        this.touchTracker.reset();
        if (this.hotspot != null) {
            for (int i = 0; i < this.hotspot.links.size(); i++) {
                Link link = null;
                if (this.hotspot.links.size() > i) {
                    link = this.hotspot.links.get(i);
                }
                if (link != null && Link.isValid(link)) {
                    // Each bar is inflated without a parent, so the layout's root params are not
                    // applied. Size and position are set in onMeasure and layoutItems.
                    View itemView = ((LayoutInflater) ((Activity) getContext()).getSystemService("layout_inflater")).inflate(ResourceHelper.getResourceId(this.getContext(), "zclicker_view_clickablelink", ResourceType.LAYOUT), (ViewGroup) null, false);
                    TextView textView = (TextView) itemView.findViewById(ResourceHelper.getResourceId(this.getContext(), "zclicker_bookmarkName", ResourceType.VIEW));
                    textView.setText(StringUtil.replaceCaretWithNewline(LocalizedWording.localize(link.title)));
                    ImageView imageView = (ImageView) itemView.findViewById(ResourceHelper.getResourceId(this.getContext(), "zclicker_buttonControl", ResourceType.VIEW));
                    // The icon's tag holds the index into hotspot.links, not into linkViews.
                    // onTouch passes it on as the clicked position.
                    imageView.setTag(Integer.valueOf(i));
                    imageView.setImageResource(Link.getIconResource(getContext(), link));
                    imageView.setFocusable(true);
                    imageView.setOnTouchListener(this);
                    ImageView actionButton = (ImageButton) itemView.findViewById(ResourceHelper.getResourceId(this.getContext(), "zclicker_actionButton", ResourceType.VIEW));
                    // The action button's tag holds the Link itself, which onClick reads back.
                    actionButton.setTag(link);
                    actionButton.setOnClickListener(this);
                    if (link.isActionDisabled(this.getContext())) {
                        actionButton.setVisibility(View.GONE);
                    }
                    if (link.isBookmarked()) {
                        actionButton.setBackgroundResource(ResourceHelper.getResourceId(this.getContext(), "zclicker_selector_bar_action_bookmark_on_states", ResourceType.DRAWABLE));
                    } else {
                        actionButton.setBackgroundResource(ResourceHelper.getResourceId(this.getContext(), "zclicker_selector_bar_action_bookmark_off_states", ResourceType.DRAWABLE));
                    }
                    addView(itemView);
                    this.linkViews.add(itemView);
                    // Called after the bar is added, so it can undo the add for a marked link that
                    // is not nearby.
                    this.updateLinkView(link, itemView);
                }
            }
            // Every model index starts expanded, including indexes of links that were skipped as
            // invalid.
            for (int index = 0; index < this.hotspot.links.size(); index++) {
                this.expandedStates.put(index, true);
            }
        }
        updateLayoutMetrics();
        layoutItems();
    }

    /**
     * Computes the total stack height, n items plus n-1 spacings, and centers the stack in the
     * container. Example: 3 bars of 100 with spacing 10 give 320. In a 500 px container the offset
     * is 250 - 160 = 90, capped at preferredY when one is set. In a 300 px container the stack is
     * scrollable with maxScroll 20, and the offset becomes 0.
     */
    private void updateLayoutMetrics() {
        int size = (this.linkViews.size() * this.itemHeight) + ((this.linkViews.size() - 1) * this.itemSpacing);
        this.startOffset = (this.containerHeight / 2) - (size / 2);
        if (this.preferredY >= 0) {
            this.startOffset = Math.min(this.startOffset, this.preferredY);
        }
        // The scroll amount is reset here, so every layout pass and every rebuild returns the
        // stack to its top.
        this.scrollX = 0;
        this.scrollable = size > this.containerHeight;
        this.maxScroll = size - containerHeight;
        this.scrollX = 0;
        if (this.scrollable) {
            this.startOffset = 0;
        }
    }

    /**
     * A marked link shows its location indicator only when it is nearby. A marked link that is not
     * nearby has its bar removed entirely. An unmarked link hides the indicator.
     */
    private void updateLinkView(Link link, View view) {
        ImageView imageView = (ImageView) view.findViewById(ResourceHelper.getResourceId(this.getContext(), "zclicker_gpsIndicator", ResourceType.VIEW));
        if (link.isMarked()) {
            if (!link.nearby) {
                this.linkViews.remove(view);
                removeView(view);
                return;
            }
            imageView.setVisibility(View.VISIBLE);
            return;
        }
        imageView.setVisibility(View.GONE);
    }

    /**
     * Hit-tests positions in linkViews order and returns the first bar containing the point, or
     * -1. Each hit box is a full item width starting at the bar's left edge, so a retracted bar's
     * box reaches past the right edge of the container.
     */
    private int indexAt(int x, int y) {
        for (int i = 0; i < this.linkViews.size(); i++) {
            int itemWidth = this.getItemWidth(i);
            int itemTop = this.getItemTop(i);
            if (new Rect(this.containerWidth - itemWidth, itemTop, (this.containerWidth - itemWidth) + this.itemWidth, this.itemHeight + itemTop).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    private int getItemWidth(int positionInModel) {
        return this.expandedStates.get(positionInModel) ? this.itemWidth : this.retractedWidth;
    }

    /**
     * Sends an ACTION_CANCEL event (action code 3) to every bar so that no pressed state is left
     * behind after a swipe has changed the layout.
     */
    private void cancelTouches() {
        for (View view : this.linkViews) {
            MotionEvent cancelEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 3, 0.0f, 0.0f, 0);
            view.dispatchTouchEvent(cancelEvent);
            cancelEvent.recycle();
        }
        this.pressedIndex = -1;
    }

    /**
     * layoutItems has already moved the bar to its retracted position. The animation therefore
     * starts (itemWidth - retractedWidth) to the left, where the bar was drawn, and slides it
     * right into place. With widths 300 and 60 it starts at -240. Fill-after keeps the final
     * frame.
     */
    public final void collapseItem(int positionInModel, long startOffset) {
        View item = this.linkViews.get(positionInModel);
        int i = (this.itemWidth - this.retractedWidth) * (-1);
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(i, 0.0f, 0.0f, 0.0f);
        translateAnimation.setDuration(250L);
        translateAnimation.setStartOffset(startOffset);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillEnabled(true);
        animationSet.setFillAfter(true);
        item.clearAnimation();
        item.startAnimation(animationSet);
    }

    /**
     * The mirror of collapseItem. The bar is already laid out expanded, so the animation starts at
     * the retracted position, +240 px for widths 300 and 60, and slides left.
     */
    public final void expandItem(int positionInModel, long startOffset) {
        int i = this.itemWidth - this.retractedWidth;
        View item = this.linkViews.get(positionInModel);
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(i, 0.0f, 0.0f, 0.0f);
        translateAnimation.setDuration(250L);
        translateAnimation.setStartOffset(startOffset);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillEnabled(true);
        animationSet.setFillAfter(true);
        item.clearAnimation();
        item.startAnimation(animationSet);
    }

    /**
     * Slides a bar in from offsetX pixels to the right of its laid-out position.
     * applyExpandedState passes the full item width so bars enter from off-screen.
     */
    private void slideItem(int positionInModel, long startOffset, int offsetX) {
        View item = this.linkViews.get(positionInModel);
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(offsetX, 0.0f, 0.0f, 0.0f);
        translateAnimation.setDuration(250L);
        translateAnimation.setStartOffset(startOffset);
        animationSet.addAnimation(translateAnimation);
        animationSet.setFillEnabled(true);
        animationSet.setFillAfter(true);
        item.clearAnimation();
        item.startAnimation(animationSet);
    }

    /**
     * Right-aligns each bar, with its left edge at containerWidth minus its current width. The
     * bar's drawn width is always the full item width, so a retracted bar keeps its size and only
     * its left strip of retractedWidth stays inside the container.
     */
    public final void layoutItems() {
        for (int i = 0; i < this.linkViews.size(); i++) {
            int itemWidth = this.getItemWidth(i);
            int itemTop = this.getItemTop(i);
            View view = this.linkViews.get(i);
            view.layout(this.containerWidth - itemWidth, itemTop, (this.containerWidth - itemWidth) + this.itemWidth, this.itemHeight + itemTop);
            ((ImageButton) view.findViewById(ResourceHelper.getResourceId(this.getContext(), "zclicker_actionButton", ResourceType.VIEW))).getLayoutParams().width = this.actionButtonWidth;
            TextView textView = (TextView) view.findViewById(ResourceHelper.getResourceId(this.getContext(), "zclicker_bookmarkName", ResourceType.VIEW));
            ImageView imageView = (ImageView) view.findViewById(ResourceHelper.getResourceId(this.getContext(), "zclicker_gpsIndicator", ResourceType.VIEW));
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            // The indicator is sized and offset from the retracted width, so it sits inside the
            // strip that stays visible when the bar is retracted.
            layoutParams.width = (int) Math.round(this.retractedWidth * this.iconScale);
            layoutParams.height = (int) Math.round(this.itemHeight * this.iconScale);
            layoutParams.leftMargin = (int) Math.round(this.retractedWidth * this.iconMarginScale);
            FrameLayout.LayoutParams textParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
            textParams.leftMargin = this.textMarginLeft;
            // The right text margin equals the action button width so the title does not run under
            // the button.
            textParams.rightMargin = this.actionButtonWidth;
        }
    }

    /**
     * Reads the ExpandedLinkSettings flag from the raw settings resource. It is true when the key
     * is absent, and also true when there is no context.
     */
    public static boolean isExpandedLinkEnabled(Context context) {
        if (context == null) {
            return true;
        }
        return JsonConfig.getBoolean((String) ResourceHelper.readRawResource(context, "zclicker_settings"), "ExpandedLinkSettings", true);
    }

    /**
     * When expanded links are disabled, every bar is retracted and the expand button shows the
     * expand icon. Otherwise the bars keep their current states. In both cases each bar slides in
     * from the right, staggered by staggerDelay per position.
     */
    public final void applyExpandedState() {
        if (!isExpandedLinkEnabled(getContext())) {
            if (this.expandButton != null) {
                this.expandButton.setBackgroundResource(ResourceHelper.getResourceId(this.getContext(), "zclicker_selector_btn_expand_states", ResourceType.DRAWABLE));
                this.expandButton.setImageResource(ResourceHelper.getResourceId(this.getContext(), "zclicker_selector_btn_expand_states", ResourceType.DRAWABLE));
            }
            for (int i = 0; i < this.linkViews.size(); i++) {
                this.expandedStates.put(i, false);
                // Called after each flag change, so every bar that has been marked retracted is
                // laid out retracted before its animation starts.
                layoutItems();
                slideItem(i, this.staggerDelay * i, this.itemWidth);
            }
            return;
        }
        for (int index = 0; index < this.linkViews.size(); index++) {
            slideItem(index, this.staggerDelay * index, this.itemWidth);
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The real container size is known only here. Dimensions are reloaded because the bar
        // width depends on containerWidth.
        this.containerWidth = right - left;
        this.containerHeight = bottom - top;
        this.loadDimensions();
        this.updateLayoutMetrics();
        this.layoutItems();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view itself takes the default ViewGroup size for the given specs. Each child is then
        // measured to exactly one bar's width and height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSpec = MeasureSpec.makeMeasureSpec(this.itemWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(this.itemHeight, View.MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthSpec, heightSpec);
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Handles only icon views, which must be ClickableImageView instances because of the cast.
        // Action codes 0 and 1 are ACTION_DOWN and ACTION_UP.
        if (view.getId() == ResourceHelper.getResourceId(this.getContext(), "zclicker_buttonControl", ResourceType.VIEW)) {
            ClickableImageView clickableImageView = (ClickableImageView) view;
            switch (motionEvent.getAction() & 255) {
                case 0:
                    // Stores a band of 20 px around the press point. The release must fall inside
                    // this band to count as a click.
                    this.touchTopY = motionEvent.getRawY() - 10.0f;
                    this.touchBottomY = motionEvent.getRawY() + 10.0f;
                    clickableImageView.setImageViewPressed(true, this.getResources().getColor(ResourceHelper.getResourceId(this.getContext(), "zclicker_highlight_transparent", ResourceType.COLOR)));
                    return true;
                case MotionEvent.ACTION_MOVE:
                    clickableImageView.setImageViewPressed(true, 0);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    clickableImageView.setImageViewPressed(false, 0);
                    return true;
                case 1:
                    // Ignore releases that follow the previous click too closely
                    if (SystemClock.elapsedRealtime() - this.lastClickTime < 1200) {
                        clickableImageView.setImageViewPressed(false, 0);
                        return false;
                    }
                    this.lastClickTime = SystemClock.elapsedRealtime();
                    // Fires the item click only when the view reports itself pressed, the release
                    // lies within the vertical band, and a listener is set. The position passed is
                    // the icon's model index tag.
                    if (view.isPressed() && motionEvent.getRawY() >= this.touchTopY && motionEvent.getRawY() <= this.touchBottomY && this.itemClickListener != null) {
                        this.itemClickListener.onItemClick(null, null, (Integer) view.getTag(), 0L);
                    }
                    clickableImageView.setImageViewPressed(false, 0);
                    return false;
            }
        }
        return false;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Records whether a gesture was already being tracked before this event. When false, the
        // current event is the first one of the gesture.
        boolean wasTracking;
        boolean intercept = false;
        TouchTracker touchTracker = this.touchTracker;
        if (touchTracker.tracking) {
            wasTracking = true;
        } else {
            wasTracking = false;
        }
        if (motionEvent != null) {
            // Feeds the event into the tracker. DOWN starts a gesture and seeds all coordinates,
            // MOVE from the same pointer index shifts current into previous, and UP or CANCEL
            // resets the tracker.
            switch (motionEvent.getAction() & 255) {
                case 0:
                    if (!touchTracker.tracking) {
                        touchTracker.tracking = true;
                        touchTracker.moved = false;
                        touchTracker.handled = false;
                        touchTracker.pointerIndex = motionEvent.getActionIndex();
                        touchTracker.downX = (int) motionEvent.getX();
                        touchTracker.downY = (int) motionEvent.getY();
                        touchTracker.previousX = touchTracker.downX;
                        touchTracker.previousY = touchTracker.downY;
                        touchTracker.currentX = touchTracker.downX;
                        touchTracker.currentY = touchTracker.downY;
                        break;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchTracker.tracking && touchTracker.pointerIndex == motionEvent.getActionIndex()) {
                        touchTracker.moved = true;
                        touchTracker.previousX = touchTracker.currentX;
                        touchTracker.previousY = touchTracker.currentY;
                        touchTracker.currentX = (int) motionEvent.getX();
                        touchTracker.currentY = (int) motionEvent.getY();
                        break;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touchTracker.reset();
                    break;
                case 1:
                    if (touchTracker.tracking) {
                        motionEvent.getActionIndex();
                    }
                    touchTracker.reset();
                    break;
            }
        }
        if (this.touchTracker.tracking) {
            int touchX = this.touchTracker.currentX;
            int touchY = this.touchTracker.currentY;
            int indexAt = this.indexAt(touchX, touchY);
            // Keeps tracking when the finger is over a bar, or when the gesture began inside the
            // right strip as wide as a retracted bar.
            if (indexAt != -1 || this.touchTracker.downX > this.containerWidth - this.retractedWidth) {
                intercept = true;
            }
            // Scrolls by the vertical change since the last event, clamped to 0..maxScroll.
            // Example: scroll 15, max 20, finger up 10 px gives 25, which is clamped to 20. This
            // runs before the intercept check, so even a gesture about to be dropped moves the
            // stack once.
            if (this.scrollable) {
                int deltaY = this.touchTracker.previousY - this.touchTracker.currentY;
                if (this.scrollX + deltaY < 0) {
                    this.scrollX = 0;
                } else if (this.scrollX + deltaY > this.maxScroll) {
                    this.scrollX = this.maxScroll;
                } else {
                    this.scrollX += deltaY;
                }
                this.layoutItems();
            }
            if (intercept) {
                // On the first tracked event the bar under the finger becomes the pressed bar.
                // Later events use that bar for swipe checks, even if the finger leaves it.
                if (!wasTracking) {
                    this.pressedIndex = indexAt;
                } else if (this.pressedIndex != -1) {
                    // A pressed index outside linkViews is replaced by a fresh hit test of the
                    // current point.
                    if (this.pressedIndex < 0 || this.pressedIndex >= this.linkViews.size()) {
                        this.pressedIndex = this.indexAt(touchX, touchY);
                    }
                    if (this.pressedIndex != -1) {
                        if (!this.expandedStates.get(this.pressedIndex)) {
                            // Swipe left on a retracted item expands it
                            if (this.touchTracker.downX - this.touchTracker.currentX > this.swipeThreshold) {
                                this.expandedStates.put(this.pressedIndex, true);
                                this.layoutItems();
                                this.expandItem(this.pressedIndex, 0L);
                                this.cancelTouches();
                                if (this.expandButton != null) {
                                    this.expandButton.setBackgroundResource(ResourceHelper.getResourceId(this.getContext(), "zclicker_selector_btn_collapse_states", ResourceType.DRAWABLE));
                                    this.expandButton.setImageResource(ResourceHelper.getResourceId(this.getContext(), "zclicker_selector_btn_collapse_states", ResourceType.DRAWABLE));
                                }
                            }
                        } else if (this.touchTracker.currentX - this.touchTracker.downX > this.swipeThreshold) {
                            // Swipe right on an expanded item collapses all items, staggered outward from it
                            BookmarkClicker.cancelLoadUrl();
                            int belowStep = 0;
                            for (int below = this.pressedIndex + 1; below < this.linkViews.size(); below++) {
                                if (this.expandedStates.get(below, false)) {
                                    this.expandedStates.put(below, false);
                                    this.layoutItems();
                                    this.touchTracker.reset();
                                    // Delay is distance times a step that grows by staggerDelay
                                    // for each bar already collapsed on that side, plus one
                                    // staggerDelay. With 25 and three expanded bars below, the
                                    // delays are 1*0+25=25, 2*25+25=75 and 3*50+25=175 ms.
                                    long belowOffset = (Math.abs(below - this.pressedIndex) * belowStep) + this.staggerDelay;
                                    this.collapseItem(below, belowOffset);
                                    belowStep += this.staggerDelay;
                                }
                            }
                            int aboveStep = 0;
                            for (int above = this.pressedIndex - 1; above >= 0; above--) {
                                if (this.expandedStates.get(above, false)) {
                                    this.expandedStates.put(above, false);
                                    this.layoutItems();
                                    this.touchTracker.reset();
                                    long aboveOffset = (Math.abs(above - this.pressedIndex) * aboveStep) + this.staggerDelay;
                                    this.collapseItem(above, aboveOffset);
                                    aboveStep += this.staggerDelay;
                                }
                            }
                            // The pressed bar collapses after the others have been scheduled. Its
                            // animation starts at once, and the cancel events then clear every
                            // bar's pressed state.
                            this.expandedStates.put(this.pressedIndex, false);
                            this.layoutItems();
                            this.collapseItem(this.pressedIndex, 0L);
                            this.cancelTouches();
                            if (this.expandButton != null) {
                                this.expandButton.setBackgroundResource(ResourceHelper.getResourceId(this.getContext(), "zclicker_selector_btn_expand_states", ResourceType.DRAWABLE));
                                this.expandButton.setImageResource(ResourceHelper.getResourceId(this.getContext(), "zclicker_selector_btn_expand_states", ResourceType.DRAWABLE));
                            }
                        }
                    }
                }
            } else {
                // A gesture that is neither over a bar nor started in the right strip stops being
                // tracked.
                this.touchTracker.reset();
            }
        }
        // The result comes from ViewGroup's default, so the local flag only decides whether
        // tracking continues and does not claim the event stream. Child bars keep receiving the
        // touches.
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public final void onClick(View view) {
        // Action buttons are ImageButtons and carry their Link as the tag. The icon branch checks
        // the icon id, but rebuildLinks gives icons a touch listener rather than a click listener.
        if ((view instanceof ImageButton)) {
            if (view.getId() == ResourceHelper.getResourceId(this.getContext(), "zclicker_buttonControl", ResourceType.VIEW) && this.itemClickListener != null) {
                this.itemClickListener.onItemClick(null, null, (Integer) view.getTag(), 0L);
            }
            if (view.getId() == ResourceHelper.getResourceId(this.getContext(), "zclicker_actionButton", ResourceType.VIEW)) {
                Link link = (Link) view.getTag();
                this.actionClickListener.onActionClick(link, view);
            }
        }
    }

    /**
     * Replaces the shown hotspot and rebuilds all bars at once. A null hotspot leaves the view
     * empty.
     */
    public final void setHotspot(Hotspot hotspot) {
        this.hotspot = hotspot;
        this.rebuildLinks();
    }

    public final void setOnActionClickListener(OnActionClickListener onActionClickListener) {
        this.actionClickListener = onActionClickListener;
    }

    public final void setOnItemClickListener(AdapterView.OnItemClickListener onItemListener) {
        this.itemClickListener = onItemListener;
    }

    /**
     * Stored only; it takes effect at the next layout pass or rebuild, when updateLayoutMetrics
     * runs.
     */
    public final void setPreferredY(int preferredY) {
        this.preferredY = preferredY;
    }

    /**
     * The given button has its icons switched by swipes and by applyExpandedState. It may be null,
     * in which case those updates are skipped.
     */
    public final void setShowHideButton(ImageButton imageButton) {
        this.expandButton = imageButton;
    }

}

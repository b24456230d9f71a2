/*
 * Extends a grid so that a horizontal drag on an item slides in that item's delete button and
 * fades out its action button, and any later touch closes it again. onInterceptTouchEvent records
 * the press point on ACTION_DOWN and, on ACTION_MOVE, asks trySwipe whether a child was dragged
 * far enough. While swiping is set, it routes each touch either to the delete button or to
 * closeSwipe. swiping and swipedView carry the open state between these calls; closeSwipe clears
 * swiping and expects swipedView to be set.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.lang.ref.WeakReference;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

public final class BookmarksGridView extends GridView {

    /**
     * True while one item shows its delete button; only trySwipe sets it and only closeSwipe
     * clears it.
     */
    public boolean swiping = false;

    public View swipedView = null;

    /**
     * Press position in screen pixels shifted up by topOffset; set on ACTION_DOWN and read by
     * trySwipe on later moves.
     */
    public Point touchDownPoint;

    /**
     * Subtracted from both touch and child screen positions, so hit tests compare values in the
     * same frame.
     */
    public int topOffset;



    /**
     * Constructor
     */
    public BookmarksGridView(Context context) {
        super(context);
    }

    /**
     * Constructor
     */
    public BookmarksGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor
     */
    public BookmarksGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTopOffset(int value) {
        topOffset = value;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean allowScrolling = false;
        // Touches inside the open item's delete button go through normal dispatch so the button
        // can be clicked. Any other touch closes the swipe and is consumed by returning true,
        // which also diverts the rest of that gesture to this view's onTouchEvent.
        if (swiping) {
            if (swipedView != null) {

                View delB = swipedView.findViewById(ResourceHelper.getResourceId(getContext(),
                        "zclicker_deleteButton", ResourceType.VIEW));

                if (delB != null) {
                    int[] dp = new int[2];
                    delB.getLocationOnScreen(dp);
                    dp[1] = dp[1] - topOffset;
                    Rect r =
                            new Rect(dp[0], dp[1], dp[0] + delB.getWidth(), dp[1] + delB.getHeight());
                    // Touches on the delete button pass through to the item
                    if (r.contains((int) ev.getRawX(), (int) ev.getRawY() - topOffset)) {
                        return super.onInterceptTouchEvent(ev);
                    }
                }
            }

            closeSwipe(true);
            return true;
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDownPoint =
                        new Point((int) ev.getRawX(), (int) ev.getRawY() - topOffset);

                break;
            case MotionEvent.ACTION_MOVE:
                // Relies on touchDownPoint from an earlier ACTION_DOWN of the same gesture. Once a
                // swipe starts, the move is intercepted, which cancels the child's touch handling.
                allowScrolling = this.trySwipe(ev);

        }

        if (allowScrolling) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Looks for the attached child that contains both the press point and the current point, with
     * a horizontal travel of more than 48 pixels in either direction. For example, a press at x
     * 300 followed by a move to x 240 travels 60 and starts a swipe. The first matching child
     * wins; returns false when none matches.
     */
    private boolean trySwipe(final MotionEvent event) {
        final int[] dp = new int[2];

        for (int i = 0; i < this.getChildCount(); ++i) {
            final View mSwipedView = this.getChildAt(i);
            if (mSwipedView != null) {
                mSwipedView.getLocationOnScreen(dp);
                dp[1] = dp[1] - topOffset;

                final Rect r = new Rect(dp[0], dp[1], dp[0] + mSwipedView.getWidth(),
                        dp[1] + mSwipedView.getHeight());
                final boolean touchedDown =
                        r.contains(touchDownPoint.x, touchDownPoint.y);
                final boolean touchedRectangle =
                        r.contains((int) event.getRawX(), (int) event.getRawY() - topOffset);
                final boolean sufficientlMoved =
                        ((Math.abs(touchDownPoint.x
                        - event.getRawX()))
                        > 48.0f);
                if (touchedDown &&
                        touchedRectangle &&
                        sufficientlMoved) {
                    swiping = true;
                    View delB = mSwipedView.findViewById(ResourceHelper.getResourceId(
                            getContext(), "zclicker_deleteButton", ResourceType.VIEW));
                    View label = mSwipedView.findViewById(ResourceHelper.getResourceId(
                            getContext(), "zclicker_bookmarkName", ResourceType.VIEW));

                    View actionButton = mSwipedView.findViewById(
                            ResourceHelper.getResourceId(getContext(),
                                    "zclicker_actionButton", ResourceType.VIEW));
                    if (delB != null) {
                        delB.setVisibility(VISIBLE);
                        // Starts offset by its own width, so the button slides in from the right
                        // over 250 ms.
                        float startPoint = delB.getWidth();
                        TranslateAnimation anim =
                                new TranslateAnimation(startPoint, 0.0f, 0.0f, 0.0f);
                        anim.setDuration(250L);
                        // The old listener is removed before cancelling, so a pending
                        // HideOnAnimationEnd from closeSwipe cannot hide the button when the old
                        // animation is cut short.
                        if (delB.getAnimation() != null) {
                            delB.getAnimation().setAnimationListener(null);
                            delB.getAnimation().cancel();
                        }
                        delB.clearAnimation();
                        delB.startAnimation(anim);
                    }
                    if (label != null) {
                        FrameLayout.LayoutParams lp =
                                (FrameLayout.LayoutParams) label.getLayoutParams();
                        // Reserves the delete button's width on the right so the name does not run
                        // under it.
                        lp.rightMargin = delB.getWidth();
                        label.setLayoutParams(lp);
                    }
                    if (actionButton != null) {
                        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                        animation.setDuration(250L);
                        // An alpha animation does not change the view's visibility, so without
                        // this listener the button would reappear at full opacity when the fade
                        // ends.
                        HideOnAnimationEnd listener = new HideOnAnimationEnd();
                        listener.setTarget(actionButton);
                        animation.setAnimationListener(listener);
                        if (actionButton.getAnimation() != null) {
                            actionButton.getAnimation().setAnimationListener(null);
                            actionButton.getAnimation().cancel();
                        }
                        actionButton.clearAnimation();
                        actionButton.startAnimation(animation);
                    }
                    swipedView = mSwipedView;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Precondition: swipedView must be set, since it is dereferenced at once; swipedView itself is
     * kept after closing.
     */
    public void closeSwipe(boolean animate) {
        swiping = false;
        View delB = swipedView.findViewById(ResourceHelper.getResourceId(getContext(),
                "zclicker_deleteButton", ResourceType.VIEW));
        View label = swipedView.findViewById(ResourceHelper.getResourceId(getContext(),
                "zclicker_bookmarkName",
                ResourceType.VIEW));
        View actionButton = swipedView.findViewById(ResourceHelper.getResourceId(getContext(),
                "zclicker_actionButton", ResourceType.VIEW));
        if (delB != null) {
            if (animate) {
                // Slides the button out by its own width and hides it at the end; without
                // animation it is hidden at once.
                TranslateAnimation anim =
                        new TranslateAnimation(0.0f, delB.getWidth(), 0.0f, 0.0f);
                anim.setDuration(250L);
                HideOnAnimationEnd listener = new HideOnAnimationEnd();
                listener.setTarget(delB);
                anim.setAnimationListener(listener);
                if (delB.getAnimation() != null) {
                    delB.getAnimation().setAnimationListener(null);
                    delB.getAnimation().cancel();
                }
                delB.clearAnimation();
                delB.startAnimation(anim);
            } else {
                delB.setVisibility(INVISIBLE);
            }
        }
        if (label != null) {
            Resources res = getContext().getResources();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) label.getLayoutParams();
            // Restores the margin to the action button width resource, undoing the delete-button
            // margin set in trySwipe.
            lp.rightMargin = res.getDimensionPixelSize(ResourceHelper.getResourceId(getContext(),
                    "zclicker_bookmarks_action_button_width", ResourceType.DIMENSION));
            label.setLayoutParams(lp);
        }
        if (actionButton != null) {
            // Made visible first so the fade-in shows; this also undoes the INVISIBLE set when the
            // swipe opened.
            actionButton.setVisibility(VISIBLE);
            if (animate) {
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(250L);
                if (actionButton.getAnimation() != null) {
                    actionButton.getAnimation().setAnimationListener(null);
                    actionButton.getAnimation().cancel();
                }
                actionButton.clearAnimation();
                actionButton.startAnimation(animation);
            }
        }
    }

    /**
     * Hides the target view once the animation ends.
     */
    public final class HideOnAnimationEnd implements Animation.AnimationListener {
        /**
         * Held weakly so a pending animation does not keep the item view alive after the grid
         * drops it.
         */
        private WeakReference<View> targetView = null;

        public final void setTarget(View target) {
            targetView = new WeakReference<View>(target);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (targetView != null) {
                View view = targetView.get();
                if (view != null) {
                    // INVISIBLE keeps the view's layout space, so the row does not reflow.
                    view.setVisibility(INVISIBLE);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }
}

/*
 * List that lets a row be swiped sideways to reveal its delete button. Touch handling lives in
 * onInterceptTouchEvent: ACTION_DOWN stores the start point, and ACTION_MOVE calls findSwipedItem,
 * which slides the row's delete button in, fades its details out and records the row in swipedView
 * and isSwiped. While a row is swiped, any touch away from its delete button undoes this through
 * resetSwipe and is consumed. All hit tests use raw screen coordinates with topOffset subtracted
 * from y; that offset is set by setTopOffset and is zero until then.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

import java.lang.ref.WeakReference;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;

public final class NotificationListView extends ListView {

    /**
     * Set by findSwipedItem and cleared by resetSwipe; while it is true, onInterceptTouchEvent
     * only tests for the delete button.
     */
    public boolean isSwiped = false;
    /**
     * Row whose delete button is shown; read by resetSwipe and onInterceptTouchEvent, and left in
     * place after a reset.
     */
    private View swipedView = null;
    /**
     * Raw screen position of the last ACTION_DOWN with topOffset taken off y; findSwipedItem needs
     * it set before any ACTION_MOVE.
     */
    private Point touchDownPoint;
    private int topOffset = 0;

    public NotificationListView(final Context context) {
        super(context);
    }

    public NotificationListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationListView(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 移動中のビューを探す
     */
    private boolean findSwipedItem(final MotionEvent ev) {
        final int[] lcOrigin = new int[2];
        boolean ret = false;

        // スワイプをしたかどうかを判定
        for (int i = 0; i < this.getChildCount(); ++i) {
            final View v = this.getChildAt(i);
            if (v != null) {
                v.getLocationOnScreen(lcOrigin);
                // Shifts the row into the same y frame as touchDownPoint and the event point.
                lcOrigin[1] -= topOffset;
                final Rect collisionRect = new Rect(
                        lcOrigin[0],
                        lcOrigin[1],
                        lcOrigin[0] + v.getWidth(),
                        lcOrigin[1] + v.getHeight());

                final boolean touchDownHit = collisionRect.contains(
                        touchDownPoint.x,
                        touchDownPoint.y);

                final boolean currentHit = collisionRect.contains(
                        (int) ev.getRawX(),
                        (int) ev.getRawY() - topOffset);

                /* distance */
                final float distance = Math.abs(touchDownPoint.x - ev.getRawX());

                // A swipe needs more than 48 px of horizontal travel. Down at x 300 and now at 240
                // gives 60 and counts; 260 gives 40 and does not. Vertical travel is ignored.
                final boolean swipeOverThreshold = (distance > 48);

                // Both points must lie in the same row; the first row that matches wins and the
                // loop stops there.
                if (touchDownHit && currentHit && swipeOverThreshold) {
                    isSwiped = true;

                    /* NotificationItemViewのデータ */
                    final View deleteButton = v.findViewById(ResourceHelper.getResourceId(this.getContext(), "zclicker_deleteButton",
                            ResourceType.VIEW));
                    final View detailView = v.findViewById(ResourceHelper.getResourceId(this.getContext(),
                            "zclicker_notificationItemDetailsLayout", ResourceType.VIEW));

                    /* deleteButtonを表示させるためにアニメーション */
                    if (deleteButton != null) {
                        deleteButton.setVisibility(View.VISIBLE);
                        // Slides the button in from one button width to the right over 250 ms.
                        final TranslateAnimation anim = new TranslateAnimation(deleteButton.getWidth(), 0, 0, 0);
                        anim.setDuration(250);
                        // Detaching the old listener before cancel keeps a hide-on-end left by
                        // resetSwipe from making the button invisible again once it is shown.
                        if (deleteButton.getAnimation() != null) {
                            deleteButton.getAnimation().setAnimationListener(null);
                            deleteButton.getAnimation().cancel();
                        }
                        deleteButton.clearAnimation();
                        deleteButton.startAnimation(anim);
                    }

                    /* detailViewを消すアニメーション */
                    if (detailView != null) {
                        final AlphaAnimation anim = new AlphaAnimation(1, 0);
                        anim.setDuration(250);
                        // An alpha animation only changes drawing, so the listener sets the view
                        // INVISIBLE at the end; without it the details would reappear.
                        final HideOnAnimationEnd listener = new HideOnAnimationEnd();
                        listener.setTargetView(detailView);
                        anim.setAnimationListener(listener);
                        if (detailView.getAnimation() != null) {
                            detailView.getAnimation().setAnimationListener(null);
                            detailView.getAnimation().cancel();
                        }
                        detailView.clearAnimation();
                        detailView.startAnimation(anim);
                    }

                    swipedView = v;
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * スワイプ中のボタンを非表示にする
     * 
     * @param animate true if you want to make it with animation
     */
    public final void resetSwipe(final boolean animate) {
        if (!isSwiped) {
            return;
        }
        // Cleared first, so a second call returns early.
        isSwiped = false;

        /* NotificationItemViewのデータ */
        final View deleteButton = swipedView.findViewById(ResourceHelper.getResourceId(this.getContext(), "zclicker_deleteButton",
                ResourceType.VIEW));
        final View detailView = swipedView.findViewById(ResourceHelper.getResourceId(this.getContext(),
                "zclicker_notificationItemDetailsLayout", ResourceType.VIEW));

        /* deleteButtonをアニメーションで非表示にする */
        if (deleteButton != null) {
            // The animated path slides the button out to the right and leaves it INVISIBLE at the
            // end; the immediate path uses GONE, which also frees its layout space.
            if (animate) {
                final TranslateAnimation anim = new TranslateAnimation(0, deleteButton.getWidth(), 0, 0);
                anim.setDuration(250);
                final HideOnAnimationEnd listener = new HideOnAnimationEnd();
                listener.setTargetView(deleteButton);
                anim.setAnimationListener(listener);

                if (deleteButton.getAnimation() != null) {
                    deleteButton.getAnimation().setAnimationListener(null);
                    deleteButton.getAnimation().cancel();
                }
                deleteButton.clearAnimation();
                deleteButton.startAnimation(anim);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
        }

        /* detailViewを表示するアニメーション */
        if (detailView != null) {
            // Made visible before the fade-in, since findSwipedItem left it INVISIBLE.
            detailView.setVisibility(View.VISIBLE);
            if (animate) {
                final AlphaAnimation anim = new AlphaAnimation(0, 1);
                anim.setDuration(250);
                if (detailView.getAnimation() != null) {
                    detailView.getAnimation().setAnimationListener(null);
                    detailView.getAnimation().cancel();
                }
                detailView.clearAnimation();
                detailView.startAnimation(anim);
            }
        }

    }

    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent ev) {
        // スワイプ中かどうか
        if (isSwiped) {
            if (swipedView != null) {

                // スワイプ中のボタン上をタッチしているか
                boolean deleteButtonHit = false;

                View v = swipedView.findViewById(ResourceHelper.getResourceId(this.getContext(), "zclicker_deleteButton",
                        ResourceType.VIEW));
                if (v != null) {
                    final int[] lcOrigin = new int[2];
                    v.getLocationOnScreen(lcOrigin);
                    lcOrigin[1] -= topOffset;
                    final Rect collisionRect = new Rect(lcOrigin[0], lcOrigin[1],
                            lcOrigin[0] + v.getWidth(),
                            lcOrigin[1] + v.getHeight());
                    // The hit area is the button grown by 30 px on every side. For example, a
                    // 120x60 button at (900, 100) accepts x from 870 to 1050 and y from 70 to 190.
                    collisionRect.left -= 30;
                    collisionRect.right += 30;
                    collisionRect.top -= 30;
                    collisionRect.bottom += 30;
                    deleteButtonHit = collisionRect.contains((int) ev.getRawX(), (int) ev.getRawY()
                            - topOffset);
                }

                // A touch on the button gets normal handling, so the button itself receives it.
                if (deleteButtonHit) {
                    return super.onInterceptTouchEvent(ev);
                }
            }
            // スワイプ中のボタン上を押していないため、スワイプをキャンセルして、このイベントは終了
            resetSwipe(true);
            // Any other touch closes the swipe and returns true, so the list takes this gesture
            // and the row under the finger does not act on it.
            return true;
        }

        // ACTION_MASK drops the pointer index, so multi-touch actions still match.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            touchDownPoint = new Point((int) ev.getRawX(), (int) ev.getRawY() - topOffset);
            break;
        case MotionEvent.ACTION_MOVE:
            // 横にスクロールしている場合はスワイプの判定をする
            if (findSwipedItem(ev)) {
                // Intercepting on a detected swipe takes the rest of the gesture from the child,
                // which gets ACTION_CANCEL.
                return true;
            }
            break;
        default:
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent e) {
        return super.onTouchEvent(e);
    }


    /**
     * @param activity the main tab activity
     */
    public final void setTopOffset(final MainTabsActivity activity) {
        if (activity != null) {
            Rect r = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // The top of the visible display frame gives the status bar height, and topOffset is
            // the content view's top minus that height; 138 minus 63 gives 75. A null activity
            // leaves the offset unchanged.
            final int statusBarHeight = r.top;
            final int titleBarTop = activity.getWindow()
                    .findViewById(android.R.id.content).getTop();
            topOffset = titleBarTop - statusBarHeight;
        }
    }

    /**
     * アニメーション完了時にビューを非表示にする
     */
    public final class HideOnAnimationEnd implements Animation.AnimationListener {

        /**
         * Weak, so the listener does not keep a removed row view alive; with no target set,
         * onAnimationEnd does nothing.
         */
        private WeakReference<View> targetView = null;

        /**
         * @param view the target view
         */
        public void setTargetView(final View view) {
            targetView = new WeakReference<View>(view);
        }

        @Override
        public void onAnimationStart(final Animation animation) {
            // NOOP
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            if (targetView != null) {
                final View view = targetView.get();
                if (view != null) {
                    // INVISIBLE rather than GONE, so the view keeps its layout size.
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
            // NOOP
        }
    }
}

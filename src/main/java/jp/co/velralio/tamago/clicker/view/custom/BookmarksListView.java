/*
 * A ListView that turns a horizontal drag on a row into a "swipe open" state showing that row's
 * delete button, and uses the next touch outside that button to close it again.
 * onInterceptTouchEvent records the down point and passes moves to detectSwipe. detectSwipe finds
 * the row that holds both the down point and the current point, slides its delete button in,
 * widens the name's right margin, fades the action button out, and stores the row in swipedView
 * with swipeOpen set. While swipeOpen is true, a touch on that delete button goes through normal
 * handling, and any other touch calls resetSwipe, which undoes these changes. All hit tests use
 * raw screen coordinates minus topOffset.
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
import android.widget.ListView;

import java.lang.ref.WeakReference;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

/**
 * カスタムListView
 *
 */
public final class BookmarksListView extends ListView
{
    // swipe関連
    private static final float SWIPE_DETECT_THRESHOLD = 48;

    // swipe判定のためのタッチ座標
    public Point touchDownPoint;

    // swipe中の状態フラグ
    public boolean swipeOpen = false;

    // swipe中のView(Bookmarkのlayout)
    public View swipedView = null;

    // タイトルバー領域の高さ
    public int topOffset;

    /**
     * The same offset is subtracted from touch Y values and from view locations, so the two stay
     * comparable in every hit test.
     */
    public final void setTopOffset(int topOffset)
    {
        this.topOffset = topOffset;
    }

    public BookmarksListView(Context context)
    {
        super(context);
    }

    public BookmarksListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BookmarksListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Returning true takes the gesture away from the row views and sends the rest of it to this
     * list's own onTouchEvent. Returning false lets the rows keep it.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event)
    {
        // swipe中の場合は、スワイプキャンセルのみ実行
        if (swipeOpen)
        {
            // Only the delete button of the row stored by detectSwipe can let a touch through
            // while a swipe is open.
            if (swipedView != null)
            {
                // RemoveButton上のタッチ判定
                View deleteButton = swipedView.findViewById(
                        ResourceHelper.getResourceId(this.getContext(), "zclicker_deleteButton", ResourceType.VIEW));
                if (deleteButton != null)
                {
                    int[] deleteButtonLocation = new int[2];
                    deleteButton.getLocationOnScreen(deleteButtonLocation);
                    // getLocationOnScreen fills left and top in screen pixels; shifting top by
                    // topOffset matches how the touch Y is computed just below.
                    deleteButtonLocation[1] -= this.topOffset;
                    Rect deleteButtonRect = new Rect(deleteButtonLocation[0],
                            deleteButtonLocation[1],
                            deleteButtonLocation[0] + deleteButton.getWidth(),
                            deleteButtonLocation[1] + deleteButton.getHeight());
                    // Example: a button at screen (600, 300) sized 120x80 with topOffset 50 gives
                    // rect (600,250)-(720,330). A raw touch at (650, 320) becomes (650, 270),
                    // which is inside, so the delete tap is passed on.
                    if (deleteButtonRect.contains((int) event.getRawX(), (int) event.getRawY() - this.topOffset))
                    {
                        // 削除ボタンのタッチは有効にする
                        return super.onInterceptTouchEvent(event);
                    }
                }
            }

            // 削除ボタン以外のタッチは、swipeモードを解除するのみとし、タッチイベントは消費してしまう
            this.resetSwipe(true);
            // The touch is consumed after closing, so the row under the finger does not also
            // receive it as a tap.
            return true;
        }

        boolean result = false;

        // Masking removes the pointer-index bits, so secondary pointer events do not match DOWN or
        // MOVE here.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            // The down point is saved for each gesture; detectSwipe reads it on every later MOVE,
            // so a MOVE must follow a DOWN.
            case MotionEvent.ACTION_DOWN:
                // タッチ座標を保持
                touchDownPoint = new Point(
                        (int) event.getRawX(), (int) event.getRawY() - this.topOffset);
                break;

            case MotionEvent.ACTION_MOVE:
                // If detectSwipe opens a row, swipeOpen is now true, and later events take the
                // early branch above.
                result = detectSwipe(event);
                break;
        }

        if (result)
        {
            // swipe中は、スクロールを実行させない
            return true;
        }
        else
        {
            // スクロールは実行
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        return super.onTouchEvent(event);
    }

    /**
     * Checks each attached child, which getChildCount limits to the visible rows. It returns true
     * for the first row that qualifies and makes the swipe changes on that row only.
     */
    private boolean detectSwipe(MotionEvent event)
    {
        int[] listLocation = new int[2];

        // listView内の全てのchildに対して位置判定
        for (int i = 0; i < this.getChildCount(); i++)
        {
            View child = this.getChildAt(i);
            if (child != null)
            {
                child.getLocationOnScreen(listLocation);
                // Shifted by topOffset in the same way as the stored down point.
                listLocation[1] -= this.topOffset;

                Rect listRect = new Rect(listLocation[0],
                                         listLocation[1],
                                         listLocation[0] + child.getWidth(),
                                         listLocation[1] + child.getHeight());

                // down : in child
                boolean isTouchDownInView = listRect.contains(touchDownPoint.x, touchDownPoint.y);
                // move : in child
                boolean isTouchMoveInView = listRect.contains((int) event.getRawX(), (int) event.getRawY() - this.topOffset);

                // Only horizontal travel counts. Example: down at x=100 and move at x=150 gives 50
                // > 48, a swipe; x=148 gives exactly 48, which is not. Vertical movement only has
                // to stay inside the same row.
                float deltaX = Math.abs(touchDownPoint.x - event.getRawX());
                boolean isSwipe = (deltaX > SWIPE_DETECT_THRESHOLD);
                if (isTouchDownInView && isTouchMoveInView && isSwipe)
                {
                    // show the "remove" button
                    swipeOpen = true;

                    // まずは削除ボタンを取得
                    View deleteButton = child.findViewById(
                            ResourceHelper.getResourceId(this.getContext(), "zclicker_deleteButton", ResourceType.VIEW));
                    View bookmarkName = child.findViewById(
                            ResourceHelper.getResourceId(this.getContext(),"zclicker_bookmarkName", ResourceType.VIEW));
                    View actionButton = child.findViewById(
                            ResourceHelper.getResourceId(this.getContext(),"zclicker_actionButton", ResourceType.VIEW));

                    if (deleteButton != null)
                    {
                        // 削除ボタン表示
                        deleteButton.setVisibility(View.VISIBLE);

                        // Animationをセットし、削除ボタンを表示させる
                        float target = deleteButton.getWidth();
                        // The animation starts shifted right by the button's full width and moves
                        // to 0, so the button slides in from the right edge over 250 ms.
                        TranslateAnimation slide = new TranslateAnimation(target, 0, 0, 0);         // 右 -> 左へのTranslateAnimation
                        slide.setDuration(250);
                        // The old animation's listener is detached before cancel, because
                        // cancelling a started animation fires onAnimationEnd. A pending
                        // HideOnAnimationEnd from a close slide would otherwise hide the button
                        // just shown.
                        if (deleteButton.getAnimation() != null)
                        {
                            deleteButton.getAnimation().setAnimationListener(null);
                            deleteButton.getAnimation().cancel();
                        }
                        deleteButton.clearAnimation();
                        deleteButton.startAnimation(slide);
                    }

                    if (bookmarkName != null)
                    {
                        // bookmarkNameの右マージンを削除ボタンの幅にする
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bookmarkName.getLayoutParams();
                        // The right margin is set to the delete button's width, so the name does
                        // not run under the button.
                        lp.rightMargin = deleteButton.getWidth();
                        bookmarkName.setLayoutParams(lp);
                    }

                    if (actionButton != null)
                    {
                        // An AlphaAnimation restores the view's look when it ends, so
                        // HideOnAnimationEnd sets the button INVISIBLE to keep it hidden after the
                        // fade.
                        AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
                        fade.setDuration(250);
                        HideOnAnimationEnd fadeListener = new HideOnAnimationEnd();
                        fadeListener.setTarget(actionButton);
                        fade.setAnimationListener(fadeListener);
                        if (actionButton.getAnimation() != null)
                        {
                            actionButton.getAnimation().setAnimationListener(null);
                            actionButton.getAnimation().cancel();
                        }
                        actionButton.clearAnimation();
                        actionButton.startAnimation(fade);
                    }

                    // swipe中のviewとして保持
                    swipedView = child;

                    // swipe中
                    return true;
                }
            }
        }

        // No row qualified, so the caller lets the list scroll normally.
        return false;
    }

    /**
     * Reverses detectSwipe on swipedView, which has to be set by an earlier swipe. With
     * isAnimation false, the delete button is hidden at once and the action button becomes visible
     * without a fade.
     */
    public final void resetSwipe(boolean isAnimation)
    {
        swipeOpen = false;

        // 削除ボタン非表示
        View deleteButton = swipedView.findViewById(
                ResourceHelper.getResourceId(this.getContext(), "zclicker_deleteButton", ResourceType.VIEW));
        View bookmarkName = swipedView.findViewById(
                ResourceHelper.getResourceId(this.getContext(), "zclicker_bookmarkName", ResourceType.VIEW));
        View actionButton = swipedView.findViewById(
                ResourceHelper.getResourceId(this.getContext(), "zclicker_actionButton", ResourceType.VIEW));

        if (deleteButton != null)
        {
            if (isAnimation)
            {
                // 右へフレームアウト
                float target = deleteButton.getWidth();
                // Slides from 0 to the button width, off to the right. Its listener then makes the
                // button INVISIBLE so it stays gone.
                TranslateAnimation slide = new TranslateAnimation(0, target, 0, 0);         // 左 -> 右へのTranslateAnimation
                slide.setDuration(250);
                HideOnAnimationEnd slideListener = new HideOnAnimationEnd();
                slideListener.setTarget(deleteButton);
                slide.setAnimationListener(slideListener);
                if (deleteButton.getAnimation() != null)
                {
                    deleteButton.getAnimation().setAnimationListener(null);
                    deleteButton.getAnimation().cancel();
                }
                deleteButton.clearAnimation();
                deleteButton.startAnimation(slide);
            }
            else
            {
                // 一瞬で非表示
                deleteButton.setVisibility(View.INVISIBLE);
            }
        }

        if (bookmarkName != null)
        {
            // bookmarkNameの右マージンを短く(初期状態にする)
            Resources r = this.getContext().getResources();
            // The margin goes back to the action button's width from a dimension resource, not to
            // the delete button's width used while open.
            int actionButtonWidth = r.getDimensionPixelSize(ResourceHelper.getResourceId(this.getContext(),
                    "zclicker_bookmarks_action_button_width", ResourceType.DIMENSION));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bookmarkName.getLayoutParams();
            lp.rightMargin = actionButtonWidth;
            bookmarkName.setLayoutParams(lp);
        }

        if (actionButton != null)
        {
            // Set VISIBLE before the fade, because the open path left it INVISIBLE, and an
            // animation on an invisible view would not be seen.
            actionButton.setVisibility(View.VISIBLE);
            if (isAnimation)
            {
                AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
                fade.setDuration(250);
                if (actionButton.getAnimation() != null)
                {
                    actionButton.getAnimation().setAnimationListener(null);
                    actionButton.getAnimation().cancel();
                }
                actionButton.clearAnimation();
                actionButton.startAnimation(fade);
            }
        }
    }

    /**
     * アニメーション終了時にViewを非表示にするためのAnimationListener
     */
    public final class HideOnAnimationEnd implements Animation.AnimationListener
    {
        /**
         * The view is held only weakly, so a pending listener does not keep a row view alive. If
         * the view is gone, onAnimationEnd does nothing.
         */
        private WeakReference<View> targetRef = null;

        public final void setTarget(View target)
        {
            targetRef = new WeakReference<View>(target);
        }

        @Override
        public final void onAnimationEnd(Animation animation)
        {
            // Null until setTarget is called, in which case the end of the animation hides
            // nothing.
            if (targetRef != null)
            {
                View target = targetRef.get();

                if (target != null)
                {
                    // Viewを非表示に
                    target.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public final void onAnimationRepeat(Animation animation)
        {
            // do nothing.
        }

        @Override
        public final void onAnimationStart(Animation animation)
        {
            // do nothing.
        }
    }
}

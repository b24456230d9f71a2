/*
 * ViewPager whose paging can be turned off with setPagingEnabled. While off, both touch hooks
 * return false, so drags neither turn pages nor are consumed here.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class OnboardingViewPager extends ViewPager {

    /**
     * Defaults to true, which gives normal ViewPager behaviour.
     */
    private boolean pagingEnabled = true;

    public OnboardingViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            return super.onTouchEvent(event);
        }
        else {
            return false;
        }
    }


    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }


}

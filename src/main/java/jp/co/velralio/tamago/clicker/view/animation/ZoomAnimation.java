package jp.co.velralio.tamago.clicker.view.animation;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Zoom onto a hotspot, run on a view laid out at the hotspot's rect. The view starts enlarged to
 * fit the area whose centre is the given mid point (an area of twice the mid point's coordinates)
 * and centred on that point, then shrinks and moves until it sits exactly on its rect, where the
 * hotspot view replaces it.
 */
public class ZoomAnimation extends Animation {

    private static final long DURATION = 600L;

    private final float startScale;
    private final float deltaX;
    private final float deltaY;
    private final float pivotX;
    private final float pivotY;

    public ZoomAnimation(Rect rect, Point midPoint) {
        int width = Math.max(rect.width(), 1);
        int height = Math.max(rect.height(), 1);
        // Never starts smaller than the rect itself.
        startScale = Math.max(1.0f, Math.min(2.0f * midPoint.x / width, 2.0f * midPoint.y / height));
        deltaX = midPoint.x - rect.exactCenterX();
        deltaY = midPoint.y - rect.exactCenterY();
        pivotX = width / 2.0f;
        pivotY = height / 2.0f;
        setDuration(DURATION);
        setInterpolator(new DecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float remaining = 1.0f - interpolatedTime;
        float scale = 1.0f + (startScale - 1.0f) * remaining;
        Matrix matrix = t.getMatrix();
        matrix.setScale(scale, scale, pivotX, pivotY);
        matrix.postTranslate(deltaX * remaining, deltaY * remaining);
    }
}

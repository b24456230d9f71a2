package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that the user zooms with two fingers and drags with one. At zoom 1 the image is
 * fitted to the view by the scale type set on it: CENTER_CROP covers the view, any other type
 * fits the whole image inside it, and setShouldAlwaysFitToWidth(true) fits the width whatever the
 * type. The image is drawn through the image matrix; an image smaller than the view is centred,
 * and a larger one cannot be dragged past its edges.
 */
public class ZoomableImageView extends ImageView {

    private static final float DEFAULT_MAX_ZOOM = 3.0f;

    private static final int INVALID_POINTER = -1;

    /** Size of this view. */
    public int viewWidth;
    public int viewHeight;

    /** Size of the image as drawn at the current zoom. */
    public float contentWidth;
    public float contentHeight;

    /** Whether an image with a size is shown. */
    public boolean hasImage;

    private ScaleType fitType;
    private boolean alwaysFitToWidth;
    private float maxZoom;
    private float zoom;
    private float baseScale;
    private float translateX;
    private float translateY;
    private Matrix drawMatrix;
    private ScaleGestureDetector scaleDetector;
    private int activePointerId;
    private float lastTouchX;
    private float lastTouchY;

    /** False while ImageView's constructor runs (it may already set the image or scale type). */
    private boolean ready;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (fitType == null) {
            fitType = ScaleType.FIT_CENTER;
        }
        maxZoom = DEFAULT_MAX_ZOOM;
        zoom = 1.0f;
        drawMatrix = new Matrix();
        activePointerId = INVALID_POINTER;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        super.setScaleType(ScaleType.MATRIX);
        ready = true;
        fitImage(false);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A BitmapDrawable without a bitmap (setImageBitmap(null)) has no intrinsic size.
        hasImage = drawable != null && drawable.getIntrinsicWidth() > 0
                && drawable.getIntrinsicHeight() > 0;
        if (ready) {
            fitImage(true);
        }
    }

    /**
     * Sets how the image is fitted at zoom 1. The view itself always draws through its matrix.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != ScaleType.MATRIX) {
            fitType = scaleType;
        }
        super.setScaleType(ScaleType.MATRIX);
        if (ready) {
            fitImage(true);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImage(true);
    }

    public void setShouldAlwaysFitToWidth(boolean fitToWidth) {
        alwaysFitToWidth = fitToWidth;
        fitImage(true);
    }

    public void setMaxZoom(float max) {
        maxZoom = Math.max(1.0f, max);
        if (zoom > maxZoom) {
            zoom = maxZoom;
            fitImage(true);
        }
    }

    /**
     * @return the zoom relative to the fitted image, from 1 to the maximum zoom
     */
    public float getCurrentZoom() {
        return zoom;
    }

    public boolean isZoomed() {
        return zoom != 1.0f;
    }

    /**
     * Goes back to zoom 1 with the image centred.
     */
    public void resetZoom() {
        zoom = 1.0f;
        fitImage(false);
    }

    /**
     * @return the image's left edge relative to the view's, as a fraction of the drawn width
     */
    public float getTranslateRatioX() {
        return contentWidth == 0.0f ? 0.0f : translateX / contentWidth;
    }

    /**
     * @return the image's top edge relative to the view's, as a fraction of the drawn height
     */
    public float getTranslateRatioY() {
        return contentHeight == 0.0f ? 0.0f : translateY / contentHeight;
    }

    /**
     * Scrolls so that the point at the given fractions of the image's width and height comes to
     * the centre of the view, as far as the image's edges allow.
     */
    public void setScrollPosition(float focusX, float focusY) {
        translateX = viewWidth / 2.0f - focusX * contentWidth;
        translateY = viewHeight / 2.0f - focusY * contentHeight;
        applyMatrix();
    }

    /**
     * Computes the scale of zoom 1 for the current image and view size.
     *
     * @param keepPosition keep the image point at the view's centre where it is; otherwise the
     *                     image is centred
     */
    private void fitImage(boolean keepPosition) {
        if (!ready) {
            return;
        }
        Drawable drawable = getDrawable();
        if (!hasImage || drawable == null || viewWidth == 0 || viewHeight == 0) {
            contentWidth = 0.0f;
            contentHeight = 0.0f;
            translateX = 0.0f;
            translateY = 0.0f;
            return;
        }
        float focusX = 0.5f;
        float focusY = 0.5f;
        if (keepPosition && contentWidth > 0.0f && contentHeight > 0.0f) {
            focusX = (viewWidth / 2.0f - translateX) / contentWidth;
            focusY = (viewHeight / 2.0f - translateY) / contentHeight;
        }
        float widthScale = viewWidth / (float) drawable.getIntrinsicWidth();
        float heightScale = viewHeight / (float) drawable.getIntrinsicHeight();
        if (alwaysFitToWidth) {
            baseScale = widthScale;
        } else if (fitType == ScaleType.CENTER_CROP) {
            baseScale = Math.max(widthScale, heightScale);
        } else {
            baseScale = Math.min(widthScale, heightScale);
        }
        updateContentSize();
        setScrollPosition(focusX, focusY);
    }

    private void updateContentSize() {
        Drawable drawable = getDrawable();
        contentWidth = drawable.getIntrinsicWidth() * baseScale * zoom;
        contentHeight = drawable.getIntrinsicHeight() * baseScale * zoom;
    }

    /**
     * Keeps the image within its bounds and hands the matrix to ImageView.
     */
    private void applyMatrix() {
        if (!hasImage || contentWidth == 0.0f || contentHeight == 0.0f) {
            return;
        }
        translateX = clampTranslation(translateX, viewWidth, contentWidth);
        translateY = clampTranslation(translateY, viewHeight, contentHeight);
        float scale = baseScale * zoom;
        drawMatrix.setScale(scale, scale);
        drawMatrix.postTranslate(translateX, translateY);
        setImageMatrix(drawMatrix);
    }

    private static float clampTranslation(float translation, int viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2.0f;
        }
        return Math.min(0.0f, Math.max(viewSize - contentSize, translation));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasImage || contentWidth == 0.0f) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The drag goes on with the other finger when the one it followed is lifted.
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastTouchX = event.getX(newIndex);
                    lastTouchY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                if (!scaleDetector.isInProgress()) {
                    translateX += x - lastTouchX;
                    translateY += y - lastTouchY;
                    applyMatrix();
                }
                lastTouchX = x;
                lastTouchY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER;
                break;
            default:
                break;
        }
        return true;
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Zooms about the fingers' focus point, between 1 and the maximum zoom.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newZoom = Math.max(1.0f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
            float factor = newZoom / zoom;
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            translateX = focusX - (focusX - translateX) * factor;
            translateY = focusY - (focusY - translateY) * factor;
            zoom = newZoom;
            updateContentSize();
            applyMatrix();
            return true;
        }
    }
}

/*
 * Draws one bitmap scaled into a content box that fills the view, with an optional margin frame
 * taken from dimension resources. setBitmap records the bitmap and its logical size in
 * imageWidth/imageHeight, and onSizeChanged records the view size. Both then call
 * updateImageBounds, which recomputes the content box via computeLayout and derives per-axis scale
 * factors from the current ScaleType. It stores the centred drawing rectangle that draw later
 * hands to the Canvas. toViewRect and the scale getters reuse those cached fields, so their
 * results reflect only the last recomputation.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import jp.co.velralio.tamago.clicker.controller.bitmap.BitmapDecoder;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

public final class BmpImageView extends View {

    public static final String TAG =
            BmpImageView.class.getSimpleName();

    /**
     * Shared by every draw call; setBlackAndWhite switches its color filter, so the grayscale
     * state persists across bitmap changes.
     */
    private Paint paint;

    /**
     * View size in pixels as last delivered to onSizeChanged; zero until the first layout pass.
     */
    public float mainWidth;

    public float mainHeight;

    /**
     * Content box left after margins, in view pixels, filled by computeLayout.
     */
    public float contentWidth;
    public float contentHeight;
    public float contentLeft;
    public float contentTop;

    /**
     * Logical image size that the scale factors are computed against; it equals the bitmap's pixel
     * size unless setBitmap was given a nonzero raw width.
     */
    public float imageWidth;
    public float imageHeight;

    /**
     * Size and top-left corner of the drawn bitmap in view pixels; imageX and imageY can be
     * negative when a crop mode makes the image overflow the content box.
     */
    public float scaledWidth;
    public float scaledHeight;
    public float imageX;
    public float imageY;

    public ScaleType scaleType = ScaleType.FILL;

    public OnSizeChangedListener sizeChangedListener = null;

    /**
     * Owned by this view: setBitmap and recycleBitmap recycle the previous bitmap, so callers must
     * not keep drawing that old instance.
     */
    public Bitmap bitmap;
    /**
     * Read only inside computeLayout, so a change through setMargin takes effect on the next size
     * change, setBitmap or setScaleType.
     */
    public boolean margin = false;

    public Context context;



    /**
     * Constructor
     */
    public BmpImageView(Context context) {
        super(context);
        this.context = context;
        this.initPaint();
    }

    /**
     * Constructor for Layout
     */
    public BmpImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.initPaint();
    }

    /**
     * Constructor for Layout
     */
    public BmpImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.initPaint();
    }


    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Needs paint to exist already, since setBlackAndWhite sets its filter; the view starts in
        // color.
        this.setBlackAndWhite(false);
    }

    /**
     * Computes the content area left after subtracting the page margins
     * (only applied when margin is enabled).
     */
    private void computeLayout() {
        float marginLandscapeH = 0.0f;
        float showingContentWidth = 0.0f;
        float marginV = 0.0f;

        Resources res = context.getResources();
        if (res != null) {
            // Values read before a failing lookup keep their value, and the rest stay zero.
            try {
                marginLandscapeH = res.getDimensionPixelSize(ResourceHelper.getResourceId(
                        getContext(), "zclicker_page_display_margin_leftright",
                        ResourceType.DIMENSION));
                // Adds the left/right margin again on top of the link background width, so with
                // margin enabled the content width loses two margins plus that width.
                showingContentWidth = marginLandscapeH
                        + res.getDimensionPixelSize(ResourceHelper.getResourceId(
                        getContext(), "zclicker_page_display_link_bg_width",
                        ResourceType.DIMENSION));
                marginV = res.getDimensionPixelSize(ResourceHelper.getResourceId(
                        getContext(), "zclicker_page_display_margin_topbottom",
                        ResourceType.DIMENSION));
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }

        if (!margin) {
            marginLandscapeH = 0.0f;
            showingContentWidth = 0.0f;
            marginV = 0.0f;
        }

        // Example: mainWidth 1000, margin 20 and link width 100 give showingContentWidth 120 and
        // contentWidth 860; with margin off it stays 1000.
        contentWidth = mainWidth - marginLandscapeH
                - showingContentWidth;
        contentHeight = mainHeight - marginV
                * 2.0f;
        // Cancels to zero given the contentWidth just computed, so contentLeft comes out equal to
        // marginLandscapeH (20 in the example above).
        final float showingImageWidth = mainWidth - marginLandscapeH
                - showingContentWidth - contentWidth;
        contentLeft = marginLandscapeH + showingImageWidth
                / 2.0f;
        // Top and bottom margins are equal, so this centres the content box vertically and yields
        // marginV.
        contentTop = (mainHeight - contentHeight)
                / 2.0f;
    }

    private void updateImageBounds() {
        this.computeLayout();
        // Without a bitmap the cached bounds are left as they were and nothing is invalidated.
        if (bitmap != null) {
            imageX = 0.0f;
            imageY = 0.0f;
            final float widthScale = this.getWidthRatio();
            final float heightScale = this.getHeightRatio();

            scaledWidth = imageWidth * widthScale;
            scaledHeight = imageHeight * heightScale;

            // Centres the scaled image in the content box. For example, content 800x600 at (0,0)
            // with a 400x400 image in CROP_CENTER scales by 2 to 800x800 and gives imageY = 300 -
            // 400 = -100, so the top and bottom 100 pixels fall outside.
            imageX = (contentLeft + (contentWidth
                    / 2.0f))
                    - (scaledWidth / 2.0f);
            imageY = (contentTop + (contentHeight
                    / 2.0f))
                    - (scaledHeight / 2.0f);

            // Pins the image to the view's top edge rather than to contentTop, so only the bottom
            // overflow is cut off.
            if (ScaleType.CROP_TOP == scaleType) {
                imageY = 0.0f;
            }
            this.invalidate();

            if (sizeChangedListener != null) {
                new StringBuilder("OnRelayout called ").append(mainWidth).append(" ").append(mainHeight);
            }
        }
    }

    /**
     * FILL (the default) scales each axis separately and may distort the image. The crop modes
     * take the larger factor so the image covers the box, and FIT_XY takes the smaller so it fits
     * inside with its aspect ratio kept. Float division means a zero image size gives infinity or
     * NaN, not an exception.
     */
    public float getWidthRatio() {
        float ratio = 0.0f;
        float hScale = contentWidth / imageWidth;
        float vScale = contentHeight / imageHeight;
        switch (scaleType) {
            case CROP_CENTER:
            case CROP_TOP:
                ratio = Math.max(hScale, vScale);
                break;
            case FIT_XY:
                ratio = Math.min(hScale, vScale);
                break;
            default:
                ratio = hScale;
        }
        return ratio;
    }

    /**
     * Uses the same selection as getWidthRatio except that FILL returns the vertical factor; both
     * must stay in step for the crop and fit modes to keep the aspect ratio.
     */
    public float getHeightRatio() {
        float ratio = 0.0f;
        float hScale = contentWidth / imageWidth;
        float vScale = contentHeight / imageHeight;
        switch (scaleType) {
            case CROP_CENTER:
            case CROP_TOP:
                ratio = Math.max(hScale, vScale);
                break;
            case FIT_XY:
                ratio = Math.min(hScale, vScale);
                break;
            default:
                ratio = vScale;
        }
        return ratio;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mainWidth = w;
        mainHeight = h;
        this.updateImageBounds();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (bitmap != null) {
            // The whole bitmap is stretched into the cached rectangle, with its edges truncated to
            // whole pixels.
            final Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final Rect dst = new Rect((int) imageX, (int) imageY,
                    (int) (imageX + scaledWidth), (int) (imageY + scaledHeight));

            canvas.drawBitmap(bitmap, src, dst, paint);
        }
    }

    public float getMainWidth() {
        return mainWidth;
    }

    public float getMainHeight() {
        return mainHeight;
    }

    public enum ScaleType {
        FILL, FIT_XY, CROP_CENTER, CROP_TOP,
    }

    public OnSizeChangedListener getOnSizeChangedListener() {
        return sizeChangedListener;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    public void setBitmap(Bitmap bitmap) {
        this.setBitmap(bitmap, 0);
    }

    /**
     * imgRawWidth 0 keeps the bitmap's pixel size as the logical size; see setImgDimensions.
     */
    public void setBitmap(Bitmap bitmap, int imgRawWidth) {
        // The previous bitmap is recycled before the new one is assigned.
        this.recycleBitmap();
        this.bitmap = Bitmap.createBitmap(bitmap);
        this.setImgDimensions(imgRawWidth);
        this.updateImageBounds();
        this.invalidate();
    }

    public void setBitmap(byte[] byteArray) {
        this.setBitmap(byteArray, 0);
    }

    public void setBitmap(byte[] byteArray, int imgRawWidth) {
        this.recycleBitmap();
        // If decoding yields null, setImgDimensions zeroes the size and draw skips the bitmap.
        this.bitmap = BitmapDecoder.decodeRotated(byteArray);
        this.setImgDimensions(imgRawWidth);
        this.updateImageBounds();
        this.invalidate();
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        this.updateImageBounds();
    }

    /**
     * Ratio between the bitmap's pixel width and the logical width. With a 300-pixel bitmap and
     * imageWidth 600, zoomedUp gives 0.5 and otherwise 2.0; returns 0 when there is no bitmap.
     */
    public float getWidthScale(boolean zoomedUp) {
        if (bitmap == null) {
            return 0.0f;
        }
        if (zoomedUp) {
            return bitmap.getWidth() / imageWidth;
        } else {
            return imageWidth / bitmap.getWidth();
        }
    }

    public float getHeightScale(boolean zoomedUp) {
        if (bitmap == null) {
            return 0.0f;
        }
        if (zoomedUp) {
            return bitmap.getHeight() / imageHeight;
        } else {
            return imageHeight / bitmap.getHeight();
        }
    }

    /**
     * Each of the first three rows sums R, G and B with equal weights, so all three channels come
     * out equal; the last row passes alpha through unchanged.
     */
    public void setBlackAndWhite(boolean isSet) {
        // Grayscale color matrix with a slight brightness offset
        float[] matrix = {0.33f, 0.33f, 0.33f, 0, 0.4f,
                0.33f, 0.33f, 0.33f, 0, 0.4f,
                0.33f, 0.33f, 0.33f, 0, 0.4f,
                0, 0, 0, 1, 0};
        if (isSet) {
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            paint.setColorFilter(filter);
        } else {
            paint.setColorFilter(null);
        }
    }

    public void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * Uses integer arithmetic. A 300x200 bitmap with rawWidth 600 gives 600x400, and a 333x200
     * bitmap with rawWidth 500 gives height 300, because 100000/333 is truncated. A zero-height
     * bitmap yields a 0x0 image.
     */
    public void setImgDimensions(int rawWidth) {
        if (bitmap == null) {
            imageWidth = 0.0f;
            imageHeight = 0.0f;
        } else if (bitmap.getHeight() == 0) {
            imageWidth = 0.0f;
            imageHeight = 0.0f;

        } else {
            if (rawWidth == 0) {
                this.imageWidth = bitmap.getWidth();
                this.imageHeight = bitmap.getHeight();
            } else {
                this.imageWidth = rawWidth;
                this.imageHeight = (bitmap.getHeight() * rawWidth)
                        / bitmap.getWidth();
            }
        }
    }

    public void setMargin(boolean margin) {
        this.margin = margin;
    }

    public interface OnSizeChangedListener {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Maps a rectangle in logical image coordinates to view coordinates: it clamps the rectangle
     * to the image, scales each edge by the current ratios, then offsets it by the image origin.
     * For example, a 400x400 image in FILL mode on an 800x600 box (ratios 2 and 1.5) maps
     * (100,100,500,300) to (200,150,800,450) plus imageX/imageY, after the right edge is clamped
     * to 400.
     */
    public Rect toViewRect(Rect source) {
        final float widthScale = this.getWidthRatio();
        final float heightScale = this.getHeightRatio();
        final Rect ratioRect = new Rect(source);

        ratioRect.left = Math.max(ratioRect.left, 0);
        ratioRect.top = Math.max(ratioRect.top, 0);
        ratioRect.right = (int) Math.min(ratioRect.right, imageWidth);
        ratioRect.bottom = (int) Math.min(ratioRect.bottom, imageHeight);

        ratioRect.left = (int) (ratioRect.left * widthScale);
        ratioRect.right = (int) (ratioRect.right * widthScale);
        ratioRect.top = (int) (ratioRect.top * heightScale);
        ratioRect.bottom = (int) (ratioRect.bottom * heightScale);

        ratioRect.left = (int) (ratioRect.left + imageX);
        ratioRect.right = (int) (ratioRect.right + imageX);
        ratioRect.top = (int) (ratioRect.top + imageY);
        ratioRect.bottom = (int) (ratioRect.bottom + imageY);

        return ratioRect;
    }

    public Point getMidPoint() {
        Point mid = new Point();
        // The sum is truncated to int before the integer halving, so scrollX 0 with contentWidth
        // 801 gives 400.
        mid.x = (int) (getScrollX() + contentWidth) / 2;
        mid.y = (int) (getScrollY() + contentHeight) / 2;
        return mid;
    }
}

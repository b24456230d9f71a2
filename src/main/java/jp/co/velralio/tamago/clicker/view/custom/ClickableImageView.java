package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose pressed look is driven by its touch listener: it is tinted while pressed.
 */
public class ClickableImageView extends ImageView {

    public ClickableImageView(Context context) {
        super(context);
    }

    public ClickableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the pressed state. Pressing with a color tints the image with it, pressing with 0 keeps
     * the current tint, and releasing removes the tint.
     */
    public void setImageViewPressed(boolean pressed, int color) {
        setPressed(pressed);
        if (!pressed) {
            clearColorFilter();
        } else if (color != 0) {
            setColorFilter(color);
        }
    }
}

/*
 * Shows a looping GIF from a raw resource. Each constructor decodes it into a Movie and switches
 * the view to a software layer. onDraw picks the frame from uptime modulo the movie duration,
 * scales it uniformly to fit the view at the top-left, and calls invalidate so drawing repeats
 * every frame.
 */
package jp.co.velralio.tamago.clicker.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceType;

/**
 * GIFアニメーション表示用カスタムView
 *
 */
public class GifView extends View
{
    private Movie movie;

    public GifView(Context context)
    {
        super(context);
        loadMovie();
    }

    public GifView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        loadMovie();
    }

    public GifView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        loadMovie();
    }

    /**
     * Movie を読み込む.
     */
    @SuppressWarnings("deprecation")
    private void loadMovie()
    {
        // Movie を読み込む
        InputStream is = this.getResources().openRawResource(
                ResourceHelper.getResourceId(this.getContext(), "zclicker_anim_hotspot_indicator", ResourceType.RAW));
        // decodeStream reads the data before the stream is closed; a failed close is ignored,
        // since the movie is already decoded.
        movie = Movie.decodeStream(is);
        try
        {
            is.close();
        }
        catch (IOException e)
        {
            // ignore
        }

        // ソフトウェアレイヤーで描画する
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        long now = android.os.SystemClock.uptimeMillis();
        // Example: uptime 12345 ms with a 1000 ms movie gives frame time 345, so the animation
        // loops with wall time.
        int relTime = (int) (now % movie.duration());

        // 背景を透明にする
        canvas.drawColor(0);
        super.onDraw(canvas);
        float scaleX = (float)getWidth() / (float)movie.width();
        float scaleY = (float)getHeight() / (float)movie.height();
        // The smaller factor keeps the aspect ratio. Example: a 200x100 view and a 100x100 movie
        // give scales 2 and 1, so 1 is used and the movie draws 100x100 at the top-left.
        float adjust_scale = Math.min(scaleX, scaleY);
        // Canvas を必要な大きさにする
        canvas.scale( adjust_scale, adjust_scale );
        movie.setTime(relTime);
        movie.draw(canvas, 0, 0);
        // Asking for a redraw from inside onDraw keeps frames coming for as long as the view is
        // drawn.
        invalidate(); // 再描画される
    }
}

/*
 * Holds decoded bitmaps keyed by string, evicting least recently used entries once their total
 * bytes pass the limit.
 */
package app.message;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapCache
    extends LruCache<String, Bitmap>
{
    public
    BitmapCache()
    {
        // A quarter of the heap limit: a 256 MB maximum gives a 64 MB budget.
        super((int)(Runtime.getRuntime().maxMemory() / 4));
    }

    @Override
    public int
    sizeOf(String key, Bitmap value)
    {
        // The cache size is measured in bytes
        return value.getAllocationByteCount();
    }
}

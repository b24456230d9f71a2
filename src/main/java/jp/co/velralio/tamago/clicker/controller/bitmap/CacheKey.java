/*
 * Supplies the string under which BitmapDecoder caches a bitmap.
 */
package jp.co.velralio.tamago.clicker.controller.bitmap;

public interface CacheKey {
    /**
     * A null return makes BitmapDecoder skip the cache.
     */
    String cacheKey();
}

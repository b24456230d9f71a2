/*
 * Integer constants that choose which BitmapDecoder cache to use; 0 means no cache.
 */
package jp.co.velralio.tamago.clicker.controller.bitmap;

public final class CacheType {
    protected CacheType() {
    }

    public static final int THUMBNAIL = 1;
    public static final int FULL_SIZE = 2;
    private static final int[] VALUES = { THUMBNAIL, FULL_SIZE };
}

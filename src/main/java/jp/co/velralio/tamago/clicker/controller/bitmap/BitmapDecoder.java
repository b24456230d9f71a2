/*
 * Decodes images from content URIs, file paths and byte arrays into bitmaps limited by a requested
 * size, and stores decoded bitmaps in two LRU caches chosen by a cache type. Each decode path
 * first reads only the image bounds to pick a power-of-two sample size, then decodes. GIFs are
 * first rendered through Movie onto a canvas of the sampled size, and BitmapFactory is used when
 * that yields nothing. Byte-array decoders read the Exif orientation from the same bytes and
 * rotate the result. Camera Image frames can be turned into JPEG bytes before decoding, and cache
 * access goes through CacheKey strings and the caches returned by BookmarkClicker.
 */
package jp.co.velralio.tamago.clicker.controller.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.net.Uri;

import androidx.collection.LruCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import jp.co.velralio.tamago.clicker.BookmarkClicker;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;

import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.exif.ExifReader;

public final class BitmapDecoder {
    private BitmapDecoder() {
    }

    public static final String TAG = "c";

    /**
     * Reads only the bounds through the content resolver, then doubles the scale while both halved
     * dimensions stay at or above the limits. Example: 4000x3000 with limits 1000x1000 becomes
     * 2000x1500 with scale 2; then 1500/2 = 750 fails the height check, so 2 is returned. A null
     * URI or non-positive limits return 0. If the stream cannot be opened, the bounds stay -1,
     * -1/2 is 0, and the loop exits at once with 1.
     */
    private static int computeSampleSizeFromUri(final Uri uri, final int maxWidth, final int maxHeight, final Context context) {
        if (uri == null || maxWidth <= 0 || maxHeight <= 0) {
            return 0;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        int width = options.outWidth;
        int height = options.outHeight;
        int scale = 1;
        // The loop stops before either dimension would drop below its limit, so when the source is
        // at least the limit size, the sampled size also stays at least maxWidth x maxHeight.
        while (true) {
            if (width / 2 < maxWidth) {
                break;
            }
            if (height / 2 < maxHeight) {
                break;
            }
            width /= 2;
            height /= 2;
            scale *= 2;
        }
        return scale;
    }

    /**
     * Uses the same halving rule as the URI variant but reads the bounds straight from the file
     * path. A file that cannot be decoded leaves the bounds at -1, which yields 1.
     */
    public static int computeSampleSize(final File file, final int maxWidth, final int maxHeight) {
        if (file == null || maxWidth <= 0 || maxHeight <= 0) {
            return 0;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int width = options.outWidth;
        int height = options.outHeight;
        int scale = 1;
        while (true) {
            if (width / 2 < maxWidth) {
                break;
            }
            if (height / 2 < maxHeight) {
                break;
            }
            width /= 2;
            height /= 2;
            scale *= 2;
        }
        return scale;
    }

    /**
     * Maps the Exif orientation value to clockwise degrees. A JPEG that fails to parse, a missing
     * tag, or any orientation other than the four listed gives 0.
     */
    private static int getExifRotation(final InputStream inputStream) {
        if (inputStream == null) {
            return 0;
        }

        ExifReader exifReader = null;

        try {
            exifReader = new ExifReader(inputStream);
        } catch (JpegProcessingException e1) {
            e1.getLocalizedMessage();
        }

        if (exifReader != null) {
            // 274 is the Exif orientation tag
            String strRotation = exifReader.extract().getDirectory(ExifDirectory.class).getString(274);
            if (strRotation != null) {
                int intRotation = Integer.parseInt(strRotation);
                // Exif orientation values: 1 normal, 6 rotated 90, 3 rotated 180, 8 rotated 270
                switch (intRotation) {
                    case 1:
                        return 0;
                    case 6:
                        return 90;
                    case 3:
                        return 180;
                    case 8:
                        return 270;
                    default:
                        return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Byte-array variant of the same halving rule; decodeScaled uses it to set inSampleSize.
     */
    public static int computeSampleSize(final byte[] data, final int maxWidth, final int maxHeight) {
        if (data == null || maxWidth <= 0 || maxHeight <= 0) {
            return 0;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        int width = options.outWidth;
        int height = options.outHeight;
        int scale = 1;
        while (true) {
            if (width / 2 < maxWidth) {
                break;
            }
            if (height / 2 < maxHeight) {
                break;
            }
            width /= 2;
            height /= 2;
            scale *= 2;
        }
        return scale;
    }

    /**
     * Returns null without touching any cache when the key, its string or the context is null, or
     * the type is 0. Otherwise it looks up the key string in the cache chosen by getCache.
     */
    public static Bitmap getCachedBitmap(final Context context, final int cacheType, final CacheKey key) {
        if (key == null) {
            return null;
        }
        String cacheKey = key.cacheKey();
        if (context == null || cacheKey == null || cacheType == 0) {
            return null;
        }
        LruCache<String, Bitmap> cache = getCache(context, cacheType);
        return cache.get(cacheKey);
    }

    /**
     * Rotates an already decoded bitmap by the Exif orientation read from a fresh stream on the
     * same URI. When the rotation is 0 or the stream cannot be opened, the input bitmap itself is
     * returned.
     */
    public static Bitmap rotateBitmapByExif(final Context context, final Bitmap bitmap, final Uri uri) {
        if (context == null || uri == null || bitmap == null) {
            return null;
        }

        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            int rotation = getExifRotation(in);
            if (rotation > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // With rotation above 0 a new, filtered bitmap is returned, and the original is
                // not recycled here.
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }

    /**
     * Decodes a content URI through separately opened streams: one bounds pass for the sample
     * size, a second bounds pass for the MIME type and size, then the GIF path or a full decode.
     * Each decode consumes its stream, which is why the URI is opened again between passes.
     */
    public static Bitmap getBitmap(final Context context, final Uri uri, final int maxWidth, final int maxHeight) {
        if (context == null || uri == null || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }

        int scale = computeSampleSizeFromUri(uri, maxWidth, maxHeight, context);
        String.format("getBitmap maxWidth:%d maxHeight:%d scale:%d", maxWidth, maxHeight, scale);

        InputStream is = null;
        Bitmap bm = null;

        try {
            is = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);

            // Closed here because the variable is reassigned to a new stream below, and the
            // finally block closes only the last one.
            if (is != null) {
                is.close();
            }

            // For a GIF the canvas size is the source size divided by the sample size; for
            // example, 800x600 with scale 2 gives 400x300.
            if ("image/gif".equals(options.outMimeType) && scale > 0 && options.outWidth != -1 && options.outHeight != -1) {
                bm = decodeGifFromUri(uri, options.outWidth / scale, options.outHeight / scale, context);
            }

            if (bm == null) {
                is = context.getContentResolver().openInputStream(uri);
                // Scale 1 decodes with default options. Otherwise the bounds options are reused
                // with bounds-only mode turned off, so inSampleSize takes effect.
                if (scale == 1) {
                    bm = BitmapFactory.decodeStream(is);
                } else {
                    options.inSampleSize = scale;
                    options.inMutable = true;
                    options.inJustDecodeBounds = false;
                    bm = BitmapFactory.decodeStream(is, null, options);
                }
            }
            String bmsize = null == bm ? "null" : bm.getWidth() + "x" + bm.getHeight();
            String.format("Image bitmap decoded from %s: %s", uri.getPath(), bmsize);
        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return bm;
    }

    /**
     * Reads the whole stream into memory, parses it as a Movie and draws it onto a width x height
     * ARGB canvas. The drawing is scaled uniformly by the smaller ratio so it fits. The stream is
     * closed here in every case, so callers must not reuse it.
     */
    private static Bitmap decodeGifFromStream(final InputStream stream, final int width, final int height) {
        ByteArrayOutputStream gifData = null;
        OutOfMemoryError oom = null;
        Movie gifMovie = null;
        Bitmap bitmap = null;
        try {
            gifData = new ByteArrayOutputStream(1024);
            byte[] buf = new byte[1024];
            int n;
            while ((n = stream.read(buf)) >= 0) {
                gifData.write(buf, 0, n);
            }
            byte[] image = gifData.toByteArray();
            gifMovie = Movie.decodeByteArray(image, 0, image.length);
            if (gifMovie != null) {
                bitmap =
                        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                float widthRatio = (float) width / gifMovie.width();
                float heightRatio = (float) height / gifMovie.height();
                // Example: a 200x100 movie drawn into 100x100 gives ratios 0.5 and 1.0. It is
                // drawn at 100x50 from the top-left, and the rest of the canvas stays transparent.
                float ratio = Math.min(widthRatio, heightRatio);
                canvas.scale(ratio, ratio);
                gifMovie.draw(canvas, 0, 0);
            }
        } catch (IOException e) {
            bitmap = null;
        } catch (OutOfMemoryError e) {
            new StringBuilder("OutOfMemory while decoding image in getBitmapUsingMovieFromStream, gifMovie is ").append(null != gifMovie);
            // Only rethrown when the movie had already been decoded
            if (gifMovie != null) {
                oom = e;
            }
            // An out-of-memory error that happens before the movie exists is swallowed, so
            // getBitmap falls back to BitmapFactory.
            bitmap = null;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e2) {
            }
            try {
                if (gifData != null) {
                    gifData.close();
                }
            } catch (IOException e2) {
            }
        }

        // Rethrown only after the finally block has closed both streams.
        if (oom != null) {
            throw oom;
        }

        return bitmap;
    }

    /**
     * File-path counterpart of the URI getBitmap. It returns null when StringUtil.isNotEmpty
     * rejects the path, a limit is not positive, or the file is missing; otherwise it follows the
     * same GIF-then-BitmapFactory sequence.
     */
    public static Bitmap getBitmap(final String path, final int maxWidth, final int maxHeight) {
        if (!StringUtil.isNotEmpty(path) || maxWidth <= 0 || maxHeight <= 0) {
            return null;
        }

        File file = new File(path);
        if (!file.exists()) {
            return null;
        }

        Bitmap bm = null;
        int scale = computeSampleSize(file, maxWidth, maxHeight);
        String.format("getBitmap maxWidth:%d maxHeight:%d scale:%d", maxWidth, maxHeight, scale);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A second bounds-only decode is needed because computeSampleSize keeps its own options;
        // the MIME type and dimensions are read from this one.
        BitmapFactory.decodeFile(path, options);

        if ("image/gif".equals(options.outMimeType) && scale > 0 && options.outWidth != -1 && options.outHeight != -1) {
            bm = decodeGifFromFile(file, options.outWidth / scale, options.outHeight / scale);
        }

        if (bm == null) {
            if (scale == 1) {
                bm = BitmapFactory.decodeFile(path);
            } else {
                options.inSampleSize = scale;
                options.inMutable = true;
                options.inJustDecodeBounds = false;
                bm = BitmapFactory.decodeFile(path, options);
            }
        }

        String bmsize = null == bm ? "null" : bm.getWidth() + "x" + bm.getHeight();
        String.format("Image bitmap decoded from %s: %s", path, bmsize);

        return bm;
    }

    /**
     * Opens the file and passes the stream to decodeGifFromStream, which closes it. A failure to
     * open yields null.
     */
    private static Bitmap decodeGifFromFile(final File file, final int maxWidth, final int maxHeight) {
        if (maxWidth <= 0 || maxHeight <= 0 || !file.exists()) {
            return null;
        }

        Bitmap bm = null;

        try {
            bm = decodeGifFromStream(new FileInputStream(file), maxWidth, maxHeight);
        } catch (IOException e) {
        }

        return bm;
    }

    /**
     * Decodes at full size and rotates by the Exif orientation around the bitmap centre. The
     * decoded bitmap is recycled only when createBitmap returned a different object, since with
     * rotation 0 it may hand back the same one.
     */
    public static Bitmap decodeRotated(final byte[] data) {
        if (data == null) {
            return null;
        }
        float rotation = getExifRotation(data);
        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bm == null) {
            return null;
        }

        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();

        Matrix matrix = new Matrix();
        matrix.setScale(1f, 1f);
        matrix.postRotate(rotation, bmWidth >> 1, bmHeight >> 1);
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, matrix, true);
        if (bm != resizedBitmap) {
            bm.recycle();
        }
        return resizedBitmap;
    }

    /**
     * Decodes to a target size. The size is applied after rotation, so width and height are
     * swapped first for 90 or 270 degrees. The sample size shrinks the decode. The matrix then
     * scales to the exact height, and to the exact width unless keepAspectRatio derives the width
     * from the decoded ratio, and finally rotates.
     */
    public static Bitmap decodeScaled(final byte[] data, final int width, final int height, final boolean keepAspectRatio) {
        if (data == null || width <= 0 || height <= 0) {
            return null;
        }
        float rotation = getExifRotation(data);
        int imageWidth = width;
        int imageHeight = height;

        // Example: a 1000x500 request for a photo tagged 90 degrees is handled as 500x1000, and
        // the rotation turns the 500x1000 result into 1000x500.
        if (rotation == 90 || rotation == 270) {
            imageWidth = height;
            imageHeight = width;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = computeSampleSize(data, imageWidth, imageHeight);

        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bm == null) {
            return null;
        }

        int bmWidth = bm.getWidth();
        int bmHeight = bm.getHeight();
        int scaledWidth = imageWidth;
        if (keepAspectRatio) {
            // Example: imageHeight 600 and a decoded 1600x1200 bitmap give 600*1600/1200 = 800.
            // The product is computed in int before the division.
            scaledWidth = imageHeight * bmWidth / bmHeight;
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scaledWidth / (float) bmWidth, imageHeight / (float) bmHeight);
        matrix.postRotate(rotation, bmWidth >> 1, bmHeight >> 1);

        Bitmap result = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, matrix, true);
        if (bm != result) {
            bm.recycle();
        }
        return result;
    }

    /**
     * FULL_SIZE maps to the full-size cache and every other non-zero type to the thumbnail cache.
     * Type 0 or a null context yields null.
     */
    private static LruCache<String, Bitmap> getCache(final Context context, final int cacheType) {
        if (context == null || cacheType == 0) {
            return null;
        }
        if (cacheType == CacheType.FULL_SIZE) {
            return BookmarkClicker.getFullSizeCache();
        } else {
            return BookmarkClicker.getThumbnailCache();
        }
    }

    /**
     * Clears the thumbnail cache, then the full-size cache.
     */
    public static void evictAll(final Context context) {
        if (context == null) {
            return;
        }
        getCache(context, CacheType.THUMBNAIL).evictAll();
        getCache(context, CacheType.FULL_SIZE).evictAll();
    }

    /**
     * Stores nothing when the key, its string, the context or the bitmap is null, or the type is
     * 0. An existing entry under the same key string is replaced, as LruCache.put does.
     */
    public static void putCachedBitmap(final Context context, final int cacheType, final CacheKey key, final Bitmap bitmap) {
        if (key == null) {
            return;
        }
        String cacheKey = key.cacheKey();
        if (context == null || cacheKey == null || bitmap == null || cacheType == 0) {
            return;
        }
        getCache(context, cacheType).put(cacheKey, bitmap);
    }


    /**
     * Converts a camera Image to JPEG bytes. For a JPEG image, the first plane's buffer is copied
     * out unchanged. For YUV_420_888, the planes are packed and compressed as NV21 at quality 100.
     * Any other format returns null.
     */
    public static byte[] imageToJpeg(Image image) {
        byte[] data = null;
        if (image.getFormat() == ImageFormat.JPEG) {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            data = new byte[buffer.capacity()];
            buffer.get(data);
            return data;
        } else if (image.getFormat() == ImageFormat.YUV_420_888) {
            ByteBuffer buffer0 = image.getPlanes()[0].getBuffer();
            ByteBuffer buffer1 = image.getPlanes()[1].getBuffer();
            ByteBuffer buffer2 = image.getPlanes()[2].getBuffer();
            // remaining() sizes the array to exactly the bytes each plane buffer still holds.
            int buffer0_size = buffer0.remaining();
            int buffer1_size = buffer1.remaining();
            int buffer2_size = buffer2.remaining();
            byte[] bytes = new byte[buffer0_size + buffer1_size + buffer2_size];

            buffer0.get(bytes, 0, buffer0_size);
            // Plane 2 is written before plane 1, so its bytes directly follow the Y data in the
            // array passed as NV21.
            buffer2.get(bytes, buffer0_size, buffer2_size);
            buffer1.get(bytes, buffer0_size + buffer2_size, buffer1_size);
            int width = image.getWidth();
            int height = image.getHeight();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, width, height);
            YuvImage yuvImage = new YuvImage(bytes, ImageFormat.NV21, width, height, null);
            yuvImage.compressToJpeg(rect, 100, baos);
            data = baos.toByteArray();
        }

        return data;
    }

    /**
     * Wraps the bytes in a stream so the stream-based Exif reader can be reused. Null data gives
     * rotation 0.
     */
    private static int getExifRotation(final byte[] data) {
        if (data == null) {
            return 0;
        }

        int degree;

        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data);
        degree = getExifRotation(byteInputStream);

        return degree;
    }

    /**
     * Opens a new stream on the URI for decodeGifFromStream, which closes it. It returns null for
     * a non-positive size, a null argument or a failure to open.
     */
    private static Bitmap decodeGifFromUri(final Uri uri, final int width, final int height, final Context context) {
        if (width <= 0 || height <= 0 || uri == null || context == null) {
            return null;
        }

        Bitmap bitmap = null;

        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);
            bitmap = decodeGifFromStream(stream, width, height);
        } catch (IOException e) {
        }

        return bitmap;
    }
}

/*
 * Stand-in for the device's PDF engine (PdfRenderer's PdfProcessor, native code that Robolectric
 * lacks): reads the page objects of the PDF and their MediaBox sizes in points; a page renders as a
 * blank white sheet. A file that is not a PDF fails to open, as on a device.
 */
package device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class PdfEngine {

    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
            in.transferTo(bytes);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        int[] inherited = {612, 792};
        for (String object : text.split("endobj")) {
            Matcher box = MEDIA_BOX.matcher(object);
            int[] size = box.find() ? new int[]{
                    (int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
                    (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))} : null;
            if (object.matches("(?s).*/Type\\s*/Pages\\b.*")) {
                inherited = size != null ? size : inherited;
            } else if (object.matches("(?s).*/Type\\s*/Page\\b.*")) {
                pages.add(size != null ? size : inherited);
            }
        }
    }

    @Implementation
    protected int getNumPages() {
        return pages.size();
    }

    @Implementation
    protected int getPageWidth(int index) {
        return pages.get(index)[0];
    }

    @Implementation
    protected int getPageHeight(int index) {
        return pages.get(index)[1];
    }

    /**
     * Empty in this stub, so no page is loaded or held, and retain and release order is never
     * checked.
     */
    @Implementation
    protected void retainPage(int index) {
    }

    @Implementation
    protected void releasePage(int index) {
    }

    @Implementation
    protected void renderPage(int index, Bitmap bitmap, Rect clip, Matrix transform,
            RenderParams params, boolean forPrinting) {
        // Only fills the whole bitmap with white and ignores clip, transform and params, unlike
        // the platform renderer, which draws the page's content into the bitmap.
        bitmap.eraseColor(Color.WHITE);
    }

    @Implementation
    protected void ensurePdfDestroyed() {
        pages.clear();
    }
}

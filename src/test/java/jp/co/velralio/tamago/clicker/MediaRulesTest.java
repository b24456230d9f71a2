package jp.co.velralio.tamago.clicker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCanvas;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.velralio.tamago.clicker.controller.datestamp.DateStampRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the AR photo rests on: the date stamp a link asks for, and which overlay pictures load. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    @Test
    public void dateStampFollowsTheLink() {
        assertEquals(today("yyyy.M.d"), DateStampRenderer.formatDate("http://a/f.png?dateformat=1"));
        assertEquals(today("M.d.yyyy"), DateStampRenderer.formatDate("http://a/f.png?DateFormat=2&color=1,2,3"));
        assertEquals(today("d.M.yyyy"), DateStampRenderer.formatDate("http://a/f.png?x=1&dateformat=3"));
        // 7 is outside 1–3 and falls back to the year-first pattern of 1.
        assertEquals(today("yyyy.M.d"), DateStampRenderer.formatDate("http://a/f.png?dateformat=7"));
        // Without a dateformat there is no stamp: null.
        assertNull(DateStampRenderer.formatDate("http://a/f.png?color=1,2,3"));
        // A null canvas and no dateformat give a null result instead of an exception.
        assertNull(DateStampRenderer.drawDate(null, 100, 100, "http://a/f.png", null));

        // Large text at the top right in red; the default is small white text at the bottom right.
        ShadowCanvas.TextHistoryEvent large = stamp("http://a/f.png?dateformat=1&sizepos=l2&color=255,0,0");
        ShadowCanvas.TextHistoryEvent small = stamp("http://a/f.png?dateformat=1");
        assertEquals(today("yyyy.M.d"), large.text);
        assertEquals(Color.RED, large.paint.getColor());
        assertEquals(Color.WHITE, small.paint.getColor());
        // A colour with an empty part falls back to white.
        assertEquals(Color.WHITE, stamp("http://a/f.png?dateformat=1&color=255,,0").paint.getColor());
        // On the 1000×500 canvas, y below 250 is the top half and y above 250 the bottom half; x
        // above 500 puts both stamps in the right half.
        assertTrue(large.y < 250 && small.y > 250 && large.x > 500 && small.x > 500);
        // The margin grows with the text size: 8 % of the longer side for "l", 4 % by default.
        assertTrue(large.x < small.x);
    }

    @Test
    public void overlayMustBeAReachablePictureOfAKnownType() throws Exception {
        AppDriver.launch();
        LinkPages.Files files = LinkPages.files();
        String base = files.base;
        // As on a device, data that is no picture does not decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // An upper-case extension is accepted, and so is a dateformat query after the extension.
        files.put("/photo.JPG", LinkPages.image(20, 20, "jpg"));
        // fake.png has a known extension but no picture data, notes.txt holds real PNG bytes under
        // an unknown extension, and missing.gif is never put; all three should give the same
        // alert.
        files.put("/fake.png", "<html>not a picture</html>".getBytes());
        files.put("/notes.txt", LinkPages.image(20, 20, "png"));
        FragmentActivity web = LinkPages.openWeb(base + "/shop.html");

        LinkPages.navigate(web, "clicker-ar://image?url=" + base + "/photo.JPG?dateformat=1");
        assertNotNull(LinkPages.started("ARViewerActivity"));
        for (String file : new String[]{"/fake.png", "/notes.txt", "/missing.gif"}) {
            LinkPages.navigate(web, "clicker-ar://image?url=" + base + file);
            AppDriver.idle(1000);
            assertEquals(file, "This link cannot be opened.", LinkPages.alert());
            // Dismissing each alert means the next alert read belongs to the next link.
            LinkPages.press("OK");
        }
        int closedPort;
        // Port 0 makes the system choose a free port; closing the socket leaves nothing listening,
        // so the connection is refused instead of returning a 404.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        LinkPages.navigate(web, "clicker-ar://image?url=http://localhost:" + closedPort + "/frame.png");
        AppDriver.idle(1000);
        assertEquals("The AR image could not be downloaded.", LinkPages.alert());
    }

    /**
     * getDrawnTextEvent(0) is the first text drawn, which is the date stamp.
     */
    private static ShadowCanvas.TextHistoryEvent stamp(String url) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888));
        DateStampRenderer.drawDate(canvas, 1000, 500, url, null);
        return shadowOf(canvas).getDrawnTextEvent(0);
    }

    private static String today(String format) {
        // Uses the default locale and time zone, the same as the date the renderer is expected to
        // produce.
        return new SimpleDateFormat(format).format(new Date());
    }
}

/*
 * Robolectric test that serves an iCalendar event and a vCard from the test file server and
 * follows links to them from a web page. Each file is expected to be written under the app's
 * Documents/ClickerSDK folder and then handed to a viewer by an ACTION_VIEW intent. The first
 * download needs the storage permission grant; later downloads only need idle time. A link to a
 * file the server lacks ends in an alert instead.
 */
package jp.co.velralio.tamago.clicker;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Calendar events and contacts linked from a web page: saved after the storage permission, then viewed. */
@RunWith(RobolectricTestRunner.class)
public class MediaEventTest {

    /**
     * Both payloads use CRLF line endings and are compared byte for byte, so the saved copy and
     * the viewed copy must match the served bytes exactly.
     */
    private static final byte[] EVENT = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:Fair\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
            .getBytes(StandardCharsets.UTF_8);
    private static final byte[] CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Shop\r\nEND:VCARD\r\n"
            .getBytes(StandardCharsets.UTF_8);

    @Test
    public void eventAndContactAreSavedAndOpened() throws Exception {
        AppDriver.launch();
        LinkPages.Files files = LinkPages.files();
        String base = files.base;
        files.put("/fair.ics", EVENT);
        files.put("/shop.vcf", CARD);
        FragmentActivity web = LinkPages.openWeb(base + "/shop.html");
        // Saved names do not follow the URL: fair.ics is expected at calendar/WebCalendar.ics and
        // shop.vcf at contact/WebContact.vcf under this root.
        File root = new File(web.getExternalFilesDir("Documents"), "ClickerSDK");

        LinkPages.navigate(web, base + "/fair.ics");
        // The grant comes after the navigation because the download is what raises the permission
        // request.
        LinkPages.grant(web);
        Intent event = LinkPages.started(Intent.ACTION_VIEW);
        assertEquals("text/calendar", event.getType());
        // assertEquals checks the whole flag set, so any extra flag on the view intent fails the
        // test.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, event.getFlags());
        assertArrayEquals(EVENT, LinkPages.read(event.getData()));
        assertArrayEquals(EVENT, Files.readAllBytes(new File(root, "calendar/WebCalendar.ics").toPath()));

        LinkPages.navigate(web, base + "/shop.vcf");
        // With no grant step left to drive the download, the idle gives it time to finish.
        AppDriver.idle(1500);
        Intent card = LinkPages.started(Intent.ACTION_VIEW);
        assertEquals("text/vcard", card.getType());
        assertArrayEquals(CARD, LinkPages.read(card.getData()));
        assertArrayEquals(CARD, Files.readAllBytes(new File(root, "contact/WebContact.vcf").toPath()));

        // gone.ics was never put on the server.
        LinkPages.navigate(web, base + "/gone.ics");
        AppDriver.idle(1500);
        assertEquals("The event could not be saved.", LinkPages.alert());
    }
}

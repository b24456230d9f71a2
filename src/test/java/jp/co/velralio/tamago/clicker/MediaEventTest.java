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

    private static final byte[] EVENT = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY:Fair\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
            .getBytes(StandardCharsets.UTF_8);
    private static final byte[] CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Shop\r\nEND:VCARD\r\n"
            .getBytes(StandardCharsets.UTF_8);

    @Test
    public void eventAndContactAreSavedAndOpened() throws Exception {
        String base = MediaApp.start();
        MediaApp.FILES.put("/fair.ics", EVENT);
        MediaApp.FILES.put("/shop.vcf", CARD);
        FragmentActivity web = MediaApp.openWeb(base + "/shop.html");
        File root = new File(web.getExternalFilesDir("Documents"), "ClickerSDK");

        MediaApp.navigate(web, base + "/fair.ics");
        MediaApp.grant(web);
        Intent event = MediaApp.started(Intent.ACTION_VIEW);
        assertEquals("text/calendar", event.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, event.getFlags());
        assertArrayEquals(EVENT, MediaApp.read(event.getData()));
        assertArrayEquals(EVENT, Files.readAllBytes(new File(root, "calendar/WebCalendar.ics").toPath()));

        MediaApp.navigate(web, base + "/shop.vcf");
        AppDriver.idle(1500);
        Intent card = MediaApp.started(Intent.ACTION_VIEW);
        assertEquals("text/vcard", card.getType());
        assertArrayEquals(CARD, MediaApp.read(card.getData()));
        assertArrayEquals(CARD, Files.readAllBytes(new File(root, "contact/WebContact.vcf").toPath()));

        MediaApp.navigate(web, base + "/gone.ics");
        AppDriver.idle(1500);
        assertEquals("The event could not be saved.", MediaApp.alert());
    }
}

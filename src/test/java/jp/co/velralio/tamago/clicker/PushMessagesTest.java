package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import app.message.MessageActivity;
import app.message.MessageManager;
import jp.co.velralio.tamago.clicker.sdk.PushSdk;
import standins.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * In-app messages: the messages the push server has for the Launch event are shown
 * one at a time, an image message once its images (in the screen's @2x variant) are loaded; each
 * shown message's receipt is posted. A message waits while another shows, unless 30 s have passed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class PushMessagesTest {

    @Test
    public void messagesOfTheLaunchEventAreShownOneAtATime() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        PushServer.files.put("banner@2x.png", png.toByteArray());
        PushServer.files.put("open@2x.png", png.toByteArray());
        PushServer.files.put("stamp@2x", png.toByteArray());
        PushServer.queueMessage("Launch", "{\"id\":\"m1\",\"task\":{\"id\":\"t1\"},\"type\":\"image\","
                + "\"blocks\":[{\"type\":\"image\",\"media\":{\"url\":\"https://push.example/files/banner.png\"}},"
                + "{\"type\":\"button\",\"label\":\"Open\",\"media\":{\"url\":\"https://push.example/files/open.png\"},"
                + "\"action\":{\"type\":\"url\",\"url\":\"https://clicker.example/sale.html\"}},"
                + "{\"type\":\"image\",\"media\":{\"url\":\"https://push.example/files/stamp\"}}]}");
        AppDriver.installed();

        Activity shown = shown(AppDriver.launch(), "m1");

        assertEquals(MessageActivity.class, shown.getClass());
        assertEquals(1, (int) PushServer.receipts.get("m1"));
        ViewGroup layout = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(MessageManager.cache.bitmaps.get("https://push.example/files/banner@2x.png"));
        // A file name without an extension gets the suffix at its end.
        assertNotNull(MessageManager.cache.bitmaps.get("https://push.example/files/stamp@2x"));
        assertNotNull(((ImageView) layout.getChildAt(0)).getDrawable());
        ImageButton button = (ImageButton) layout.getChildAt(1);

        // The next Launch event, as the server check of each start of the app sends it.
        PushServer.queueMessage("Launch", "{\"id\":\"m2\",\"type\":\"plain\",\"caption\":\"Hello\",\"text\":\"Second\"}");
        PushSdk.startSdk();
        AppDriver.until(() -> PushServer.client().events.size() == 2, 5000);
        AppDriver.idle(1000);

        assertTrue(!PushServer.receipts.containsKey("m2") && !shown.isFinishing());

        button.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://clicker.example/sale.html", opened.getDataString());
        shown = shown(shown, "m2");

        assertEquals(1, (int) PushServer.receipts.get("m2"));
        assertEquals("Hello\nSecond\n", AppDriver.text(shown));

        PushServer.queueMessage("Launch", "{\"id\":\"m3\",\"type\":\"toast\",\"text\":\"Third\"}");
        MessageManager.instance.lastShown -= 30000;
        PushSdk.startSdk();
        shown(shown, "m3");

        assertEquals(1, (int) PushServer.receipts.get("m3"));
        assertEquals("Third", ShadowToast.getTextOfLatestToast());
    }

    /** Lets the app run until the message's receipt is posted; returns the screen then on top. */
    private static Activity shown(Activity current, String messageId) {
        AppDriver.until(() -> PushServer.receipts.containsKey(messageId), 10000);
        return AppDriver.follow(current, 300);
    }
}

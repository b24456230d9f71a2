/*
 * A saved page whose only link is a video is expected to start MediaPlayerActivity at once, with
 * the clip URL as data and a true fullscreen extra. The test starts the player from that intent
 * and fakes the platform's prepare callback for a 10 s, 360×640 video. It then checks that
 * playback starts at the playbackstart offset and that the view fills the screen height. The
 * unfill and fill buttons switch the title bar and the video height back and forth.
 */
package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video link of a recognised page plays in the media player, with the fill-screen toggle. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    @Test
    public void videoLinkPlaysFromItsStartAndFillsTheScreen() throws Exception {
        AppDriver.launch();
        LinkPages.Files files = LinkPages.files();
        String base = files.base;
        // The playbackstart query stays in the data string as is, and the player is expected to
        // read it as seconds: 3 becomes a position of 3000 ms.
        String clip = base + "/clip.mp4?playbackstart=3";
        // A page whose only link is a video opens it at once.
        LinkPages.open(LinkPages.save(LinkPages.link("Clip", "video|" + clip, 2, "Clip")));
        Intent intent = LinkPages.started("MediaPlayerActivity");
        assertEquals(clip, intent.getDataString());
        assertTrue(intent.getBooleanExtra("fullscreen", false));

        Activity player = AppDriver.start(intent);
        AppDriver.idle(300);
        VideoView video = (VideoView) AppDriver.view(player, "zclicker_videoViewMediaPlayer");
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(clip, shadow.getVideoURIString());
        // Because the intent asks for fullscreen, the title bar is hidden from the start.
        assertFalse(AppDriver.view(player, "zclicker_mediaTitleBarLayout").isShown());

        // The platform player has read the stream: a portrait video of 10 s.
        shadow.setDuration(10000);
        // Only the size getters are overridden; a height of 640 against a width of 360 makes the
        // video portrait.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 360;
            }

            @Override
            public int getVideoHeight() {
                return 640;
            }
        });
        // The prepare callback alone is enough to start playback, with no separate start call from
        // the test.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // 3 s × 1000 = 3000 ms, taken from playbackstart=3.
        assertEquals(3000, video.getCurrentPosition());
        int screenHeight = player.getResources().getDisplayMetrics().heightPixels;
        assertEquals(screenHeight, video.getLayoutParams().height);

        View unfill = AppDriver.view(player, "zclicker_imageButtonUnfullscreen");
        unfill.performClick();
        assertTrue(AppDriver.view(player, "zclicker_mediaTitleBarLayout").isShown());
        assertFalse(unfill.isShown());
        // Leaving fill-screen shows the title bar and makes the video shorter than the screen.
        assertTrue(video.getLayoutParams().height < screenHeight);

        AppDriver.view(player, "zclicker_imageButtonFullscreen").performClick();
        // Filling again gives the full screen height back.
        assertEquals(screenHeight, video.getLayoutParams().height);
    }
}

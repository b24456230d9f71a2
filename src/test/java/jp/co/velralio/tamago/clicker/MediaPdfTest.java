/*
 * Tests a PDF link on a saved link page, with PdfEngine shadowing the platform renderer. Tapping
 * the link and granting storage downloads the file into a dot-named folder under
 * Documents/ClickerSDK and starts PDFDisplayActivity with a file path URI. The viewer is then
 * built from that same intent: it pages through with toasts and arrow states, hides the title bar
 * in fill-screen mode, and passes the file to another app by a content URI. After a re-creation,
 * Back removes only the PDF's folder. The second test expects a failed download to show an alert
 * and start no viewer.
 */
package jp.co.velralio.tamago.clicker;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;

import jp.co.velralio.tamago.clicker.view.PDFDisplayActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A PDF link of a recognised page: download, page view, open in another app, clean-up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = device.PdfEngine.class)
public class MediaPdfTest {

    /**
     * A minimal PDF whose page tree has Count 2 and two page objects, so the viewer should report
     * "1 of 2". ISO_8859_1 keeps one byte per character, which lets the download be compared byte
     * for byte.
     */
    private static final byte[] PDF = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2/MediaBox[0 0 595 842]>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R>>endobj\n4 0 obj<</Type/Page/Parent 2 0 R>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);

    @Test
    public void pdfLinkShowsPagesAndDeletesItsFolderOnExit() throws Exception {
        AppDriver.launch();
        LinkPages.Files files = LinkPages.files();
        String base = files.base;
        files.put("/guide.pdf", PDF);
        // The link target joins a kind prefix and the URL with "|", the same pattern as the video
        // test; the page has this one link at index 0.
        Activity page = LinkPages.open(LinkPages.save(LinkPages.link("Guide PDF", "pdf|" + base + "/guide.pdf", 0, "Guide PDF")));
        LinkPages.tap(page, 0);
        LinkPages.grant(page);

        Intent intent = LinkPages.started("PDFDisplayActivity");
        // The viewer intent carries a plain file path, and that file is the downloaded copy.
        File pdf = new File(intent.getData().getPath());
        File folder = pdf.getParentFile();
        // A dot-named folder for each download sits directly in the ClickerSDK root; the clean-up
        // check at the end depends on this parent link.
        assertTrue(folder.getName().startsWith("."));
        assertEquals(new File(page.getExternalFilesDir("Documents"), "ClickerSDK"), folder.getParentFile());
        assertArrayEquals(PDF, java.nio.file.Files.readAllBytes(pdf.toPath()));

        // setup() takes the viewer through create, start and resume, and the idle lets the first
        // page render and post its toast.
        ActivityController<PDFDisplayActivity> controller = Robolectric.buildActivity(PDFDisplayActivity.class, intent).setup();
        Activity viewer = controller.get();
        AppDriver.idle(1000);
        assertEquals("1 of 2", ShadowToast.getTextOfLatestToast());
        // The previous arrow is disabled on page 1 and the next arrow on the last page; after one
        // step both conditions are checked for 2 of 2.
        assertFalse(AppDriver.view(viewer, "zclicker_pdfPreviousIcon").isEnabled());
        AppDriver.view(viewer, "zclicker_pdfNextIcon").performClick();
        AppDriver.idle(1000);
        assertEquals("2 of 2", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.view(viewer, "zclicker_pdfPreviousIcon").isEnabled());
        assertFalse(AppDriver.view(viewer, "zclicker_pdfNextIcon").isEnabled());

        AppDriver.view(viewer, "zclicker_imageButtonFullscreen").performClick();
        assertFalse(AppDriver.view(viewer, "zclicker_pdfTitleBarLayout").isShown());
        AppDriver.view(viewer, "zclicker_imageButtonUnfullscreen").performClick();
        assertTrue(AppDriver.view(viewer, "zclicker_pdfTitleBarLayout").isShown());

        AppDriver.view(viewer, "zclicker_pdfActionIcon").performClick();
        // The idle lets the action dialog show, so its open-in-app button can be looked up by
        // resource name.
        AppDriver.idle(300);
        ShadowDialog.getLatestDialog().findViewById(viewer.getResources().getIdentifier(
                "zclicker_actionOpenExtAppButton", "id", viewer.getPackageName())).performClick();
        Intent open = LinkPages.started(Intent.ACTION_VIEW);
        assertEquals("application/pdf", open.getType());
        // Another app gets a content URI rather than the private file path, and the bytes read
        // back through it must equal the PDF.
        assertEquals("content", open.getData().getScheme());
        assertArrayEquals(PDF, LinkPages.read(open.getData()));

        // Turning the device re-creates the viewer; Back then deletes the PDF's folder alone.
        viewer = controller.recreate().get();
        // Back goes to the re-created instance, so the folder clean-up must still work after the
        // activity state was rebuilt.
        viewer.onBackPressed();
        assertFalse(folder.exists());
        // Only the per-PDF folder goes; the shared ClickerSDK root stays.
        assertTrue(folder.getParentFile().exists());
    }

    @Test
    public void failedPdfDownloadShowsTheError() throws Exception {
        AppDriver.launch();
        LinkPages.Files files = LinkPages.files();
        String base = files.base;
        // missing.pdf is never put, so the server has no file to download.
        Activity page = LinkPages.open(LinkPages.save(LinkPages.link("Guide PDF", "pdf|" + base + "/missing.pdf", 0, "Guide PDF")));
        LinkPages.tap(page, 0);
        LinkPages.grant(page);

        assertEquals("The PDF could not be saved.", LinkPages.alert());
        // started returning null means no viewer intent was issued.
        assertEquals(null, LinkPages.started("PDFDisplayActivity"));
    }
}

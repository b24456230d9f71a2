/*
 * Exercises log capture through the settings screen's passcode dialog. One passcode toggles
 * capture, asking the main tabs for storage access first, and another zips the captured sessions
 * into an encrypted archive and offers it by mail through the file provider. A wrong code shows an
 * error. scan() reproduces what a scan does with capture on: it registers a timestamped session
 * folder with LogCache and runs RvsSearchTask, which writes its files there. A second test checks
 * that LogCache.deleteOldLogs removes old sessions' known files and archives but keeps unknown
 * files and future-dated folders.
 */
package jp.co.velralio.tamago.clicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.DateFormat;

import androidx.fragment.app.FragmentActivity;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.controller.cache.LogCache;
import jp.co.velralio.tamago.clicker.controller.rvs.ClickerCallback;
import jp.co.velralio.tamago.clicker.controller.rvs.RvsSearchTask;
import jp.co.velralio.tamago.clicker.controller.rvs.ZipLogs;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.dialog.RvsLogPasscodeDialog;
import jp.co.velralio.tamago.clicker.view.fragment.SettingsFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log capture mode and sending the logs, from the settings screen's version label. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLogsTest {

    /** Long-presses the version label, types the code and taps OK; returns the alert that follows. */
    private static String passcode(SettingsFragment settings, String code) {
        // The label is found by its resource name, then long-pressed to open the passcode dialog.
        settings.getView().findViewById(settings.getResources().getIdentifier(
                "zclicker_versionLabel", "id", settings.getActivity().getPackageName())).performLongClick();
        // Lets the dialog fragment attach before it is looked up by tag.
        AppDriver.idle(100);
        RvsLogPasscodeDialog dialog = (RvsLogPasscodeDialog) settings.getFragmentManager()
                .findFragmentByTag(RvsLogPasscodeDialog.TAG);
        dialog.passcodeEditText.setText(code);
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Null means the passcode acted without a message, for example when sending opens the mail
        // chooser.
        return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
    }

    /** What a scan does with log capture on: its session folder, then the search. */
    private static File scan(FragmentActivity activity, byte[] image) {
        LogCache cache = LogCache.getInstance();
        // A 14-digit name: year, month, day, hour (kk, 1 to 24), minute and second.
        String name = DateFormat.format("yyyyMMddkkmmss", new Date()).toString();
        File session = new File(ClickerStorage.getRootDir(cache.context), name);
        assertTrue(session.mkdirs());
        // With the folder registered under RVS, the search task logs into this session.
        cache.folders.put("RVS", name);
        // The callback is always ready and ignores the results; only the files the task writes
        // matter here.
        new RvsSearchTask(new ClickerCallback() {
            public boolean isReady() {
                return true;
            }

            public void onPage(Page page) {
            }

            public void onSearchFailed(Exception exception) {
            }

            public UUID getUuid() {
                return BookmarkClicker.getUuid();
            }

            public String getTitle() {
                return "Clicker";
            }

            public String getUrl() {
                return "3.8.0";
            }

            public String getName() {
                return "";
            }
        }, activity).execute(image);
        // Polls up to 5000 ms until the response file appears in the session folder.
        AppDriver.until(() -> new File(session, "rawresponse.data").exists(), 5000);
        AppDriver.idle(100);
        // Unregisters the folder so later logging does not land in this session.
        cache.removeFolder("RVS");
        return session;
    }

    @Test
    public void passcodesToggleCaptureAndSendTheSessionsZipped() throws Exception {
        SettingsFragment settings = SettingsApp.openSettings();
        MainTabsActivity tabs = (MainTabsActivity) settings.getActivity().getParent();
        assertEquals("The passcode is not correct.", passcode(settings, "1234"));

        // The mode passcode asks the main tabs for storage access; granting it starts capture.
        passcode(settings, "1357");
        // The request code 4 is asked of the main tabs, which therefore receive the result.
        assertEquals(4, shadowOf((Activity) tabs).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is handed straight to the tabs with the same code; capture then starts, seen
        // as ZipLogs' zipped flag.
        tabs.onRequestPermissionsResult(4, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ZipLogs.getInstance().zipped);
        // With capture on but no session yet, sending reports that there are no logs.
        assertEquals("There are no logs to send.", passcode(settings, "2468"));

        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        File session = scan(settings.getActivity(), image);
        // One scan leaves four files in its session folder.
        assertEquals(Arrays.asList("log.txt", "queryimage.jpeg", "rawresponse.data", "requestbody.data"),
                sortedNames(session));

        // The send passcode zips the sessions and offers them by mail.
        assertEquals(null, passcode(settings, "2468"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The send intent travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        File zip = new File(ZipLogs.getInstance().reportFilePath);
        // The archive is named RVSLogs_ followed by 12 digits.
        assertTrue(zip.getName().matches("RVSLogs_[0-9]{12}\\.zip"));
        // The mail attachment is the archive under the file provider's clicker_documents path.
        assertEquals("content://jp.co.velralio.tamago.clicker.ClickerSDKFileProvider/clicker_documents/" + zip.getName(),
                uri.toString());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ZipFile archive = new ZipFile(zip);
        assertTrue(archive.isEncrypted());
        // The archive's password is read by reflection from ZipLogs' static PASSWORD.
        archive.setPassword((char[]) ReflectionHelpers.getStaticField(ZipLogs.class, "PASSWORD"));
        File out = new File(zip.getParentFile(), "out");
        archive.extractAll(out.getPath());
        // Each session is stored in the zip under its folder name, and the query image comes back
        // byte for byte.
        assertArrayEquals(image, java.nio.file.Files.readAllBytes(new File(out, session.getName() + "/queryimage.jpeg").toPath()));

        // The mode passcode again ends capture.
        assertEquals("Log capture is off.", passcode(settings, "1357"));
        assertFalse(ZipLogs.getInstance().zipped);
    }

    /**
     * File.list gives no fixed order, so the names are sorted for a stable comparison.
     */
    private static java.util.List<String> sortedNames(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void cleanupRemovesOldSessionsAndArchivesOnly() throws Exception {
        File root = new File(ClickerStorage.getRootDir(RuntimeEnvironment.getApplication()));
        File old = session(root, "20200101000000", "log.txt", "queryimage.jpeg");
        File foreign = session(root, "20200101000001", "log.txt", "notes.md");
        File future = session(root, "29991231235959", "log.txt");
        File archive = new File(root, "RVSLogs_010120000000.zip");
        assertTrue(archive.createNewFile());

        // The removal may finish after the call returns, so the test polls for it.
        LogCache.deleteOldLogs(RuntimeEnvironment.getApplication());
        AppDriver.until(() -> !archive.exists() && !old.exists(), 5000);
        assertFalse(archive.exists());
        assertFalse(old.exists());
        // In a session with an unknown file, only the known file is removed, and the folder stays.
        assertEquals(Arrays.asList("notes.md"), sortedNames(foreign));
        // A folder named for a time after now is left whole.
        assertEquals(Arrays.asList("log.txt"), sortedNames(future));
    }

    private static File session(File root, String name, String... files) throws Exception {
        File dir = new File(root, name);
        assertTrue(dir.mkdirs());
        for (String file : files) {
            assertTrue(new File(dir, file).createNewFile());
        }
        return dir;
    }
}

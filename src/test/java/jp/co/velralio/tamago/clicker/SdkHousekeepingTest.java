/*
 * Checks work the app does without any user action. A shared setUp grants fine location, enables
 * the GPS provider and resolves the clicker's storage root. One test feeds a GPS fix after launch
 * and expects the last location to be stored and two web tabs to be flagged for reload. Two tests
 * build files under the root, then either rerun the process start or leave the main tabs, and
 * check which files are removed. The last test turns on the debuggable flag and reads the
 * DebugLogger marks in order. The helpers locate, folder and file build the fix and the file tree.
 */
package jp.co.velralio.tamago.clicker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.model.db.provider.PageProvider;
import jp.co.velralio.tamago.clicker.view.MainTabsActivity;
import jp.co.velralio.tamago.clicker.view.activity.ClickerBaseActivity;
import jp.co.velralio.tamago.clicker.view.fragment.WebTabFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app does on its own around the user's work: the location refresh at the start, the
 * removal of old logs and of what a session leaves, and the debug trace.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkHousekeepingTest {

    private Application app;
    private File root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        root = new File(ClickerStorage.getRootDir(app));
        // Permission and an enabled GPS provider are in place before each test, so the refresh at
        // startup can listen for a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void startRefreshesTheLocationAndFlagsTheWebTabs() {
        // The reload flags are static, so they are reset before the launch; otherwise the flags
        // seen below could have been set by an earlier test.
        WebTabFragment.homeState.reset();
        WebTabFragment.howToState.reset();
        AppDriver.launch();
        locate();
        assertEquals(35.6812, ClickerBaseActivity.getLastLocation().getLatitude(), 0);
        assertTrue(WebTabFragment.homeState.needsReload);
        assertTrue(WebTabFragment.howToState.needsReload);
    }

    @Test
    public void processStartRemovesOldSessionLogsAndReportZips() throws Exception {
        // Digit-named folders are session logs. The first loses everything and is removed. In the
        // second, only requestbody.data goes, so notes.md and the folder stay. "Archive" is left
        // alone, the RVSLogs_ zip is removed and Other.zip is kept.
        File old = folder("20200101120000", "log.txt", "queryimage.jpeg");
        File foreign = folder("20200101120001", "requestbody.data", "notes.md");
        File named = folder("Archive", "log.txt");
        File zip = file(root, "RVSLogs_0101201200.zip");
        File other = file(root, "Other.zip");
        // The app's process starts again (TestApplication first puts back the static state).
        app.onCreate();
        // The removal is waited for, with a 5 s limit, rather than checked right after onCreate
        // returns.
        AppDriver.until(() -> !old.exists(), 5000);
        assertFalse(old.exists());
        assertFalse(zip.exists());
        assertFalse(new File(foreign, "requestbody.data").exists());
        assertTrue(new File(foreign, "notes.md").exists());
        assertTrue(new File(named, "log.txt").exists());
        assertTrue(other.exists());
    }

    @Test
    public void mainTabsPurgeOrphanPagesAndCleanUpOnExit() throws Exception {
        AppDriver.installed();
        // The splash is started first and the page row and files are added afterwards, so they all
        // exist when the tabs open.
        Activity splash = AppDriver.start(AppDriver.launchIntent());
        ContentValues page = new ContentValues();
        page.put("docName", "orphan");
        page.put("thumbnailImage", new byte[] {1});
        // This page row has only a name and a thumbnail; opening the tabs deletes it, which the
        // zero-row query below confirms.
        app.getContentResolver().insert(PageProvider.contentUri, page);
        File hidden = file(new File(root, ".x1"), "page.pdf");
        File calendar = file(new File(ClickerStorage.getCalendarDir(app)), "event.ics");
        File log = folder("20200101120000", "log.txt");

        Activity tabs = AppDriver.follow(splash);
        assertTrue(tabs instanceof MainTabsActivity);
        Cursor pages = app.getContentResolver().query(PageProvider.contentUri, null, null, null, null);
        assertEquals(0, pages.getCount());
        pages.close();

        // Back on the root tab of a standalone start leaves the clicker.
        tabs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(tabs.isFinishing());
        // The cleanup on exit is waited for through the log folder; the hidden file and the
        // calendar file are then expected to be gone too.
        AppDriver.until(() -> !log.exists(), 5000);
        assertFalse(hidden.exists());
        assertFalse(calendar.exists());
        assertFalse(log.exists());
        assertFalse(MainTabsActivity.isRunning);
        assertFalse(BookmarkClicker.isClickerStarted());
    }

    @Test
    public void debuggableAppTracesTheDebugActions() {
        // The flag is set on the shared ApplicationInfo before the launch, so the tracing is on
        // for this start.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        AppDriver.launch();
        locate();
        List<String> marks = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DebugLogger")) {
            // Each mark is the message text before its first colon; a message with no colon would
            // make substring throw, because indexOf returns -1.
            marks.add(item.msg.substring(0, item.msg.indexOf(':')));
        }
        // Start, server check, end of the launch screen, then a GPS fix after it.
        assertEquals(List.of("logStartup", "traceRequest", "shutdown", "trace"), marks);
    }

    /** The location provider reports a fresh fix (the refresh at the start listens for it). */
    private void locate() {
        LocationManager locations = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6812);
        fix.setLongitude(139.7671);
        fix.setAccuracy(20f);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix reaches any registered listeners; the short idle lets the work it
        // triggers on the main looper finish.
        shadowOf(locations).simulateLocation(fix);
        AppDriver.idle(50);
    }

    /**
     * Each file is created empty under root/name. With no file names the folder is not created,
     * because mkdirs happens only inside file.
     */
    private File folder(String name, String... files) throws Exception {
        File folder = new File(root, name);
        for (String file : files) {
            file(folder, file);
        }
        return folder;
    }

    /**
     * Parent directories are created first; createNewFile leaves an existing file as it is.
     */
    private static File file(File folder, String name) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        file.createNewFile();
        return file;
    }
}

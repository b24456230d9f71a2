/*
 * Drives the app's manifest entry points the way the Android system calls them, under Robolectric.
 * It delivers a package-replaced broadcast to the receivers the package manager resolves, and runs
 * a backup then a restore through ClickerBackupAgent with real state files. It queries each
 * content provider the manifest declares, and asks the file provider for view intents. Each test
 * starts from the application fetched in setUp. The backup test also calls onCreate again to model
 * a new device, so a restore can be told apart from a UUID the app made itself.
 */
package jp.co.velralio.tamago.clicker;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.controller.backup.ClickerBackupAgent;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.store.ClickerDatabaseHelper;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDK;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDKFileProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The system's calls into the app: the upgrade broadcast, the backup transport, the data
 * providers and the file provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkSystemTest {

    /**
     * The Robolectric application, set again before each test; every helper reads the package
     * manager, preferences and folders from it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void packageReplacedBroadcastMarksTheUpgrade() {
        // A replacement of another package must leave the upgrade flag unset, so the receiver
        // reacts only to its own package in the data URI.
        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        assertFalse(prefs().contains("pref_key_version_up"));

        deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        assertTrue(prefs().getBoolean("pref_key_version_up", false));
    }

    @Test
    public void backupRestoresTheDeviceUuid() throws Exception {
        // The UUID before any backup is the value the restore must bring back.
        UUID backedUp = ClickerSDK.getUUID();
        // Built and created through Robolectric so the agent has its context attached before
        // onBackup runs.
        ClickerBackupAgent agent = Robolectric.buildBackupAgent(ClickerBackupAgent.class).create().get();
        File empty = new File(app.getCacheDir(), "backup.empty");
        File state = new File(app.getCacheDir(), "backup.state");
        // The old state file is empty, so the agent writes its data: exactly one entity, keyed
        // key_uuid, which the restore below feeds back.
        List<BackupDataEntity> entities = backup(agent, empty, state);
        assertEquals(1, entities.size());
        assertEquals("key_uuid", entities.get(0).key());
        // Unchanged since the last backup (the state file holds it): nothing is written.
        assertTrue(backup(agent, state, new File(app.getCacheDir(), "backup.next")).isEmpty());

        // A new device (the app's process starts again, TestApplication first puts back the static
        // state): the app starts with another UUID, then the transport restores the old one.
        prefs().edit().clear().commit();
        // With the preferences cleared, a fresh start makes a new UUID, which the next line checks
        // differs from the backed-up one.
        app.onCreate();
        assertFalse(backedUp.equals(ClickerSDK.getUUID()));
        try (ParcelFileDescriptor newState = open(state, false)) {
            // The restore stream puts an unknown key before the real entity, so the agent must
            // skip it and still apply key_uuid.
            agent.onRestore(BackupDataInputBuilder.newBuilder()
                    .addEntity(BackupDataEntity.create("other_key", "x"))
                    .addEntity(entities.get(0)).build(), 1, newState);
        }
        assertEquals(backedUp, ClickerSDK.getUUID());
        // A further start keeps the restored UUID rather than making a new one.
        app.onCreate();
        assertEquals(backedUp, ClickerSDK.getUUID());
    }

    @Test
    public void providersAnswerTheirTableAndRowUris() throws Exception {
        // The providers read through this database helper, so it is set up before the first query.
        ClickerDatabaseHelper.initialize(app, null);
        ContentResolver resolver = app.getContentResolver();
        int tables = 0;
        // Every provider in the manifest is checked except the file provider, which serves files
        // rather than tables and is tested below.
        for (ProviderInfo info : providers()) {
            if (info.name.equals(ClickerSDKFileProvider.class.getName())) {
                continue;
            }
            Uri table = (Uri) Class.forName(info.name).getField("contentUri").get(null);
            String name = table.getLastPathSegment();
            assertEquals("content://" + info.authority + "/" + name, table.toString());
            Cursor cursor = resolver.query(table, null, null, null, null);
            assertNotNull(name, cursor);
            assertTrue(name, cursor.getColumnCount() > 1);
            cursor.close();
            // The pattern allows an optional dot between the package and the table name, so both
            // <package>Category and <package>.Category are accepted.
            assertTrue(name, resolver.getType(table).matches("vnd\\.android\\.cursor\\.dir/" + app.getPackageName() + "\\.?" + name));
            // Row 7 need not exist: getType answers the item type from the URI's shape alone.
            Uri row = Uri.withAppendedPath(table, "7");
            assertTrue(name, resolver.getType(row).matches("vnd\\.android\\.cursor\\.item/" + app.getPackageName() + "\\.?" + name));
            try {
                resolver.query(row, null, null, null, null);
                fail(name + ": the data calls take the table URI only");
            } catch (IllegalArgumentException expected) {
                // the row URI is for getType and for insert's answer
            }
            tables++;
        }
        // Thirteen table providers, the file provider not counted.
        assertEquals(13, tables);

        ContentValues category = new ContentValues();
        category.put("name", "Recipes");
        category.put("ord", 1);
        Uri categories = Uri.parse("content://" + app.getPackageName() + ".provider.CategoryProvider/Category");
        // Insert answers the table URI with the new row's id appended, and that id then finds the
        // row through an id=? selection.
        Uri row = resolver.insert(categories, category);
        assertEquals(categories + "/" + row.getLastPathSegment(), row.toString());
        Cursor cursor = resolver.query(categories, new String[] {"name"}, "id=?",
                new String[] {row.getLastPathSegment()}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Recipes", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void fileProviderSharesTheClickerFiles() throws Exception {
        // The calendar folder is one of the folders the file provider shares.
        File calendar = new File(ClickerStorage.getCalendarDir(app), "event.ics");
        calendar.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(calendar)) {
            out.write("BEGIN:VCALENDAR".getBytes(StandardCharsets.UTF_8));
        }
        Intent view = ClickerSDKFileProvider.createViewIntentForFile(app, calendar, "text/calendar");
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName() + ".ClickerSDKFileProvider", uri.getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Cursor shared = app.getContentResolver().query(uri, null, null, null, null);
        assertTrue(shared.moveToFirst());
        assertEquals("event.ics", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        // 15 is the byte length of BEGIN:VCALENDAR in UTF-8, so SIZE reports the file's real
        // length.
        assertEquals(15, shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        shared.close();

        // The temporary image folder under files/ClickerSDK is shared as well.
        File temp = new File(app.getFilesDir(), "ClickerSDK/tempimages/tempARImage.jpg");
        temp.getParentFile().mkdirs();
        temp.createNewFile();
        assertEquals("content", ClickerSDKFileProvider.getUriForFileOrNull(app, temp).getScheme());
        // Outside the shared folders there is no content URI.
        File elsewhere = new File(app.getFilesDir(), "private.txt");
        elsewhere.createNewFile();
        // For a file outside the shared folders the view intent comes back null instead of an
        // exception.
        assertEquals(null, ClickerSDKFileProvider.createViewIntentForFile(app, elsewhere, "text/plain"));
    }

    private SharedPreferences prefs() {
        // The package's default preferences file (package name plus _preferences), opened private
        // (mode 0).
        return app.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0);
    }

    /**
     * Sends a system broadcast to the manifest receivers the package manager finds for it, as
     * Android does (Robolectric's own routing drops the data part of manifest filters).
     */
    private void deliver(Intent broadcast) {
        // Each receiver gets its own copy of the intent made explicit with its component, so the
        // data URI reaches it unfiltered.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(broadcast, 0)) {
            app.sendBroadcast(new Intent(broadcast).setComponent(
                    new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name)));
        }
        // Runs the queued onReceive calls before the caller asserts on the preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ProviderInfo[] providers() throws Exception {
        // GET_PROVIDERS fills the providers array from the manifest's provider entries.
        return app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
    }

    /**
     * Runs one backup pass: the old state is read-only, the new state is written fresh, and the
     * entities the agent wrote are returned from the shadow output.
     */
    private static List<BackupDataEntity> backup(ClickerBackupAgent agent, File oldState, File newState)
            throws Exception {
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        try (ParcelFileDescriptor in = open(oldState, true); ParcelFileDescriptor out = open(newState, false)) {
            agent.onBackup(in, data, out);
        }
        return shadowOf(data).getEntities();
    }

    private static ParcelFileDescriptor open(File file, boolean read) throws Exception {
        // Creates the file if absent so a read-only open cannot fail; truncating on write drops
        // state left by an earlier pass.
        file.createNewFile();
        return ParcelFileDescriptor.open(file, read ? ParcelFileDescriptor.MODE_READ_ONLY
                : ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
    }
}

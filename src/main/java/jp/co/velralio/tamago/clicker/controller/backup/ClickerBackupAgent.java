/*
 * Backs up the UUID held by BookmarkClicker as one key-value backup entity and applies it again on
 * restore. onBackup compares the current UUID with the text in the old state file and writes an
 * entity only when the two differ. It then records the UUID as the new state. onRestore walks
 * every entity, hands the one under KEY_UUID to BookmarkClicker and saves it, then records the
 * restored text as the new state.
 */
package jp.co.velralio.tamago.clicker.controller.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import jp.co.velralio.tamago.clicker.BookmarkClicker;

/**
 * Backs up and restores the uuid.
 */
public class ClickerBackupAgent extends BackupAgent {

    private static final String TAG = ClickerBackupAgent.class.getSimpleName();

    private final String ENCODING = "UTF-8";
    private final String KEY_UUID = "key_uuid";

    /**
     * Writes only the raw UTF-8 bytes, with no length prefix or terminator, so the state file
     * holds exactly the UUID text that onBackup later reads back whole.
     */
    static private void writeString(String s, ParcelFileDescriptor parcelFileDescriptor) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(parcelFileDescriptor.getFileDescriptor()));
        byte[] bytes = s.getBytes("UTF-8");
        out.write(bytes);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        UUID uuid = BookmarkClicker.getUuid();
        // With no UUID there is nothing to back up, and newState is left unwritten.
        if (uuid == null) return;
        String currUuid = uuid.toString();
        DataInputStream in = new DataInputStream(new FileInputStream(oldState.getFileDescriptor()));

        //  If we are given an empty state, backup. If our state hasn't changed, don't do anything.
        if (in.available() > 0) {
            // available() sizes the buffer to the whole old state, for example 36 bytes for a
            // canonical UUID string.
            byte[] b = new byte[in.available()];

            in.readFully(b);

            // A match means the last backup already holds this UUID, so no entity is written and
            // newState stays untouched.
            if (new String(b).equals(currUuid)) {
                return;
            }
        }

        byte[] buff = currUuid.getBytes("UTF-8");
        int len = buff.length;

        // The header length is the byte count, and for the ASCII UUID text it equals the character
        // count.
        data.writeEntityHeader(KEY_UUID, len);
        data.writeEntityData(buff, len);

        // Recording the UUID as the new state lets the next onBackup skip an unchanged value.
        writeString(currUuid, newState);
    }

    @Override
    public void onRestore(BackupDataInput input, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        // Stays empty if no entity uses KEY_UUID, in which case an empty state is written.
        String newUuidString = "";
        while (input.readNextHeader()) {
            String key = input.getKey();
            int dataSize = input.getDataSize();

            if (KEY_UUID.equals(key)) {
                byte[] dataBuf = new byte[dataSize];
                input.readEntityData(dataBuf, 0, dataSize);
                newUuidString = new String(dataBuf, ENCODING);
                // UUID.fromString throws IllegalArgumentException on malformed text, which ends
                // the restore before BookmarkClicker is changed.
                UUID newUuid = UUID.fromString(newUuidString);

                BookmarkClicker.setUuid(newUuid);
                BookmarkClicker.saveUuid();
            } else {
                // Data under other keys must be skipped so that readNextHeader can move on to the
                // next entity.
                input.skipEntityData();
            }

        }

        // Write the restored uuid as the new state.
        writeString(newUuidString, newState);
    }
}

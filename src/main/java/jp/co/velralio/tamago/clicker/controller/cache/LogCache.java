/*
 * Files per-session debug output under the ClickerStorage root. Each session key in folders names
 * a subdirectory: writeFile stores whole files there and appendLog adds timestamped lines to its
 * log.txt. init must come first; it stores the context, replaces folders with an empty map and
 * starts LogCleanupTask in the background. This class reads and removes folders entries but never
 * adds them, so a key must already be in the map before anything is written for it.
 */
package jp.co.velralio.tamago.clicker.controller.cache;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.tamago.clicker.controller.rvs.ZipLogs;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;

/**
 * Holds the session key to directory name map. Every write and log call is dropped unless logging
 * is enabled (log capture mode, ZipLogs.zipped) and the key is already in folders.
 */
public class LogCache {
    private static final String TAG = "a";
    private static LogCache instance;
    /**
     * Null until init. A second init replaces it with an empty map, so every known session key is
     * forgotten.
     */
    public Map<String, String> folders;
    /**
     * Set by init and used only to resolve the storage root for each write.
     */
    public Context context;

    private LogCache() {}

    /**
     * Created lazily. init must run before writeFile, appendLog or removeFolder, because
     * folders and context stay null until then.
     */
    public static LogCache getInstance() {
        if (instance == null) {
            instance = new LogCache();
        }
        return instance;
    }

    /**
     * A null context starts nothing. Otherwise the cleanup runs on AsyncTask's background executor
     * while the caller continues.
     */
    public static void deleteOldLogs(Context context) {
        if (context != null) {
            new LogCleanupTask().execute(new Context[]{context});
        }
    }

    /**
     * Uses the same pattern LogCleanupTask uses for its cutoff. SimpleDateFormat.parse(String)
     * reads from the start and ignores trailing text, and the default lenient mode accepts
     * out-of-range fields, so a parseable 14-digit prefix followed by other characters also
     * counts.
     */
    public static boolean isTimestampName(String s) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddkkmmss");
        try {
            format.parse(s);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Exact, case-sensitive names. LogCleanupTask deletes only files with these names from an old
     * session directory, and log.txt is the file appendLog writes.
     */
    public static boolean isSessionFile(String s) {
        return s.equals("queryimage.jpeg") || s.equals("requestbody.data") || s.equals("rawresponse.data")
                || s.equals("log.txt");
    }

    // Splits at the last dot; both the base name and the extension must be non-empty.
    private static boolean hasExtension(String s) {
        // The split uses only the last dot: "a.b.jpeg" gives ["a.b", "jpeg"] and passes. "data"
        // gives one part, ".jpeg" gives an empty base, and "file." has no dot followed by a
        // non-dot character, so all three fail.
        String[] parts = s.split("\\.(?=[^\\.]+$)");
        return parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty();
    }

    /**
     * The cleanup it starts only touches directories whose names sort before the moment that task
     * begins.
     */
    public final void init(Context context) {
        this.context = context;
        folders = new HashMap<>();
        deleteOldLogs(context);
    }

    /**
     * A key that is empty or not in folders is ignored, and a null key throws. Only the map entry
     * goes; the directory and its files stay on disk for LogCleanupTask.
     */
    public final void removeFolder(String key) {
        if (!ZipLogs.getInstance().zipped) {
            return;
        }
        if (!key.isEmpty() && folders.containsKey(key)) {
            folders.remove(key);
        }
    }

    /**
     * Replaces fileName in the session directory (append false); key must not be null. Nothing is
     * written when data is null, fileName is empty or lacks a base name or an extension, or the
     * root is null. Open and write failures are swallowed. The session directory is not created
     * here, so if it is missing the open fails and nothing is written.
     */
    public final void writeFile(String key, String fileName, byte[] data) {
        if (!ZipLogs.getInstance().zipped) {
            return;
        }
        if (!key.isEmpty() && folders.containsKey(key)) {
            String directoryName = folders.get(key);
            if (data != null && !fileName.isEmpty() && hasExtension(fileName)) {
                String logDirectory = ClickerStorage.getRootDir(context);
                if (logDirectory == null) {
                    return;
                }
                String sessionPath = logDirectory + "/" + directoryName;
                File file = new File(sessionPath, fileName);
                try {
                    // close sits in finally so the stream is released even if write throws; that
                    // IOException still reaches the catch below.
                    FileOutputStream stream = new FileOutputStream(file, false);
                    try {
                        stream.write(data);
                    } finally {
                        stream.close();
                    }
                    return;
                } catch (FileNotFoundException e) {
                    e.getLocalizedMessage();
                    return;
                } catch (IOException e) {
                    e.getLocalizedMessage();
                    return;
                }
            }
        }
    }

    /**
     * Appends one CRLF-terminated line to log.txt in the session directory, creating the file but
     * not the directory. format and args go through String.format and get the local time in
     * brackets as a prefix: "hits=%d" with 3 becomes "[time] hits=3". An invalid format throws an
     * unchecked IllegalFormatException that these catches do not handle, though the writer is
     * still closed.
     */
    public final void appendLog(String key, String format, Object... args) {
        if (!ZipLogs.getInstance().zipped) {
            return;
        }
        if (!key.isEmpty() && folders.containsKey(key)) {
            String directoryName = folders.get(key);
            String logDirectory = ClickerStorage.getRootDir(context);
            if (logDirectory == null) {
                return;
            }
            String sessionPath = logDirectory + "/" + directoryName;
            File file = new File(sessionPath, "log.txt");
            try {
                // Append mode keeps earlier lines. The explicit UTF-8 encoding makes the bytes
                // independent of the platform default charset.
                Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF8"));
                try {
                    String message = String.format(format, args);
                    writer.append(String.format("%s %s\r\n", DateFormat.format("[yyyy-MM-dd kk:mm:ss]", new Date()), message));
                } finally {
                    writer.close();
                }
                return;
            } catch (FileNotFoundException e) {
                e.getLocalizedMessage();
                return;
            } catch (IOException e) {
                e.getLocalizedMessage();
                return;
            }
        }
    }
}

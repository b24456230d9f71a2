/*
 * Removes stale session output from the ClickerStorage root on a background thread. onPreExecute
 * captures the start time and a 14-digit local-time cutoff before the background work begins.
 * doInBackground then walks the top level of the root once. A subdirectory that sorts before the
 * cutoff loses its known session files and is deleted itself only when nothing else was inside.
 * RVSLogs_<digits>.zip entries are deleted regardless of age, and all other entries are kept.
 */
package jp.co.velralio.tamago.clicker.controller.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import java.io.File;
import java.util.Date;

import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;

/**
 * Deletes session log directories older than the start of this task and leftover RVSLogs archives.
 */
public final class LogCleanupTask extends AsyncTask {
    /**
     * Compared with String.compareTo, which follows time order only for names in the same
     * fixed-width digit form. A name starting with a letter, such as "logs", sorts after any digit
     * string and is never treated as old.
     */
    private String cutoffTimestamp;
    /**
     * Counts each delete call, whether or not the file or directory was actually removed.
     */
    public int deletedCount = 0;
    public double startTime = 0.0;

    private boolean deleteOldLogs(File directory) {
        if (directory.exists()) {
            // listFiles gives null when the path cannot be listed; the walk then ends with nothing
            // deleted.
            File[] files = directory.listFiles();
            if (files == null) {
                return true;
            }
            int length = files.length;
            for (int i = 0; i < length; i++) {
                File target;
                if (files[i].isDirectory() && files[i].getName().compareTo(cutoffTimestamp) < 0) {
                    File sessionDirectory = files[i];
                    int allDeleted;
                    if (sessionDirectory.exists()) {
                        File[] sessionFiles = sessionDirectory.listFiles();
                        int sessionFileCount = sessionFiles.length;
                        // Starts at 1 and drops to 0 if any entry is not a known session file, a
                        // nested directory included. The session directory is then left in place
                        // with those entries.
                        allDeleted = 1;
                        for (int j = 0; j < sessionFileCount; j++) {
                            if (LogCache.isSessionFile(sessionFiles[j].getName())) {
                                sessionFiles[j].delete();
                                deletedCount++;
                            } else {
                                allDeleted = 0;
                            }
                        }
                    } else {
                        allDeleted = 1;
                    }
                    if (allDeleted == 0) {
                        continue;
                    }
                    target = files[i];
                } else {
                    // Reached for plain files and for directories not older than the cutoff.
                    // "RVSLogs_12.zip" is deleted; "RVSLogs_.zip" and "RVSLogs_12.zip.bak" are
                    // kept.
                    if (!files[i].getName().matches("^RVSLogs_[0-9]+\\.zip$")) {
                        continue;
                    }
                    target = files[i];
                }
                target.delete();
                deletedCount++;
            }
        }
        return true;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        // Expects a Context as the first parameter, as deleteOldLogs passes it.
        String logDirectory = ClickerStorage.getRootDir(((Context[]) params)[0]);
        if (logDirectory != null) {
            deleteOldLogs(new File(logDirectory));
        }
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        super.onPostExecute((Boolean) result);
        new StringBuilder("Duration: ").append(System.currentTimeMillis() - startTime);
        new StringBuilder("Count: ").append(deletedCount);
    }

    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        startTime = System.currentTimeMillis();
        // Taken once at start, so directories named for a time after the task began sort at or
        // after the cutoff and survive.
        cutoffTimestamp = String.format("%s", DateFormat.format("yyyyMMddkkmmss", new Date()).toString());
    }
}

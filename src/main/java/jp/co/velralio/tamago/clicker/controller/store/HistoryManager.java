/*
 * Records which pages were viewed as rows of the RecentItem table, reached through
 * HistoryProvider's content URI and the ContentResolver, and keeps them ordered by capture time.
 * recordPageView sends a page whose description is set to upsertHistory, which matches on that
 * server id across pages, and any other page to recordHistory, which matches on page id. When a
 * write inserts a row or repoints it, the optional trimHistory pass keeps the 50 newest rows and
 * PageDao.purgeOrphanPages tidies pages. Failures are caught instead of thrown: methods return
 * booleans, counts or message strings, and store the latest message in a static field that every
 * call overwrites.
 */
package jp.co.velralio.tamago.clicker.controller.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.velralio.tamago.clicker.model.History;
import jp.co.velralio.tamago.clicker.model.Page;
import jp.co.velralio.tamago.clicker.model.db.provider.HistoryProvider;

/**
 * This class provides utility methods to manage History
 * entries.
 */
public class HistoryManager {
    public static final String TAG = "e";

    /**
     * Static, so every call from any caller shares it, and it holds only the latest operation's
     * message. Most paths reset or overwrite it.
     */
    private static String _lastMessage = "";

    /**
     * Delete history entry associated with this Page
     */
    public static String deleteHistoryForPage(Context ctxt, int pageId) {
        String result = "";
        History entryToDelete = HistoryManager.findHistoryByPage(ctxt, pageId);
        if (entryToDelete != null) {
            result = HistoryManager.deleteHistoryById(ctxt, entryToDelete.id, false);
        }
        return result;
    }

    /**
     * Delete History entry with given ID.
     */
    public static String deleteHistoryById(Context ctxt, int id, boolean track) {
        // The default covers a null context or an id of 0 or less, which returns "invalid params"
        // without touching the database.
        String sRet = "invalid params";
        if ((ctxt != null) && (id > 0)) {
            boolean bSuccess = false;

            ContentResolver res = ctxt.getContentResolver();
            int deleteCount = 0;
            try {
                String where = "id=?";
                String[] whereArgs = new String[]{
                        String.valueOf(id)
                };
                deleteCount = res.delete(
                        HistoryProvider.contentUri,
                        where,
                        whereArgs
                );
            } catch (SQLException e) {
                e.getLocalizedMessage();
                _lastMessage = e.getMessage();
            }

            // Success needs exactly one deleted row, so a missing id or a caught exception, which
            // leaves deleteCount at 0, reports "Delete operation failed."
            if (deleteCount == 1) {
                bSuccess = true;
            }

            if (bSuccess) {
                if (track) {
                    PageDao.purgeOrphanPages(ctxt);
                }
                // On success the return value is whatever PageDao last recorded as its error text,
                // whether or not the purge ran.
                sRet = PageDao.getLastError();
            } else {
                sRet = "Delete operation failed.";
            }
            _lastMessage = sRet;

        } else {
            _lastMessage = sRet;
        }
        return sRet;
    }

    /**
     * Get a list of the recorded History entries
     */
    public static List<History> getHistories(Context ctxt) {
        List<History> histories = null;
        if (ctxt != null) {
            ContentResolver res = ctxt.getContentResolver();
            Cursor c = null;
            try {
                c = res.query(
                        HistoryProvider.contentUri,
                        HistoryProvider.columns,
                        null,
                        null,
                        "lastCaptureDate DESC"
                );
            } catch (SQLException e) {
                e.getLocalizedMessage();
                _lastMessage = e.getMessage();
            }
            if (c == null) {
                return histories;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Size: ").append(c.getCount());
            try {
                if (c.moveToFirst()) {
                    histories = new ArrayList<History>();
                    while (!c.isAfterLast()) {
                        // Rows that readHistory rejects are skipped, not added as nulls.
                        History h = HistoryManager.readHistory(c);
                        if (h != null) {
                            histories.add(h);
                        }
                        c.moveToNext();
                    }
                }
            } finally {
                c.close();
            }
        } else {
            _lastMessage = "invalid params";
            // Null signals invalid params
            histories = null;
        }
        return histories;
    }

    /**
     * Returns null if any of the id, pageId or lastCaptureDate columns is missing from the cursor.
     * lastCaptureDate is stored as epoch milliseconds and comes back as a Date.
     */
    private static History readHistory(Cursor c) {
        History h = null;
        if (c != null) {
            int idx = c.getColumnIndex("id");
            int id = -1;
            if (idx >= 0) {
                id = c.getInt(idx);
            } else {
                return null;
            }

            int pageId = -1;
            idx = c.getColumnIndex("pageId");
            if (idx >= 0) {
                pageId = c.getInt(idx);
            } else {
                return null;
            }

            Date captureDate = null;
            idx = c.getColumnIndex("lastCaptureDate");
            if (idx >= 0) {
                long captureDateMillis = c.getLong(idx);
                captureDate = new Date(captureDateMillis);
            } else {
                return null;
            }

            h = new History(
                    id,
                    pageId,
                    captureDate
            );
        }
        return h;
    }

    /**
     * Looks at every page that shares serialNumber and stops at the first one that already has a
     * history row. With no such row it inserts one for newPageId. If that page's code differs from
     * newDisplayCode, the row is repointed to newPageId with a new date. If the codes match, only
     * the date on rows for newPageId is refreshed. For example, page A with code "x" has history
     * and a new page arrives with code "y", so A's row moves to the new page.
     */
    private static boolean upsertHistory(Context ctxt, int newPageId, String serialNumber,
                                         String newDisplayCode, boolean trim) {

        _lastMessage = "";
        boolean bSuccess = false;
        if (ctxt != null) {

            ContentResolver res = ctxt.getContentResolver();
            ContentValues values = new ContentValues();
            Date now = new Date();
            long nowMillis = now.getTime();

            History history = null;
            Page matchedPage = null;

            // A null list, not an empty one, is what leads to "page does not exist". An empty list
            // falls through and inserts a new row.
            List<Page> pages = PageDao.findPagesByServerId(ctxt, serialNumber);

            if (pages != null) {

                for (Page page : pages) {
                    history = HistoryManager.findHistoryByPage(ctxt, page.pageId);

                    if (history != null) {
                        // Null-safe equality: two null codes count as a match.
                        if (page.code == null ? newDisplayCode == null : page.code.equals(newDisplayCode)) {
                            matchedPage = page;
                        }
                        // The loop ends at the first page with history even when its code differs,
                        // so later pages with the same server id are never checked.
                        break;
                    }
                }

                Uri insertUri = null;
                int updateCount = 0;
                if (history == null) {
                    // INSERT
                    values.put("pageId", newPageId);
                    values.put("lastCaptureDate", nowMillis);

                    try {
                        insertUri = res.insert(HistoryProvider.contentUri, values);
                    } catch (SQLiteConstraintException e) {
                        _lastMessage = e.getMessage();
                    } catch (SQLException e) {
                        _lastMessage = e.getMessage();
                    }
                    if (insertUri != null) {
                        bSuccess = true;
                    }
                } else {
                    if (matchedPage == null) {
                        // Update pageId, lastCapturedDate
                        values.put("pageId", newPageId);
                        values.put("lastCaptureDate", nowMillis);
                        try {
                            String where = "id=?";
                            String[] whereArgs = new String[]{
                                    String.valueOf(history.id)
                            };
                            updateCount = res.update(
                                    HistoryProvider.contentUri,
                                    values,
                                    where,
                                    whereArgs
                            );
                        } catch (SQLException e) {
                            e.getLocalizedMessage();
                            _lastMessage = e.getMessage();
                        }
                        // An update only succeeds when exactly one row changed, so zero or several
                        // matching rows leave bSuccess false and skip trimming and purging.
                        if (updateCount == 1) {
                            bSuccess = true;
                        }
                    } else {
                        // Update last captured date
                        values.put("lastCaptureDate", nowMillis);
                        try {
                            String where = "pageId=?";
                            String[] whereArgs = new String[]{
                                    String.valueOf(newPageId)
                            };
                            updateCount = res.update(
                                    HistoryProvider.contentUri,
                                    values,
                                    where,
                                    whereArgs
                            );
                        } catch (SQLException e) {
                            e.getLocalizedMessage();
                            _lastMessage = e.getMessage();
                        }
                        if (updateCount == 1) {
                            bSuccess = true;
                        }
                    }

                }

                // Trimming runs only after a successful write, and its result replaces bSuccess,
                // so a trim that deletes the wrong number of rows makes the whole call report
                // failure.
                if (bSuccess && trim) {
                    // Keep the list from exploding
                    bSuccess = HistoryManager.trimHistory(ctxt);
                }

                if (bSuccess) {
                    // The purge result and PageDao's last error both overwrite the earlier state,
                    // so the returned value and message reflect the purge.
                    bSuccess = PageDao.purgeOrphanPages(ctxt);
                    _lastMessage = PageDao.getLastError();
                }
            } else {
                _lastMessage = "page does not exist";
                bSuccess = false;
            }
        } else {
            _lastMessage = "invalid params";
        }

        return bSuccess;
    }

    /**
     * Record this Page View in the History table, or refresh its
     * capture date if it has already been recorded
     */
    public static boolean recordPageView(Context ctxt, Page page) {
        boolean bSuccess = false;
        if ((page != null) && (ctxt != null)) {
            // page.enabled decides whether this view may trim the table to 50 rows.
            final boolean bTrimDB = page.enabled;
            String serialNumber = page.description;
            // A non-null description routes through the server-id matching path. Without one,
            // history is matched on pageId alone.
            if (serialNumber != null) {
                bSuccess = HistoryManager.upsertHistory(
                        ctxt,
                        page.pageId,
                        serialNumber,
                        page.code,
                        bTrimDB
                );
            } else {
                bSuccess = HistoryManager.recordHistory(ctxt, page.pageId, bTrimDB);
            }
        } else {
            _lastMessage = "invalid params";
        }
        return bSuccess;
    }

    /**
     * Delete all History entries
     */
    public static String clearHistory(Context ctxt) {
        String sRet = "";
        if (ctxt != null) {
            ContentResolver res = ctxt.getContentResolver();
            // Starting at -1 means only a caught exception counts as failure. Deleting zero rows
            // from an empty table still succeeds.
            int deleteCount = -1;
            try {
                deleteCount = res.delete(HistoryProvider.contentUri, null, null);
            } catch (SQLException e) {
                e.printStackTrace();
                _lastMessage = e.getMessage();
            }
            boolean bSuccess = false;
            if (deleteCount >= 0) {
                bSuccess = true;
            }
            if (bSuccess) {
                // On success the method returns an empty string unless the purge fails, in which
                // case it returns PageDao's error text.
                boolean bPurged = PageDao.purgeOrphanPages(ctxt);
                if (!bPurged) {
                    sRet = PageDao.getLastError();
                }
            } else {
                sRet = "Delete operation failed.";
            }

            _lastMessage = sRet;

        } else {
            sRet = "invalid params";
            _lastMessage = sRet;
        }
        return sRet;
    }

    /**
     * Returns an entry only when exactly one row has this pageId, so zero or several rows both
     * give null. A failed query is swallowed without setting a message.
     */
    private static History findHistoryByPage(Context ctx, int pageId) {
        History foundHistory = null;
        if (ctx != null) {
            ContentResolver res = ctx.getContentResolver();
            Cursor c = null;
            try {
                String where = "pageId=?";
                String[] whereArgs = new String[]{
                        String.valueOf(pageId)
                };
                c = res.query(
                        HistoryProvider.contentUri,
                        HistoryProvider.columns,
                        where,
                        whereArgs,
                        null
                );
            } catch (SQLException e) {
                e.getLocalizedMessage();
            }
            try {
                if ((c != null) && (c.getCount() == 1) && (c.moveToFirst())) {
                    foundHistory = HistoryManager.readHistory(c);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } else {
            _lastMessage = "invalid params";
        }
        return foundHistory;
    }

    /**
     * Inserts a row for a page with no history, then optionally trims and always purges. A page
     * already recorded only gets a new lastCaptureDate, and that path neither trims nor purges.
     */
    private static boolean recordHistory(Context ctxt, int pageId, boolean trim) {
        _lastMessage = "";
        boolean bSuccess = false;
        if (ctxt != null) {

            ContentResolver res = ctxt.getContentResolver();
            ContentValues values = new ContentValues();
            Date now = new Date();
            long nowMillis = now.getTime();

            History history = HistoryManager.findHistoryByPage(ctxt, pageId);
            if (history == null) {
                // INSERT
                values.put("pageId", pageId);
                values.put("lastCaptureDate", nowMillis);

                try {
                    Uri insertUri = res.insert(HistoryProvider.contentUri, values);
                    if (insertUri != null) {
                        bSuccess = true;
                    }
                } catch (SQLiteConstraintException e) {
                    _lastMessage = e.getMessage();
                } catch (SQLException e) {
                    _lastMessage = e.getMessage();
                }
                if (bSuccess && trim) {
                    // Keep the list from exploding
                    bSuccess = HistoryManager.trimHistory(ctxt);
                }

                if (bSuccess) {
                    bSuccess = PageDao.purgeOrphanPages(ctxt);
                    _lastMessage = PageDao.getLastError();
                }
            } else {
                // Update capture date
                values.put("lastCaptureDate", nowMillis);
                int updateCount = 0;
                try {
                    String where = "pageId=?";
                    String[] whereArgs = new String[]{
                            String.valueOf(pageId)
                    };
                    updateCount = res.update(
                            HistoryProvider.contentUri,
                            values,
                            where,
                            whereArgs
                    );
                } catch (SQLException e) {
                    e.getLocalizedMessage();
                    _lastMessage = e.getMessage();
                }

                // Exactly one updated row is required, matching findHistoryByPage's rule that only
                // one row per pageId is accepted.
                if (updateCount == 1) {
                    bSuccess = true;
                }
            }
        } else {
            _lastMessage = "invalid params";
        }

        return bSuccess;
    }

    /**
     * Returns true without deleting anything when there are 50 or fewer rows. For example, with 53
     * rows countExcessEntries returns 3, and deleteOldEntries has to remove exactly 3 for the
     * result to be true.
     */
    private static boolean trimHistory(Context ctxt) {
        // Keep the history limited to 50 entries
        _lastMessage = "";
        boolean bSuccess = false;

        if (ctxt != null) {
            bSuccess = true;
            // Count History
            int totalCount = HistoryManager.countEntries(ctxt);
            if (totalCount > 50) {
                // Delete anything beyond 50
                int countExcess = HistoryManager.countExcessEntries(ctxt);
                int countDeleted = HistoryManager.deleteOldEntries(ctxt);

                // A -1 from either helper means its query failed. Unequal counts mean the delete
                // did not match what was counted.
                if (countDeleted < 0 || countExcess < 0) {
                    bSuccess = false;
                } else if (countExcess != countDeleted) {
                    bSuccess = false;
                }
            }
        } else {
            _lastMessage = "invalid params";
        }
        return bSuccess;
    }

    /**
     * Deletes every row whose id is not among the 50 with the newest lastCaptureDate, with the
     * limit passed as a bound argument. Returns -1 if the delete throws.
     */
    private static int deleteOldEntries(Context ctxt) {
        int deleteCount = -1;
        _lastMessage = "";
        if (ctxt != null) {
            ContentResolver res = ctxt.getContentResolver();

            String where = String.format(
                    "%s NOT IN (" +
                            "     SELECT t2.%s FROM %s t2" +
                            "    ORDER BY %s DESC" +
                            "     LIMIT ? )",
                    "id",
                    "id",
                    "RecentItem",
                    "lastCaptureDate"
            );

            String[] whereArgs = new String[]{
                    "50"
            };

            try {
                deleteCount = res.delete(HistoryProvider.contentUri, where, whereArgs);
            } catch (SQLException e) {
                e.getLocalizedMessage();
            }

            if (deleteCount == -1) {
                _lastMessage = "Error deleting old history";
            }
        } else {
            _lastMessage = "invalid params";
        }
        return deleteCount;
    }

    /**
     * Uses the same selection and limit as deleteOldEntries, so it counts exactly the rows that
     * call would remove, and trimHistory compares the two numbers.
     */
    private static int countExcessEntries(Context ctxt) {
        // Find the count of History rows that
        // are older than the newest 50
        int recCount = -1;
        if (ctxt != null) {
            String[] totalHistoryQuery = new String[]{
                    String.format(
                            "COUNT(%s) AS %s",
                            "id",
                            "COUNT"
                    )
            };
            String selection = String.format(
                    "%s NOT IN (" +
                            "     SELECT t2.%s FROM %s t2" +
                            "    ORDER BY %s DESC" +
                            "     LIMIT ? )",
                    "id",
                    "id",
                    "RecentItem",
                    "lastCaptureDate"
            );
            String[] args = new String[]{
                    "50"
            };
            ContentResolver res = ctxt.getContentResolver();
            Cursor c = null;
            try {
                c = res.query(HistoryProvider.contentUri, totalHistoryQuery, selection, args, null);
            } catch (SQLException e) {
                e.getLocalizedMessage();
            }
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        // The aggregate is aliased COUNT so it can be read by column name.
                        int colIdx = c.getColumnIndex("COUNT");
                        if (colIdx >= 0) {
                            recCount = c.getInt(colIdx);
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } else {
            _lastMessage = "invalid params";
        }
        return recCount;
    }

    /**
     * Returns 0, not -1, when the query fails or returns no row, so a failed count looks like an
     * empty table and trimHistory skips deleting. -1 comes back only for a null context.
     */
    private static int countEntries(Context ctxt) {
        int recCount = -1;
        if (ctxt != null) {
            String[] totalHistoryQuery = new String[]{
                    String.format(
                            "COUNT(%s) AS %s",
                            "id",
                            "COUNT"
                    )
            };

            String selection = null;
            String[] args = null;
            ContentResolver res = ctxt.getContentResolver();
            Cursor c = null;
            try {
                c = res.query(HistoryProvider.contentUri, totalHistoryQuery, selection, args, null);
            } catch (SQLException e) {
                e.getLocalizedMessage();
            }
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int colIdx = c.getColumnIndex("COUNT");
                        if (colIdx >= 0) {
                            recCount = c.getInt(colIdx);
                        }
                    } else {
                        recCount = 0;
                    }
                } finally {
                    c.close();
                }
            } else {
                recCount = 0;
            }
        } else {
            _lastMessage = "invalid params";
        }
        return recCount;
    }
}

package jp.co.velralio.tamago.clicker.controller.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.tamago.clicker.model.Category;
import jp.co.velralio.tamago.clicker.model.db.provider.CategoryProvider;

/**
 * Stores Category object.
 */
public class CategoryStore {

    public static final String LOG_TAG = "b";

    /**
     * Insert a category to the database.
     *
     * @param context      Context.
     * @param categoryName Category name.
     * @return id of the inserted category, id of an existing category with the same name, or -1.
     */
    public static int insertCategory(Context context, String categoryName) {
        int result = -1;
        if (null == context || (null == categoryName)) {
            lastError = "invalid params";
            return result;
        }

        // Names are stored trimmed, so a name made only of separators becomes empty and is
        // rejected below.
        categoryName = CategoryStore.trimSpaces(categoryName);
        if (categoryName.isEmpty()) {
            lastError = "invalid params";
            return result;
        }

        // New categories go last: ord is max + 1, e.g. max 4 gives 5. With no rows or on error max
        // is 0, so the first category gets 1.
        int maxOrder = CategoryStore.getMaxOrder(context);
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();

        values.put("name", categoryName);
        values.put("ord", maxOrder + 1);

        Uri uri = null;
        String erorMsg = "";

        // An existing name, compared ignoring case, is reused and no row is inserted.
        int categoryId = CategoryStore.findCategoryId(context, categoryName);
        if (categoryId == -1) {
            try {
                uri = contentResolver.insert(CategoryProvider.contentUri, values);
            } catch (SQLiteConstraintException e) {
                e.getLocalizedMessage();
                erorMsg = e.getMessage();
            } catch (SQLException e) {
                e.getLocalizedMessage();
                erorMsg = e.getMessage();
            }
        }

        if (null != uri) {
            // The new row id is the last path segment of the returned URI.
            categoryId = Integer.parseInt(uri.getLastPathSegment());
        } else {
            erorMsg = "Insert operation failed.";
            lastError = erorMsg;
        }
        return categoryId;
    }

    /**
     * Update category.
     *
     * @param context       Context.
     * @param oldCategoryName Category name.
     * @param newCategoryName Category name.
     * @return id of the category with the old name, -2 if the new name is already used, otherwise -1.
     */
    public static int updateCategory(Context context, String oldCategoryName, String newCategoryName) {
        int result = -1;
        // Null or empty names return -1 without setting lastError. Names are not trimmed here,
        // unlike in insertCategory.
        if (null == context || (null == oldCategoryName) || (null == newCategoryName)  || oldCategoryName.isEmpty() || newCategoryName.isEmpty()) {
            return result;
        }

        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("name", newCategoryName);

        int resultCount = -1;
        String erorMsg = "";

        // A rename that only changes case skips this check, because the case-insensitive lookup
        // would find the category itself. -2 means another category already uses the new name.
        if(!oldCategoryName.equalsIgnoreCase(newCategoryName) && (CategoryStore.findCategoryId(context, newCategoryName) != -1)) {
            return -2;
        }
        
        int categoryId = CategoryStore.findCategoryId(context, oldCategoryName);
        if ((categoryId != -1)) {
            try {
                // The match ignores case, like findCategoryId.
                resultCount = contentResolver.update(CategoryProvider.contentUri, values, "name COLLATE NOCASE =?", new String[]{ oldCategoryName });
            } catch (SQLiteConstraintException e) {
                e.getLocalizedMessage();
                erorMsg = e.getMessage();
            } catch (SQLException e) {
                e.getLocalizedMessage();
                erorMsg = e.getMessage();
            }
        }

        // The id found above is returned whatever the update count; a failed update shows only in
        // lastError.
        if (resultCount != 1) {
            erorMsg = "Update operation failed.";
            lastError = erorMsg;
        }

        return categoryId; 
    }

    /**
     * Gets last error message.
     *
     * @return Returns last error message.
     */
    public static String getLastError() {
        return lastError;
    }

    /**
     * Get the category name in category cursor.
     *
     * @param category Category cursor.
     * @return If successfully gets the category name from the cursor return the category name, otherwise return null.
     */
    public static String getCategoryName(Cursor category) {
        // Reads the cursor's current row, so the caller must have positioned it. Returns null if
        // there is no "name" column.
        String categoryName = null;
        if (null == category) {
            return categoryName;
        }

        int index = category.getColumnIndex("name");
        if (-1 != index) {
            categoryName = category.getString(index);
        }

        return categoryName;
    }

    /**
     * Removes leading and trailing separator characters from the category name.
     *
     * @param categoryName - Category name.
     * @return String.
     */
    public static String trimSpaces(String categoryName) {
        String result = categoryName;
        // null and "" are returned as they are.
        if (null == categoryName || categoryName.isEmpty()) {
            return result;
        }
        // \p{Z} covers Unicode space separators such as U+3000, but not tabs. Inner spaces are
        // kept, e.g. "  my  list " becomes "my  list".
        return categoryName.replaceAll("(^\\p{Z}+|\\p{Z}+$)", "");
    }

    /**
     * Gets all categories.
     *
     * @param context Context.
     * @return List of categories, or null if none or on error.
     */
    public static List<Category> getCategories(Context context) {
        if (null == context) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor;

        // Stays null when there are no rows or the query fails. Rows missing id, name or ord are
        // skipped, so the list can be empty.
        List<Category> categories = null;
        try {
            cursor = contentResolver.query(CategoryProvider.contentUri, CategoryProvider.columns, null, null, null);
            if (null != cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        categories = new ArrayList<Category>();
                        while (!cursor.isAfterLast()) {
                            Category category = null;
                            int idColumn = cursor.getColumnIndex("id");
                            if (idColumn >= 0) {
                                int id = cursor.getInt(idColumn);

                                int nameColumn = cursor.getColumnIndex("name");
                                if (nameColumn >= 0) {
                                    String name = cursor.getString(nameColumn);

                                    int orderColumn = cursor.getColumnIndex("ord");
                                    if (orderColumn >= 0) {
                                        int order = cursor.getInt(orderColumn);

                                        category = new Category(id, name, order);
                                    }
                                }
                            }
                            if (null != category) {
                                categories.add(category);
                            }
                            cursor.moveToNext();
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch(SQLException e) {
            e.getLocalizedMessage();
            lastError = e.getMessage();
        }
        return categories;
    }

    /**
     * Deletes all categories.
     *
     * @param context Context.
     * @return if successfully deleted categories return empty string, otherwised return error message.
     */
    public static String deleteAllCategories(Context context) {
        if (null == context) {
            lastError = "invalid params";
            return lastError;
        }

        ContentResolver contentResolver = context.getContentResolver();

        int resultCount = -1;
        String erorMsg = "";

        try {
            resultCount = contentResolver.delete(CategoryProvider.contentUri, null, null);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
            erorMsg = sqle.getMessage();
        }
        // After the delete, pages left without a category are purged; "" is returned only if that
        // purge succeeds.
        if (resultCount >= 0) { 
            if (PageDao.purgeOrphanPages(context)) {
                erorMsg = "";
            } else {
                erorMsg = PageDao.getLastError();
            }
        } else {
            erorMsg = "Delete operation failed.";
        }
        lastError = erorMsg;
        return lastError;
    }

    /**
     * Delete the category by name.
     *
     * @param context      Context.
     * @param categoryName Category name.
     * @return the last error of purging orphan pages if a category was deleted, otherwise an error message.
     */
    public static String deleteCategory(Context context, String categoryName) {
        if (null == context || (null == categoryName)) {
            lastError = "invalid params";
            return lastError;
        }

        ContentResolver contentResolver = context.getContentResolver();
        int resultCount = 0;
        String erorMsg = "";
        try {
            // The match ignores case, and the name is not trimmed.
            resultCount = contentResolver.delete(CategoryProvider.contentUri, "name COLLATE NOCASE =?", new String[]{ categoryName });
        } catch (SQLException sqle) {
            sqle.getLocalizedMessage();
            erorMsg = sqle.getMessage();
        }
        // Exactly one deleted row counts as success; the returned text is then PageDao's last
        // error after the purge.
        if (resultCount == 1) {
            PageDao.purgeOrphanPages(context);
            erorMsg = PageDao.getLastError();
        } else {
            erorMsg = "Delete operation failed.";
        }
        lastError = erorMsg;
        return lastError;
    }

    /**
     * Gets the maximum order of categories.
     *
     * @param context Context.
     * @return If successfully gets the max order of categories, return it, otherwise return 0.
     */
    private static int getMaxOrder(Context context) {
        if (null == context) {
            return 0;
        }
        int result = 0;

        ContentResolver contentResolver = context.getContentResolver();
        // MAX is aliased as "ord" so getColumnIndex("ord") finds it. The result stays 0 when no
        // value is read.
        String[] projection = { String.format("MAX(%s) AS %s", "ord", "ord") };
        try {
            Cursor orderCategory = contentResolver.query(CategoryProvider.contentUri, projection, null, null, null);
            if (null != orderCategory) {
                try {
                    if (orderCategory.moveToFirst()) {
                        int columnIndex = orderCategory.getColumnIndex("ord");
                        if (columnIndex >= 0) {
                            result = orderCategory.getInt(columnIndex);
                        }
                    }
                } finally {
                    orderCategory.close();
                }
            }
        } catch (SQLException e) {
            e.getLocalizedMessage();
            lastError = e.getMessage();
        }
        return result;
    }

    /**
     * Finds category id by category name.
     *
     * @param context            Context.
     * @param categoryName       Category name to find.
     * @return If successfully found category id, return category id, otherwise return -1.
     */
    public static int findCategoryId(Context context, String categoryName) {
        if (null == context || null == categoryName) {
            return -1;
        }
        int categoryId = -1;
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            String[] projection = { "id" };
            cursor = contentResolver.query(CategoryProvider.contentUri, projection, "name COLLATE NOCASE =?", new String[]{ categoryName }, null);
            if (null != cursor) {
                // Exactly one match is required; several rows differing only in case give -1.
                if (cursor.moveToFirst() && (cursor.getCount() == 1)) {
                    int columnIndex = cursor.getColumnIndex("id");
                    if (columnIndex >= 0) {
                        categoryId = cursor.getInt(columnIndex);
                    }
                }
                // The finally block still closes the cursor on this return.
                return categoryId;
            }
        } catch (SQLException e) {
            e.getLocalizedMessage();
            lastError = e.getMessage();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return -1;
    }

     private static String lastError = "";
}

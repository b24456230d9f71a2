/*
 * Manages the SDK's working folder under the app's external Documents directory: it builds the
 * root path and the calendar, contact and dot-prefixed random subfolder paths, creates the root,
 * and empties these folders again. Every path getter derives from getRootDir, so each yields null
 * when the context is null or that Documents directory is unavailable. clearStorage removes each
 * dot-prefixed folder entirely but only empties the calendar and contact folders, leaving them in
 * place. Deletion swallows exceptions, so callers get no signal when files remain.
 */
package jp.co.velralio.tamago.clicker.controller.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.security.SecureRandom;

/**
 * ストレージ保存ユーティリティクラス
 */
public final class ClickerStorage {

    /**
     * One generator is shared by every randomName call.
     */
    public static SecureRandom random = new SecureRandom();

    /**
     * ストレージ内部ディレクトリのクリア
     * ランダムファイル名ディレクトリ／連絡先／カレンダー
     *
     * @param context コンテキスト
     */
    public static void clearStorage(Context context) {

        // ランダムファイル名ディレクトリをクリア
        if (context != null) {
            // ベースディレクトリ
            String dirPath = ClickerStorage.getRootDir(context);

            // A null root skips the random folders, but the calendar and contact steps below still
            // run; they stop early through deleteFiles' own null checks.
            if(dirPath != null) {
                File dir = null;

                try {
                    // 対象ディレクトリ設定
                    dir = new File(dirPath);

                    if (dir.exists()) {
                        // ディレクトリリストを取得
                        File[] listFiles = dir.listFiles();

                        // nullでない場合
                        if (listFiles != null) {

                            // リストファイル数分、forループ
                            for (File file : listFiles) {
                                // 対象ディレクトリ：ランダムファイル名ディレクトリ（"."で始まる）
                                if (file.getName().startsWith(".")) {
                                    // Matches the names built by getHiddenDir (a slash and a dot
                                    // plus a random name). Each such folder is emptied and then
                                    // removed itself, because deleteDir is true.
                                    deleteFiles(context, ClickerStorage.getRootDir(context) + "/" + file.getName(), true);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // 削除に失敗した場合は何もしない
                }
            }
        }

        // カレンダーファイルディレクトリ
        String dirCalendar = ClickerStorage.getCalendarDir(context);
        // Passing false keeps the calendar folder and deletes only its direct entries. A null
        // context or null path makes deleteFiles return without doing anything.
        deleteFiles(context, dirCalendar,false);

        // 連絡先ファイルディレクトリ
        String dirContact = ClickerStorage.getContactDir(context);
        deleteFiles(context, dirContact, false);
    }

    /**
     * 指定のディレクトリ内のファイルとディレクトリ自体を削除
     * @param context コンテキスト
     * @param dirName 処理対象のディレクトリ名
     */
    public static void deleteDirectory(Context context, String dirName) {
        // The folder's entries are deleted first, because File.delete removes a directory only
        // once it is empty.
        deleteFiles(context, dirName,true);
    }
    /**
     * 指定のディレクトリ内のファイルを削除
     * @param context コンテキスト
     * @param dirName 処理対象のディレクトリ名
     * @param deleteDir ディレクトリも削除するかどうか
     */
    private static void deleteFiles(Context context, String dirName, Boolean deleteDir) {
        File dir = null;

        // ディレクトリ名チェック
        if (context == null) {
            return;
        }
        if (dirName == null) {
            return;
        }

        // Only entries directly inside dirName are deleted and the loop does not descend. A child
        // folder that still holds files stays, and the folder itself then stays as well.
        try {
            // ディレクトリが存在する場合、そのディレクトリ内の全ファイル削除
            dir = new File(dirName);

            // ディレクトリが存在する場合
            if (dir.exists()) {
                // ディレクトリリストを取得
                File[] listFiles = dir.listFiles();

                // nullでない場合、ファイルを削除
                if (listFiles != null) {
                    for (File file : listFiles) {
                        file.delete();
                    }
                }
            }

            // ディレクトリを削除する場合、ディレクトリを消す
            if(deleteDir) {
                dir.delete();
            }
        } catch (Exception e) {
            // 削除に失敗した場合は何もしない
        }
    }
    /**
     * ランダム文字列生成
     * 
     * @return ランダム文字列
     */
    public static String randomName() {
        // Builds a 20-character name, each character picked from the 62 letters and digits below,
        // giving 62^20 possible names.
        final int length = 20;
        final String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

        StringBuilder sb = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }

        return sb.toString();
    }

    /**
     * ルートディレクトリ取得
     *
     * @param context コンテキストオブジェクト
     * @return ルートディレクトリ
     */
    public static String getRootDir(final Context context) {
        if (context == null) {
            return null;
        }
        final File documentsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (documentsDir == null) {
            return null;
        }
        // The result is the absolute Documents path with "/ClickerSDK" appended. Nothing is
        // created on disk here; createRootDir does that.
        return documentsDir.getAbsolutePath() + "/ClickerSDK";
    }

    /**
     * ランダムファイル名ディレクトリ取得
     * 
     * @param context　コンテキストオブジェクト
     * @return 　ランダムファイル名ディレクトリ
     */
    public static String getHiddenDir(Context context) {
        String dir = getRootDir(context);
        if (dir == null) {
            return null;
        }
        // A fresh random name is drawn on each call, so two calls return different folders. The
        // leading dot is what lets clearStorage find and remove them later.
        return dir + "/." + randomName() + "/";
    }

    /**
     * 連絡先ディレクトリ取得
     * 
     * @param context　コンテキストオブジェクト
     * @return　連絡先ディレクトリ
     */
    public static String getContactDir(Context context) {
        String dir = getRootDir(context);
        if (dir == null) {
            return null;
        }
        // Yields the root plus "/contact", the folder that clearStorage empties but keeps.
        return getRootDir(context) + "/contact";
    }

    /**
     * カレンダーディレクトリ取得
     * 
     * @param context　コンテキストオブジェクト
     * @return　カレンダーディレクトリ
     */
    public static String getCalendarDir(Context context) {
        String dir = getRootDir(context);

        if (dir == null) {
            return null;
        }
        return getRootDir(context) + "/calendar";
    }

    /**
     * 空き容量取得
     * 
     * @return 　空き容量
     */
    @SuppressWarnings("deprecation")
    public static long getAvailableStorageBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        stat.restat(Environment.getDataDirectory().getPath());
        // Both factors are cast to long before multiplying. With 4096-byte blocks and 1,000,000
        // free blocks the product is 4,096,000,000, beyond the int maximum of 2,147,483,647. This
        // measures the internal data partition, not the folder returned by getRootDir.
        return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    /**
     * ストレージ作成
     * 
     * @param context　コンテキストオブジェクト
     * @return ディレクトリが存在するかどうか
     */
    public static boolean createRootDir(final Context context) {
        if (context == null) {
            return false;
        }
        final String path = getRootDir(context);
        if (path == null) {
            return false;
        }
        final File file = new File(path);

        // mkdirs returns false when the folder already exists, so isDirectory turns that case into
        // success. False therefore means the path could not be created or names a plain file.
        if (file.mkdirs() || file.isDirectory()) {
            return true;
        }
        return false;
    }


    /**
     * コンストラクタ
     */
    private ClickerStorage() {
        // 処理なし
    }
}

/*
 * Saves JPEG photos where the gallery can see them, and keeps private temporary copies under the
 * app's internal files folder. Both the direct save and the temp flow (saveTempImage or
 * copyUriToInternal, then publishTempImage, then deleteTempImage) split by platform. On Android 10
 * and later the image is inserted through MediaStore. Earlier versions write a file into the
 * public Pictures folder's app-label subfolder, request a media scan, and return a file Uri on
 * tablets or a FileProvider Uri elsewhere. Temporary images live in files/ClickerSDK/tempimages
 * and are found by file name alone.
 */
package jp.co.velralio.tamago.clicker.controller.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Date;

import common.util.text.builder.MimeTypeBuilder;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.support.StringUtil;
import jp.co.velralio.tamago.clicker.sdk.ClickerSDKFileProvider;

public class ImageSaver {

    /**
     * 外部ストレージに写真を保存し、Uriを取得
     * @param context コンテキスト
     * @param image 写真
     * @return 保存先のUri（失敗時はnull）
     */
    public static Uri saveImage(final Context context, final Bitmap image) {
        if (context == null || image == null) {
            return null;
        }
        // The name has one-second resolution. Two saves in the same second get the same name, and
        // on the pre-10 branch the second write replaces the first file.
        final String filename =  formatFileName(new Date());

        // 外部ストレージに保存してUriを取得
        if (AppEnvironment.isAndroid10OrLater()) {
            // The MediaStore RELATIVE_PATH and IS_PENDING columns used by that method exist only
            // from Android 10, which is why the branches differ.
            return saveImageWithContentResolver(context, image, filename);
        } else {
            // True selects the public Pictures app-label folder instead of the internal temp
            // folder.
            File tempFile = writeJpeg(context, image, filename, true);

            // Null means the JPEG could not be written; writeJpeg has already removed any partial
            // file.
            if (tempFile == null) {
                return null;
            }

            // 写真追加を通知
            MediaScannerConnection.scanFile(context, new String[]{tempFile.getAbsolutePath()},
                    null, null);

            // ファイルパスのUriを返す
            if (AppEnvironment.isTabletDevice()) {
                // Tablets get a plain file Uri; other devices get one from
                // ClickerSDKFileProvider.getUriForFileOrNull. The media scan above is only
                // requested here and completes asynchronously.
                return Uri.fromFile(tempFile);
            }
            // ファイルプロバイダーを利用
            return ClickerSDKFileProvider.getUriForFileOrNull(context, tempFile);
        }
    }

    /**
     * 内部ストレージに写真を保存
     * @param context コンテキスト
     * @param image 写真
     * @param filename ファイル名
     * @return 保存できたかどうか
     */
    public static boolean saveTempImage(final Context context, final Bitmap image, final String filename) {
        if (context == null || image == null || !StringUtil.isNotEmpty(filename)) {
            return false;
        }
        // 内部ストレージ(TEMP)に保存
        File tempFile = writeJpeg(context, image, filename, false);
        if (tempFile == null) {
            return false;
        }

        return true;
    }

    /**
     * InternalからExternalに画像をコピーして保存し、Uriを返す
     * @param context コンテキスト
     * @param filename 一時ファイル名
     */
    public static Uri publishTempImage(final Context context, final String filename) {
        if (context == null || !StringUtil.isNotEmpty(filename)) {
            return null;
        }
        // 外部ストレージに保存
        if (AppEnvironment.isAndroid10OrLater()) {
            // The temp file is copied, not moved, and stays until deleteTempImage removes it.
            return copyInternalToGalleryUri(context, filename);
        } else {
            // The copy gets a fresh timestamp name, so the temp name does not carry over to the
            // gallery.
            File file = copyInternalToExternal(context, filename);

            if (file == null) {
                return null;
            }
            // ギャラリーに通知
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                    null, null);

            // ファイルパスのUriを返す
            if (AppEnvironment.isTabletDevice()) {
                return Uri.fromFile(file);
            }
            // ファイルプロバイダーを利用
            return ClickerSDKFileProvider.getUriForFileOrNull(context, file);
        }
    }

    /**
     * 指定したURLから画像を内部ストレージにコピーする
     * @param context コンテキスト
     * @param uri コピー元URL
     * @param filename コピー先ファイル名
     */
    public static boolean copyUriToInternal(final Context context, final Uri uri, final String filename) {
        if (context == null || !StringUtil.isNotEmpty(filename) || uri == null) {
            return false;
        }

        // The tempimages directory is created here if it does not exist yet.
        File outputFile = getTempImageFile(context, filename);
        // getTempImageFile cannot return null here, because it applies the same context and
        // filename checks that passed above.
        outputFile.getParentFile().mkdirs();

        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Opening the output stream truncates any existing temp file of the same name.
            out = new FileOutputStream(outputFile);

            // バイト変換してコピー
            int readByte;
            // Copies in 1024-byte chunks. read returns -1 only at the end of the stream, so each
            // write uses the count actually read.
            byte[] buf = new byte[1024];
            while ((readByte = in.read(buf)) != -1) {
                out.write(buf, 0, readByte);
            }
            out.flush();
        } catch (IOException e) {
            // A failed copy returns false, but whatever was already written stays in the temp
            // file.
            return false;
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close.
            try {
                if(in != null){
                    in.close();
                }
            } catch (IOException e) {
                // nop
            }
            try {
                if(out != null){
                    out.close();
                }
            } catch (IOException e) {
                // nop
            }
        }
        return true;
    }

    /**
     * 写真をJPEGで保存
     * @param context コンテキスト
     * @param image 写真
     * @param filename ファイル名
     * @param isExternal 外部ストレージに保存するかどうか
     * @return 保存したファイル（失敗時はnull）
     */
    private static File writeJpeg(final Context context, final Bitmap image, final String filename, final boolean isExternal) {

        File outputFile = null;
        // The result of mkdirs is not checked here. A folder that cannot be created surfaces as an
        // IOException when the stream opens, which gives a null result.
        if(isExternal) {
            File pictureDir =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File dir = new File(pictureDir, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
            dir.mkdirs();
            outputFile = new File(dir, filename);
        } else {
            // DataDirフォルダ配下にLocalStorageを作成
            boolean isSuccessful = false;
            // The ClickerSDK base folder must exist or be creatable before tempimages is created
            // below it; otherwise null is returned before any write.
            if (context != null) {
                File directory = new File(getAppFilesDir(context));
                if (directory.exists() || directory.mkdirs()) {
                    isSuccessful = true;
                }
            }
            if (!isSuccessful) {
                return null;
            }

            // DataDirフォルダ配下にTemporaryファイルを作成
            if (context != null) {
                File directory = new File(getTempImageDir(context));
                if (directory.exists() || directory.mkdirs()) {
                    outputFile = new File(directory, filename);
                }
            }
        }

        // Save jpeg image
        FileOutputStream stream = null;
        File retFile = null;
        try {
            stream = new FileOutputStream(outputFile);
            // Quality 100 is the highest JPEG setting. A false return from compress is turned into
            // an IOException, so the same cleanup path runs.
            if (!image.compress(Bitmap.CompressFormat.JPEG, 100, stream)) {
                throw new IOException("JPEG encoding failed");
            }

            retFile = outputFile;
        } catch (IOException e) {
            try {
                // Removes a partly written file, so a failed save leaves no truncated JPEG behind;
                // retFile stays null.
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            } finally {
                // nop
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // nop
                }
            }
        }
        return retFile;
    }

    /**
     * ContentResolverを使用してギャラリー領域に写真を保存
     * @param context コンテキスト
     * @param image 写真
     * @param filename ファイル名
     * @return 保存先のUri（失敗時はnull）
     */
    private static Uri saveImageWithContentResolver(final Context context, final Bitmap image, final String filename) {
        if (context == null || image == null || !StringUtil.isNotEmpty(filename)) {
            return null;
        }

        // 保存先ディレクトリ
        String location = Environment.DIRECTORY_PICTURES + File.separator + context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        Uri imageCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        // 出力ファイル指定
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, location);
        // IS_PENDING 1 keeps the new entry out of view for other apps while bytes are written. It
        // is cleared to 0 only after compression succeeds.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        // ギャラリーに登録
        final ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(imageCollection, values);
        // A null Uri means no entry was created, so there is nothing to clean up.
        if (uri == null) {
            return null;
        }

        Uri resultUri = null;
        // try-with-resources closes the stream before the catch runs. On an IOException the
        // pending entry is deleted, so a failed save leaves no empty gallery item.
        try (OutputStream outputStream = resolver.openOutputStream(uri)) {
            if (!image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                throw new IOException("JPEG encoding failed");
            }

            // 保存完了
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);

            resultUri = uri;
        } catch (IOException e) {
            // 保存完了できなかった場合
            resolver.delete(uri, null, null);
        }
        return resultUri;
    }

    /**
     * 一時ディレクトリパス取得
     * @param context コンテキスト
     * @return　一時ディレクトリパス
     */
    public static String getTempImageDir(Context context) {
        if (context == null) {
            return null;
        }
        String dir = getAppFilesDir(context);
        if(dir == null) {
            return null;
        }
        // Yields files/ClickerSDK/tempimages, the base of every temp image path built here;
        // nothing is created.
        return MimeTypeBuilder.concat(dir, "/tempimages");
    }
    /**
     * 現在の日時から一時ファイル名を生成
     * @param now 日時
     * @return ファイル名(文字列)
     */
    private static String formatFileName(Date now) {
        // 日時文字列
        String dateTime = String.valueOf(DateFormat.format("yyyyMMddkkmmss", now));
        // The pattern yyyyMMddkkmmss gives a 14-digit timestamp, and ".jpg" is appended to it.
        return String.format("%s.jpg", dateTime);
    }


    /**
     * 内部ストレージの画像を外部ストレージにコピー
     * @param context コンテキスト
     * @param inputFilename 入力ファイル
     * @return コピー先ファイル（失敗時はnull）
     */
    private static File copyInternalToExternal(final Context context, final String inputFilename) {

        // 入力ファイルを設定
        String filename = formatFileName(new Date());
        // A missing temp file makes FileInputStream throw FileNotFoundException, an IOException,
        // so the method returns null.
        File inputFile = getTempImageFile(context, inputFilename);

        // 保存先ディレクトリ
        File pictureDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File dir = new File(pictureDir, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        dir.mkdirs();
        // A file from an earlier save in the same second has the same name and is overwritten.
        File outputFile = new File(dir, filename);

        // Copy Internal file to external
        File resultFile = null;
        try (FileInputStream in = new FileInputStream(inputFile);
             FileOutputStream out = new FileOutputStream(outputFile)) {
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();
            // Uses FileChannel.transferTo from position 0, with the source size as the count.
            // resultFile is set only when no IOException was thrown.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            resultFile = outputFile;
        } catch (IOException e) {
            // nop
        }
        return resultFile;
    }
    /**
     * TEMP領域からギャラリー領域にコピー
     * @param context コンテキスト
     * @param inputFilename 入力ファイル
     */
    private static Uri copyInternalToGalleryUri(final Context context, final String inputFilename) {

        // 入力ファイルを設定
        Date now = new Date();
        String filename = formatFileName(now);
        File inputFile = getTempImageFile(context, inputFilename);

        // 保存先ディレクトリ
        String location = Environment.DIRECTORY_PICTURES + File.separator + context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        Uri imageCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        // 出力ファイル指定
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, location);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        // DATE_ADDED is filled from now.getTime(), the same instant that produced the display
        // name.
        values.put(MediaStore.Images.Media.DATE_ADDED, now.getTime());

        // ギャラリーに登録
        final ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(imageCollection, values);
        // A null Uri means no entry was created, so no cleanup is needed.
        if (uri == null) {
            return null;
        }

        Uri resultUri = null;
        // 入力ファイルと出力ファイルを指定し、データを流し込み
        try (FileInputStream in = new FileInputStream(inputFile);
             OutputStream outputStream = resolver.openOutputStream(uri)) {
            // android.os.FileUtils.copy is an Android 10 API. It matches the only caller, which
            // runs in the Android 10 branch.
            FileUtils.copy(in, outputStream);

            // 保存完了
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, values, null, null);

            resultUri = uri;
        } catch (IOException e) {
            // コピー完了できなかった場合
            resolver.delete(uri, null, null);
        }
        return resultUri;
    }


    /**
     * 一時画像ファイルを取得
     * @param context コンテキスト
     * @param filename ファイル名
     * @return 一時画像ファイル
     */
    public static File getTempImageFile(final Context context, final String filename) {
        // Returns null for a null context or for a name that fails StringUtil.isNotEmpty.
        if (context == null || !StringUtil.isNotEmpty(filename)) {
            return null;
        }
        // Only a File object is built; the file does not need to exist.
        return new File(getTempImageDir(context) + "/" + filename);
    }

    /**
     * 一時ファイルディレクトリのパスを取得
     * @param context　コンテキストオブジェクト
     * @return 一時ファイルディレクトリパス
     */
    public static String getTempFileDir(Context context) {
        if (context == null) {
            return null;
        }
        String dir = getAppFilesDir(context);
        if(dir == null) {
            return null;
        }
        // Yields files/ClickerSDK/tempfiles, a sibling of tempimages; nothing is created.
        return MimeTypeBuilder.concat(dir, "/tempfiles");
    }

    /**
     * 一時ファイルベースディレクトリパス取得
     * @param context　コンテキスト
     * @return　一時ファイルベースディレクトリパス
     */
    private static String getAppFilesDir(Context context) {
        if (context == null) {
            return null;
        }
        // The base of both temp folders is the app-private files directory plus "/ClickerSDK".
        return MimeTypeBuilder.concat(context.getFilesDir().getAbsolutePath(), "/ClickerSDK");
    }

    /**
     * Delete the temporary image file
     */
    public static boolean deleteTempImage(final Context context, final String filename) {
        if (context == null || !StringUtil.isNotEmpty(filename)) {
            return false;
        }
        // 一時ファイルの情報を取得
        File file = getTempImageFile(context, filename);

        // ファイルが存在するかどうか
        if (file != null && file.exists()) {
            // ファイルを削除
            boolean isSuccessful = file.delete();
            // False covers both a missing file and a failed delete, so callers cannot tell the two
            // apart.
            return isSuccessful;
        }
        return false;
    }

}

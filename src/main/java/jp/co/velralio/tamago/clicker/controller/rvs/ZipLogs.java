/*
 * Derives short numeric passcodes from a raw settings resource and archives log session folders.
 * getPasscode reads a value under the PasscodeMode label through JsonConfig, keeps it only if it
 * parses as an integer, and cuts it to four characters. zipLogs builds a fresh timestamped archive
 * path in the storage root on each call and reports the outcome as a PushMode code.
 */
package jp.co.velralio.tamago.clicker.controller.rvs;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.File;
import java.util.Date;

import common.util.text.builder.MimeTypeBuilder;
import jp.co.velralio.tamago.clicker.controller.rvs2.PushMode;
import jp.co.velralio.tamago.clicker.controller.cache.AppEnvironment;
import jp.co.velralio.tamago.clicker.controller.cache.LogCache;
import jp.co.velralio.tamago.clicker.controller.support.config.JsonConfig;
import jp.co.velralio.tamago.clicker.controller.storage.ClickerStorage;
import jp.co.velralio.tamago.clicker.controller.storage.ResourceHelper;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Packs timestamp-named session folders under the storage root into one encrypted zip. The shared
 * instance keeps the path of the last archive in reportFilePath.
 */
public class ZipLogs {
    private static final String TAG = "j";
    private static ZipLogs instance;
    public boolean zipped = false;
    public String reportFilePath;
    /**
     * Every archive this class writes is encrypted with this one password, which is needed to
     * extract it.
     */
    private static final char[] PASSWORD = "ZIP_PASSWORD_PLACEHOLDER".toCharArray();

    private ZipLogs() {
    }

    public static String getPasscode(Context context, ZipLogs.PasscodeMode mode) {
        // Built-in fallback for each mode. It is returned when there is no context and kept when
        // the configured value is not an integer.
        String defPasscode = mode == PasscodeMode.SendPasscode ? "2468" : "1357";
        if (context == null) {
            return defPasscode;
        } else {
            String data = (String)ResourceHelper.readRawResource(context, "zclicker_settings");
            // The key is the mode's label, 'LogCaptureModePasscode' or 'LogSendPasscode', not the
            // constant name.
            String passcode = JsonConfig.getString(data, mode.toString(), defPasscode);

            try {
                // the configured passcode is used only if it is a number
                Integer.valueOf(passcode);
                defPasscode = passcode;
            } catch (NumberFormatException e) {
            }

            // '123456' becomes '1234'; values of four characters or fewer pass unchanged.
            if (defPasscode.length() > 4) {
                return defPasscode.substring(0, 4);
            }

            return defPasscode;
        }
    }

    public static ZipLogs getInstance() {
        if (instance == null) {
            instance = new ZipLogs();
        }

        return instance;
    }

    /**
     * Returns FAILED without a context, permission or root dir, or when a failure left a partial
     * archive. Returns NOTHING_TO_ZIP when the root is not a directory or there is nothing to pack.
     * Returns ZIPPED once at least one session folder is archived.
     */
    public final int zipLogs(Context context) {
        if (context != null && AppEnvironment.hasStoragePermission(context)) {
            String baseDir = ClickerStorage.getRootDir(context);
            if (baseDir ==  null) {
                return PushMode.FAILED;
            }


            // Names are unique only to the second. A second call within the same second reuses the
            // path and deletes the earlier archive below.
            String now = DateFormat.format("MMddyykkmmss", new Date()).toString();
            String zipName = String.format("RVSLogs_%s.zip", now);
            this.reportFilePath = MimeTypeBuilder.build(new StringBuilder(baseDir), File.separator, zipName);
            File dir = new File(baseDir);
            if (dir.isDirectory() && dir.exists()) {
                // The archive lives inside the scanned root, but as a plain file it fails the
                // directory check in the loop.
                File zipFile = new File(this.reportFilePath);
                if (zipFile.exists()) {
                    // Removing any file already at this path makes each run start a new archive.
                    zipFile.delete();
                }

                try {
                    ZipFile zip = new ZipFile(this.reportFilePath);
                    ZipParameters parameters = new ZipParameters();
                    parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                    parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                    parameters.setEncryptFiles(true);
                    parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                    parameters.setPassword(PASSWORD);
                    // If listFiles returns null, the length check throws inside the try. The catch
                    // then sees length 0 for the missing archive and returns NOTHING_TO_ZIP.
                    File[] files = dir.listFiles();
                    if (files.length == 0) {
                        zipFile.delete();
                        return PushMode.NOTHING_TO_ZIP;
                    }

                    // the first session folder creates the archive, the others are added to it
                    boolean isFirst = true;
                    File[] arr = files;
                    int i = 0;

                    for (int len = arr.length; i < len; ++i) {
                        File session = arr[i];
                        if (session.isDirectory() && LogCache.isTimestampName(session.getName())) {
                            if (isFirst) {
                                // The split-archive flag is false, so the split length of 0 has no
                                // effect.
                                zip.createZipFileFromFolder(session, parameters, false, 0L);
                                isFirst = false;
                            } else {
                                zip.addFolder(session, parameters);
                            }
                        }
                    }

                    // No folder qualified, so no archive was written and reportFilePath names a
                    // file that does not exist.
                    if (isFirst) {
                        return PushMode.NOTHING_TO_ZIP;
                    }
                } catch (Exception e) {
                    // File.length is 0 for a file that does not exist, so a failure before
                    // anything was written counts as NOTHING_TO_ZIP.
                    if (zipFile.length() == 0L) {
                        zipFile.delete();
                        return PushMode.NOTHING_TO_ZIP;
                    }

                    return PushMode.FAILED;
                }

                return PushMode.ZIPPED;
            } else {
                return PushMode.NOTHING_TO_ZIP;
            }
        } else {
            return PushMode.FAILED;
        }
    }

    /**
     * Chooses which setting getPasscode reads; toString gives the settings key.
     */
    public static enum PasscodeMode {
        ModePasscode("LogCaptureModePasscode"),
        SendPasscode("LogSendPasscode");

        private final String value;

        PasscodeMode(String s) {
            this.value = s;
        }

        public final String toString() {
            return this.value;
        }
    }
}

/*
 * Looks up the app's resources by name instead of by generated ID, with ResourceType supplying the
 * type string. On top of that lookup it fetches the short app name, forms a file URL for a raw
 * HTML resource, or reads a raw resource as text. A zero ID means nothing was found, and each
 * caller turns that into an empty string or null rather than an exception.
 */
package jp.co.velralio.tamago.clicker.controller.storage;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

public final class ResourceHelper {

    /**
     * 指定したリソース名に対応したリソースIDを取得する
     * 
     * @param context
     *            コンテキスト
     * @param name
     *            リソース名
     * @param type
     *            リソースタイプ
     * @return リソースID
     */
    public static int getResourceId(final Context context, final String name, final ResourceType type) {
        if (context == null || name == null) {
            return 0;
        }

        // getIdentifier searches this app's own package and returns 0 when nothing matches.
        // type.toString() supplies the type name, for example DIMENSION gives "dimen".
        final int result = context.getResources().getIdentifier(name, type.toString(), context.getPackageName());
        if (result == 0) {
            final String msg = "Unable to locate resource \"R." + type + "." + name + "\"";
        }
        return result;
    }

    public static String getAppName(final Context context) {
        if (context == null) {
            return "";
        }
        final int resId = getResourceId(context, "zclicker_ids_lbl_short_app_name", ResourceType.STRING);
        // Falls back to an empty string when the resource is absent, so callers never receive
        // null.
        return resId == 0 ? "" : context.getString(resId);
    }

    /**
     * HTMLのパスを取得
     * 
     * @param context
     *            コンテキスト
     * @param name
     *            リソース名
     * @return HTMLのパス
     */
    public static String getRawHtmlUrl(final Context context, final String name) {
        if (context == null || getResourceId(context, name, ResourceType.RAW) == 0) {
            return "";
        }
        return String.format("file:///android_res/raw/%s.html", name);
    }

    /**
     * RAWリソースの内容を読み込む
     * 
     * @param context
     *            コンテキスト
     * @param name
     *            リソース名
     * @return リソースの内容
     */
    public static CharSequence readRawResource(final Context context, final String name) {
        if (context == null) {
            return null;
        }

        final int resId = getResourceId(context, name, ResourceType.RAW);
        if (resId == 0) {
            return null;
        }

        final Writer writer = new StringWriter();
        final char[] buffer = new char[1024];
        try {
            // InputStreamReader decodes with the platform default charset here.
            final BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getResources().openRawResource(resId)));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            reader.close();
        } catch (IOException e) {
            // 読み込みに失敗した場合はそれまでの内容を返す
        }
        return writer.toString();
    }

    /**
     * コンストラクタ
     */
    private ResourceHelper() {
        // 処理なし
    }
}

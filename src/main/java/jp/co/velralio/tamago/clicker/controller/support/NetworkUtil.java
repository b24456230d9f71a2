/*
 * Two static helpers: one builds an Apache DefaultHttpClient from the given HttpParams, the other
 * reports whether ConnectivityManager has an active network.
 */
package jp.co.velralio.tamago.clicker.controller.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * Utility class for Network
 *
 */
public class NetworkUtil {

    /**
     * ログ用TAG
     *
     */
    private static final String TAG = "b";

    /**
     * HttpClientを生成する
     *
     * @param params
     *            HttpParams
     *
     * @return HttpClient
     */
    public static HttpClient createHttpClient(final HttpParams params) {
        return new DefaultHttpClient(params);
    }

    /**
     * ネットワークが接続可能か<br>
     * ネットワークが接続されているかを確認する<br>
     *
     * @param context
     *            アプリケーションコンテキスト
     *
     * @return 可能な場合はtrue, それ以外の場合はfalse
     */
    public static boolean isNetworkAvailable(final Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Availability here means only that an active NetworkInfo exists; its connected state is
        // not examined.
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        if (networkinfo != null) {
            return true;
        }
        return false;
    }
}

package com.calvivel.eventor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Network checks and URL encoding.
 */
public class HttpUtil {

    private static final String TAG = HttpUtil.class.getSimpleName();
    private static final int PING_TIMEOUT_MLS = 5000;

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Blocks until the server answers Constants.PING_URL or the timeout passes, so it must not run
     * on the UI thread. Any HTTP answer below 500 counts as reachable.
     */
    public static boolean isServerReachable() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Constants.PING_URL).openConnection();
            connection.setConnectTimeout(PING_TIMEOUT_MLS);
            connection.setReadTimeout(PING_TIMEOUT_MLS);
            int code = connection.getResponseCode();
            connection.disconnect();
            return code < HttpURLConnection.HTTP_INTERNAL_ERROR;
        } catch (IOException e) {
            LogUtil.logError(TAG, "Server is unreachable", e);
            return false;
        }
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

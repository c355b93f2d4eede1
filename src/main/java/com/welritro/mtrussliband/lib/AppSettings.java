/*
 * Wraps the "mtruss" shared preferences of the context that AppContextHolder holds, so that
 * context must be set before getString, putString or getSmsId is called. Static helpers check the
 * three runtime permissions, SMS sending and connectivity. They also POST form-encoded parameters
 * with a second address as fallback. The private post helper returns null on any failure, which
 * lets postRequest tell a failure apart from an empty body.
 */
package com.welritro.mtrussliband.lib;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stored settings of the held context, the permission and network checks, and the server POST.
 */
public class AppSettings {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS};
    private static AppSettings instance = null;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * The preferences are fetched afresh on each call, and a null held context makes this throw.
     */
    private SharedPreferences prefs() {
        return AppContextHolder.getInstance().getContext().getSharedPreferences("mtruss", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // commit writes synchronously, so a read made straight after sees the new value.
        prefs().edit().putString(key, value).commit();
    }

    /**
     * The id that every SMS of this install carries; made once, on first use.
     */
    public synchronized int getSmsId() {
        // The method is synchronized so that two first calls cannot each store a different id. A
        // missing or non-numeric stored value parses to 0, which starts the creation of a new id.
        int smsId = toInt(getString("SMSID", ""));
        if (smsId <= 0) {
            // nextInt(9000) gives 0 to 8999, so the id is always a four-digit number from 1000 to
            // 9999.
            smsId = 1000 + new Random().nextInt(9000);
            putString("SMSID", String.valueOf(smsId));
        }
        return smsId;
    }

    /**
     * checkSelfPermission exists only from API 23, as the annotation marks, so callers on older
     * versions must not reach this method.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static List<String> getMissingPermissions(Activity activity) {
        List<String> missing = new ArrayList<String>();
        // The missing permissions come back in PERMISSIONS order, and an empty list means all
        // three are granted.
        for (String permission : PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static boolean hasAllPermissions(Activity activity) {
        return getMissingPermissions(activity).isEmpty();
    }

    public static boolean isSmsAvailable(Context context) {
        // checkCallingOrSelfPermission works on any context and at any API level, unlike the
        // activity check above.
        return context.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, and that counts as
        // unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int toInt(String text) {
        try {
            // Surrounding blanks are trimmed first. For example, " 42 " gives 42, while "4x",
            // null, empty or overflowing text all give 0.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * POSTs the form-encoded params and returns the body; url2 is tried when url fails, and ""
     * comes back when both fail.
     */
    public static String postRequest(String url, String url2, List<HttpParam> params, Context context, int retry) {
        // Only a null from post, which means an error or a non-200 status, sends the same params
        // to url2; an empty 200 body is returned as it is.
        String body = post(url, params);
        if (body == null) {
            body = post(url2, params);
        }
        return body == null ? "" : body;
    }

    private static String post(String address, List<HttpParam> params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            // The connect step waits at most 15 s and each read at most 30 s; a timeout throws, so
            // post returns null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(HttpParam.buildQuery(params).getBytes("UTF-8"));
            out.close();
            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            // All bytes are collected before decoding, so a multibyte character split across two
            // reads is not broken.
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // The connection is closed on every path, including the early null return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

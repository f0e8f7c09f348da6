package com.kongzue.tofuture.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kongzue.tofuture.listener.ResponseListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Form-encoded UTF-8 POST requests, sent off the main thread; the answer, parsed as a JSONObject,
 * reaches the listener on the main thread as (json, null), or as (null, exception) when the
 * request or the parse fails.
 */
public class HttpRequest {

    /**
     * When set (as http://127.0.0.1:PORT), every request goes to this address instead, with the
     * URL's path and query kept. Off (null) by default.
     */
    public static String serverAddress = null;

    private static HttpRequest httpRequest;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpRequest getInstance(Context context) {
        if (httpRequest == null) {
            httpRequest = new HttpRequest();
        }
        return httpRequest;
    }

    public void postRequest(final String url, final Parameter parameter, final ResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = null;
                Exception error = null;
                try {
                    result = new JSONObject(post(url, parameter.toString()));
                } catch (Exception e) {
                    error = e;
                }
                final JSONObject main = result;
                final Exception exception = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(main, exception);
                    }
                });
            }
        }).start();
    }

    private String post(String url, String body) throws Exception {
        URL target = new URL(url);
        if (serverAddress != null) {
            target = new URL(serverAddress + target.getFile());
        }
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        connection.disconnect();
        return bytes.toString("UTF-8");
    }
}

/*
 * Sends a GET, or a form POST when params are given, on a new thread for each call, reads the
 * whole response as UTF-8 and hands it to the callback on that same thread. Any failure is logged
 * through Logs and becomes a null result, so callers must check for null and switch to the main
 * thread before touching views.
 */
package cn.wellevex.classes;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each request runs on a thread of its own. The callback, called on that thread, gets the body,
 * or null when the request fails.
 */
public class Http {

    public void HttpGet(String url, HttpCallback callback) {
        request(url, null, callback);
    }

    public void HttpPost(String url, String params, HttpCallback callback) {
        request(url, params, callback);
    }

    private void request(final String url, final String params, final HttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String res = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // Setting doOutput makes HttpURLConnection send a POST; with no params it
                    // keeps its default GET.
                    if (params != null) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = conn.getOutputStream();
                        out.write(params.getBytes("UTF-8"));
                        out.close();
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        body.write(buf, 0, n);
                    }
                    in.close();
                    // Decoding only after every byte has arrived keeps a multi-byte character that
                    // was split across two reads intact.
                    res = body.toString("UTF-8");
                } catch (Exception e) {
                    Logs.addLog("Http", e);
                }
                // This call sits outside the try, so the callback runs once whether the request
                // succeeded or failed.
                callback.Result(res);
            }
        }).start();
    }
}

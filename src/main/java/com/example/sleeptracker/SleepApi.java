/*
 * Sends each request to the sleep server on a new thread and delivers the outcome to the main
 * thread through a Handler on the main looper. setCredentials builds a Basic Authorization header,
 * and call reads it once when invoked, so changing it later does not affect requests already
 * started. Each public method hands call a Parser, which runs on the background thread and turns
 * the body into a Runnable for the main thread, and a Failure, which forwards to the callback's
 * onError. Status 400 or above goes to onError with the server's "error" text, and authFailed is
 * true only for 401.
 */
package com.example.sleeptracker;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

// 睡眠伺服器的用戶端：每個呼叫在背景執行緒進行，回呼在主執行緒執行
public class SleepApi {

    public interface StatusCallback {
        void onResult(String action, String actionKey, String recordedAt);
        void onError(String error, boolean authFailed);
    }

    public interface HistoryCallback {
        void onResult(JSONArray records);
        void onError(String error, boolean authFailed);
    }

    public interface CheckinCallback {
        void onResult(int id, String recordedAt, String action);
        void onError(String error, boolean authFailed);
    }

    // 在背景解析回應，交出要在主執行緒執行的回呼
    private interface Parser { Runnable parse(String body) throws Exception; }
    /**
     * Takes the error text and whether the server answered 401.
     */
    private interface Failure { void deliver(String error, boolean authFailed); }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that a value written on one thread is seen when call reads it on another.
     */
    private volatile String auth;

    /**
     * A null user or password clears the header, so later requests go without Authorization.
     */
    public void setCredentials(String user, String pass) {
        auth = user == null || pass == null ? null : "Basic " + Base64.encodeToString(
            (user + ":" + pass).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public void getStatus(StatusCallback cb) {
        call("GET", "/api/status", null, body -> {
            JSONObject o = new JSONObject(body);
            // Parsing runs off the main thread; a body that is not a JSON object throws here and
            // reaches onError with authFailed false through call's catch.
            return () -> cb.onResult(text(o, "action"), text(o, "action_key"), text(o, "recorded_at"));
        }, cb::onError);
    }

    public void getHistory(int limit, HistoryCallback cb) {
        // The limit is put into the query unchecked.
        call("GET", "/api/history?limit=" + limit, null, body -> {
            JSONArray records = new JSONArray(body);
            return () -> cb.onResult(records);
        }, cb::onError);
    }

    public void checkin(String type, CheckinCallback cb) {
        String json;
        // If the request body cannot be built, onError runs at once on the caller's thread and no
        // request is sent.
        try { json = new JSONObject().put("action", type).toString(); }
        catch (Exception e) { cb.onError(e.getMessage(), false); return; }
        call("POST", "/api/checkin", json, body -> {
            JSONObject o = new JSONObject(body);
            // A missing or non-numeric id throws, which is reported as an error instead of a
            // result.
            int id = o.getInt("id");
            return () -> cb.onResult(id, text(o, "recorded_at"), text(o, "action"));
        }, cb::onError);
    }

    // JSON 的 null 交出 null 而非 "null"
    private static String text(JSONObject o, String name) {
        return o.isNull(name) ? null : o.optString(name);
    }

    private void call(String method, String path, String json, Parser ok, Failure fail) {
        // Read before the thread starts, so one request uses one consistent header.
        String authNow = auth;
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(
                    System.getProperty("sleeptracker.server", "http://localhost:8080") + path).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (authNow != null) conn.setRequestProperty("Authorization", authNow);
                if (json != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
                }
                int code = conn.getResponseCode();
                // For status 400 and above, HttpURLConnection throws from getInputStream, so the
                // error stream is read instead; it may be null, which read turns into "".
                String body = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                conn.disconnect();
                // ok.parse runs here on the background thread; only the Runnable it returns is
                // posted.
                main.post(code >= 400 ? () -> fail.deliver(error(body, code), code == 401) : ok.parse(body));
            } catch (Exception e) {
                // Covers refused connections, timeouts and parse failures; the message can be
                // null.
                main.post(() -> fail.deliver(e.getMessage(), false));
            }
        }).start();
    }

    /**
     * For example, 401 with {"error":"unauthorized"} gives "unauthorized", and 500 with an empty
     * body gives "HTTP 500".
     */
    private static String error(String body, int code) {
        try { return new JSONObject(body).getString("error"); }
        catch (Exception e) { return "HTTP " + code; }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            // Bytes are decoded only after all are collected, so a UTF-8 character split across
            // two 4096-byte reads still decodes correctly.
            return out.toString("UTF-8");
        }
    }
}

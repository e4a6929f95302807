package com.cybetix;

import android.text.TextUtils;

import com.cybetix.beans.LoginUser;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import mylib.app.AndroidApp;
import mylib.app.MyLog;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Blocking HTTP calls to the backend, made from background threads. OkHttp sends the requests,
 * because HttpURLConnection cannot send PATCH.
 */
public class AppNetUtils {
    /**
     * A non-2xx answer: code is the HTTP status, the message is the body's "message" or the status
     * line. toString() is the text the error toasts show.
     */
    public static class NetErr extends Exception {
        public final int code;

        public NetErr(int code, String message) {
            super(message);
            this.code = code;
        }

        @Override
        public String toString() {
            return getMessage();
        }
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType BINARY = MediaType.parse("application/octet-stream");
    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * The system property server.url wins over the server_url string. The base always ends with
     * one '/'.
     */
    private static String getBase() {
        String base = System.getProperty("server.url");
        if (TextUtils.isEmpty(base)) {
            base = AndroidApp.sInst.getString(com.cybetix.android.bshd.R.string.server_url);
        }
        base = base.trim();
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * Joins a path written with or without a leading '/' to the base with one '/'.
     */
    private static String fullURL(String url) {
        String s = url.trim();
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        return (getBase() + s).trim();
    }

    public static boolean isHttp(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    public static JSONObject doGet(String url) throws Exception {
        return doHttp(url, null, "get");
    }

    /**
     * Sends body as JSON with the method upper-cased. GET and DELETE carry no body; other methods
     * without a body send {}. A 2xx answer returns its JSON object ({} for an empty body), any
     * other status throws NetErr.
     */
    public static JSONObject doHttp(String url, String body, String method) throws Exception {
        String m = method.toUpperCase(Locale.US);
        RequestBody rb = null;
        if (!"GET".equals(m) && !"DELETE".equals(m)) {
            rb = RequestBody.create(JSON, TextUtils.isEmpty(body) ? "{}" : body);
        }
        String s = execute(fullURL(url), m, rb);
        return TextUtils.isEmpty(s.trim()) ? new JSONObject() : new JSONObject(s);
    }

    /**
     * PUTs the file's bytes to <base>oss/<type>/<random name with the same extension> and returns
     * that URL, which serves the file back with GET.
     */
    public static String uploadAliyun(String path, String type) throws Exception {
        File f = new File(path);
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot) : "";
        String url = getBase() + "oss/" + type + "/" + UUID.randomUUID().toString().replace("-", "") + ext;
        execute(url, "PUT", RequestBody.create(BINARY, f));
        return url;
    }

    private static String execute(String url, String method, RequestBody rb) throws Exception {
        MyLog.LOGD(method + " " + url);
        Request.Builder b = new Request.Builder().url(url).method(method, rb);
        LoginUser lu = LoginUser.get();
        if (lu.valid()) {
            b.header("Authorization", "Bearer " + lu.refresh_token);
        }
        try (Response resp = sClient.newCall(b.build()).execute()) {
            String s = resp.body() == null ? "" : resp.body().string();
            if (resp.isSuccessful()) {
                return s;
            }
            String msg = null;
            try {
                msg = new JSONObject(s).optString("message", null);
            } catch (Exception e) {
                // not a JSON body: the status line is used
            }
            if (TextUtils.isEmpty(msg)) {
                msg = "HTTP " + resp.code() + " " + resp.message();
            }
            throw new NetErr(resp.code(), msg);
        }
    }
}

package stubs.im;

// Shared by the IM stand-ins (Rong IM and Tencent IM/TUIKit): the IM clouds can't be had, so messages
// go through the backend stand-in's im/... endpoints. Not part of any outside library.

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.qcloud.tim.uikit.modules.conversation.ConversationManagerKit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ImServer {
    public interface Callback {
        /**
         * Runs on the main thread. code is the HTTP status, or -1 when the request failed; json is the
         * answer's body, or {"message": ...} when it was not JSON or the request failed.
         */
        void done(int code, JSONObject json);
    }

    private static final OkHttpClient http = new OkHttpClient();
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final ExecutorService pool = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "im-stand-in");
            t.setDaemon(true);
            return t;
        }
    });
    private static Context app_ctx;
    /**
     * user id that the app named with each sig (TIMManager.login), so that RongIM.connect can report it.
     */
    public static final Map<String, String> users = new ConcurrentHashMap<>();

    public static void init(Context ctx) {
        app_ctx = ctx.getApplicationContext();
    }

    /**
     * System property server.url when set, else the app's string resource server_url; ends with one '/'.
     */
    public static String baseUrl() {
        String url = System.getProperty("server.url");
        if (url == null) {
            int id = app_ctx.getResources().getIdentifier("server_url", "string", app_ctx.getPackageName());
            url = app_ctx.getString(id);
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    public static boolean ok(int code) {
        return code / 100 == 2;
    }

    /**
     * GET when body is null, else POST of body; path without a leading '/'. Carries the sig as bearer.
     */
    public static void call(final String path, final String sig, final JSONObject body, final Callback cb) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                JSONObject json;
                try {
                    Request.Builder rb = new Request.Builder().url(baseUrl() + path)
                            .header("Authorization", "Bearer " + sig);
                    if (body != null) {
                        rb.post(okhttp3.RequestBody.create(JSON_TYPE, body.toString()));
                    }
                    try (Response resp = http.newCall(rb.build()).execute()) {
                        code = resp.code();
                        String s = resp.body().string();
                        try {
                            json = new JSONObject(s.isEmpty() ? "{}" : s);
                        } catch (JSONException e) {
                            json = message(resp.message());
                        }
                    }
                } catch (Exception e) {
                    code = -1;
                    json = message(e.toString());
                }
                final int c = code;
                final JSONObject j = json;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        cb.done(c, j);
                    }
                });
            }
        });
    }

    /**
     * GET im/conversations; when it answers, the unread watchers are told the total unread count.
     */
    public static void conversations(String sig, final Callback cb) {
        call("im/conversations", sig, null, new Callback() {
            @Override
            public void done(int code, JSONObject json) {
                if (ok(code)) {
                    JSONArray data = json.optJSONArray("data");
                    int total = 0;
                    for (int i = 0; data != null && i < data.length(); i++) {
                        total += data.optJSONObject(i).optInt("unread");
                    }
                    ConversationManagerKit.getInstance().notifyUnread(total);
                }
                cb.done(code, json);
            }
        });
    }

    private static JSONObject message(String msg) {
        JSONObject j = new JSONObject();
        try {
            j.put("message", msg);
        } catch (JSONException e) {
            // a String value is always accepted
        }
        return j;
    }
}

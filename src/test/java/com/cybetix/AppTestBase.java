package com.cybetix;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.util.Base64;
import android.widget.EditText;

import com.bumptech.glide.request.target.ViewTarget;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.CityManager;
import com.cybetix.beans.LoginUser;
import com.cybetix.beans.MySchoolInfo;
import com.cybetix.beans.SchoolManager;
import com.cybetix.im.IMManager;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.login.LoginActivity;
import com.cybetix.ui.login.PVLogin;

import io.rong.imkit.RongIM;
import mylib.app.BaseActivity;
import mylib.app.EventHandler;
import mylib.ui.BaseInOutAnimPageView;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in once per JVM on a free port (unless -Dserver.url is given), runs
 * the main looper while the app's background tasks finish, and clears the app's static state
 * between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        if (System.getProperty("server.url") == null) {
            server = new StubServer(0);
            server.start();
            System.setProperty("server.url", "http://127.0.0.1:" + server.getPort() + "/");
        }
    }

    /**
     * Runs the main looper until cond holds, for at most 15 seconds.
     */
    public static void waitUntil(String what, Callable<Boolean> cond) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (cond.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The texts of the shown TextViews under v, depth first.
     */
    public static List<String> texts(View v) {
        List<String> ret = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return ret;
        }
        if (v instanceof TextView) {
            ret.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                ret.addAll(texts(vg.getChildAt(i)));
            }
        }
        return ret;
    }

    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /**
     * A user made on the backend stand-in: SMS code, register, and the nick name when given.
     */
    public static class User {
        public String id, phone, pass, token, code;
    }

    private static int phone_seq = 0;

    /**
     * A direct call to the backend stand-in, to prepare data; token may be null.
     */
    public static JSONObject call(String method, String path, String body, String token) throws Exception {
        Request.Builder rb = new Request.Builder().url(System.getProperty("server.url") + path);
        if (token != null) {
            rb.header("Authorization", "Bearer " + token);
        }
        rb.method(method, body == null ? null : RequestBody.create(MediaType.parse("application/json"), body));
        try (Response r = new OkHttpClient().newCall(rb.build()).execute()) {
            String s = r.body().string();
            if (!r.isSuccessful()) {
                throw new AssertionError(method + " " + path + ": " + r.code() + " " + s);
            }
            return new JSONObject(s.isEmpty() ? "{}" : s);
        }
    }

    public static User newUser(String nick) throws Exception {
        User u = new User();
        u.phone = String.format("139%08d", (System.nanoTime() / 1000 + phone_seq++) % 100000000);
        u.pass = "secret" + phone_seq;
        String key = "+86-" + u.phone;
        String secret = Base64.encodeToString(u.pass.getBytes(), Base64.DEFAULT);
        call("GET", "rpc/sms/send/" + key + "?lang=LANG_ZH_CN&type=SMS_CODE_REGISTER", null, null);
        call("POST", "rpc/auth/register", new JSONObject().put("type", "REGISTER_TYPE_PHONE_PASS_CODE")
                .put("key", key).put("secret", secret).put("code", server.lastSmsCode(key)).toString(), null);
        JSONObject j = call("POST", "rpc/auth/login", new JSONObject().put("type", "LOGIN_TYPE_PHONE_PASS")
                .put("key", key).put("secret", secret).toString(), null);
        u.token = j.getString("refresh_token");
        u.id = j.getJSONObject("user").getString("id");
        if (nick != null) {
            call("PATCH", "rpc/forum/me/info", new JSONObject().put("nick_name", nick).toString(), u.token);
        }
        u.code = call("GET", "rpc/forum/me/info", null, u.token).optString("code");
        return u;
    }

    /**
     * Logs u in through LoginActivity and PVLogin, as a person types and taps.
     */
    public static LoginActivity loginApp(User u) {
        LoginActivity la = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) la.findViewById(R.id.et_phone)).setText(u.phone);
        ((EditText) la.findViewById(R.id.et_pass)).setText(u.pass);
        la.findViewById(R.id.btn_ok).performClick();
        // The login ends when PVLogin has fetched the profile and the IM sig and moved on.
        waitUntil("login of " + u.phone, () -> u.id.equals(LoginUser.get().id)
                && (la.isFinishing() || !(la.getPVC().getTopPV() instanceof PVLogin)));
        return la;
    }

    /**
     * MainActivity as Android starts it, once the login user's schools are loaded.
     */
    public static MainActivity startMain() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (LoginUser.get().valid()) {
            waitUntil("my schools", () -> MySchoolInfo.get().schools != null);
        }
        return act;
    }

    /**
     * Clicks the first shown view under root whose text is txt.
     */
    public static void clickText(View root, String txt) {
        View v = findText(root, txt);
        if (v == null) {
            throw new AssertionError("no view shows " + txt + " in " + texts(root));
        }
        v.performClick();
    }

    public static View findText(View v, String txt) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && txt.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View r = findText(vg.getChildAt(i), txt);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * The view of the activity's top page.
     */
    public static View top(BaseActivity act) {
        return ((BaseInOutAnimPageView) act.getPVC().getTopPV()).getView(act);
    }

    public static void waitTop(BaseActivity act, Class<?> c) {
        waitUntil(c.getSimpleName() + " on top", () -> c.isInstance(act.getPVC().getTopPV()));
    }

    /**
     * Waits until the app's background tasks, and their front halves, have run (3 quiet polls).
     */
    public static void settleTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitUntil("the background tasks", () -> {
            quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0;
            return quiet[0] >= 3;
        });
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The app's singletons and the IM stand-ins' session outlive the Application that Robolectric
     * makes for each test, so they are cleared here.
     */
    @After
    public void resetStatics() throws Exception {
        // A request still running would read the old login back from its file.
        settleTasks();
        RongIM.getInstance().logout();
        // A PVLogin whose activity finished stays registered there.
        setStatic(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        for (Class<?> c : new Class<?>[]{LoginUser.class, MySchoolInfo.class, CityManager.class,
                SchoolManager.class, IMManager.class}) {
            setStatic(c, "sInst", null);
        }
        Constant.like_ids.clear();
        Constant.star_ids.clear();
        Constant.followed_ids.clear();
        Constant.posts_changed = false;
        Constant.user_changed = false;
        Field f = EventHandler.class.getDeclaredField("sHandlers");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        // Glide keeps its tag id in a static that refuses a second setTagId (GUIDE.md).
        setStatic(ViewTarget.class, "tagId", null);
        setStatic(ViewTarget.class, "isTagUsedAtLeastOnce", false);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}

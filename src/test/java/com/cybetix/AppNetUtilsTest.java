/*
 * Checks the app's network layer against the test server: HTTP errors surfacing as NetErr and
 * through a task's onError, 404 and 409 replies that the leave, join and follow actions take as
 * success, and PageAdapter with PageBackTask loading 20 items a page. Server state is set up with
 * call under a user's token. The app is logged in and its pages are pushed onto MainActivity's
 * container, and each step waits on a toast or a flag.
 */
package com.cybetix;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cybetix.android.bshd.R;
import com.cybetix.beans.MySchoolBean;
import com.cybetix.beans.MySchoolInfo;
import com.cybetix.beans.PostBean;
import com.cybetix.beans.SchoolBean;
import com.cybetix.beans.UserBean;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.PVAddToSchool;
import com.cybetix.ui.PVManager;
import com.cybetix.ui.me.PVUserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import mylib.app.BackTask;

import static org.junit.Assert.*;

public class AppNetUtilsTest extends AppTestBase {
    @Test
    public void errors() throws Exception {
        // With page size 2 the reply holds 2 items but the full total of 4.
        JSONObject j = AppNetUtils.doGet("/rpc/forum/universities?pagination.idx=0&pagination.size=2");
        assertEquals(4, j.getInt("total"));
        assertEquals(2, j.getJSONArray("data").length());
        try {
            // Without login the request must fail. NetErr carries the 401 code, and its toString
            // gives the text that is checked.
            AppNetUtils.doHttp("rpc/forum/me/info", null, "patch");
            fail("no error without login");
        } catch (AppNetUtils.NetErr e) {
            assertEquals(401, e.code);
            assertEquals("请先登录", e.toString());
        }
        // A task's error reaches onError, whose default toasts it; onOk is not called.
        final boolean[] ok = {false};
        // University 999 does not exist, so the task fails with 404.
        AppBackTask t = new AppBackTask(null) {
            public String getURL() {
                return "rpc/forum/universities/999/topics";
            }

            public void parseJson(JSONObject j) {
            }

            protected void onOk() {
                ok[0] = true;
            }
        };
        // Once the toast shows, t.err holds the NetErr, and onOk never ran.
        BackTask.post(t);
        waitUntil("the error", () -> "大学不存在".equals(lastToast()));
        assertEquals(404, ((AppNetUtils.NetErr) t.err).code);
        assertFalse(ok[0]);
    }

    @Test
    public void conflictsTakenAsSuccess() throws Exception {
        User u = newUser("甲"), v = newUser("乙");
        call("GET", "rpc/forum/universities/201/join?identity=x", null, u.token);
        loginApp(u);
        MainActivity act = startMain();
        // Leave twice: the 404 takes doExit's success path.
        MySchoolBean msb = MySchoolInfo.get().getMySchool("201");
        call("GET", "rpc/forum/universities/201/leave", null, u.token);
        // After the exit and its confirm, PVManager must be off the stack and school 201 gone from
        // MySchoolInfo.
        act.getPVC().push(new PVManager(act, msb, null));
        top(act).findViewById(R.id.tv_exit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the leave", () -> "退出成功！".equals(lastToast()));
        assertNull(MySchoolInfo.get().getMySchool("201"));
        assertNull(act.getPVC().findPV(PVManager.class));

        // Join twice: the 409 takes PVAddToSchool's onOk path (and its reload shows the school).
        settleTasks();
        // The user joins on the server first, so the app's join gets 409. It must still call the
        // callback, toast, pop PVAddToSchool and reload the schools.
        call("GET", "rpc/forum/universities/201/join?identity=x", null, u.token);
        final boolean[] ok = {false};
        act.getPVC().push(new PVAddToSchool(act, Constant.gson.fromJson("{id: '201'}", SchoolBean.class),
                new ResultCallback() {
                    public void onOk() {
                        ok[0] = true;
                    }
                }));
        ((EditText) top(act).findViewById(R.id.et_input)).setText("金融");
        top(act).findViewById(R.id.btn_ok).performClick();
        waitUntil("the join", () -> ok[0]);
        assertEquals("加入成功！", lastToast());
        assertNull(act.getPVC().findPV(PVAddToSchool.class));
        waitUntil("my schools", () -> MySchoolInfo.get().getMySchool("201") != null);

        // Follow twice: the 409 flips the button as a follow does.
        UserBean vb = Constant.gson.fromJson(new JSONObject().put("id", v.id).put("nick_name", "乙").toString(),
                UserBean.class);
        act.getPVC().push(new PVUserInfo(act, vb));
        // The page loads the profile more than once; all its loads end before the follow.
        settleTasks();
        // The user follows on the server first. The app's follow then gets 409, yet the button
        // text must flip, the id must enter followed_ids, and the following count must stay at 1.
        call("GET", "rpc/forum/users/" + v.id + "/follow", null, u.token);
        TextView tv = top(act).findViewById(R.id.tv_guanzhu);
        tv.performClick();
        waitUntil("the follow", () -> Constant.followed_ids.contains(v.id));
        assertEquals("取消\n关注", tv.getText().toString());
        assertEquals(1, call("GET", "rpc/forum/followings", null, u.token).getInt("total"));
    }

    @Test
    public void paging() throws Exception {
        User u = newUser("甲");
        // 21 posts are one more than a page of 20.
        for (int i = 0; i < 21; i++) {
            call("POST", "rpc/forum/posts", "{title: 'p" + i + "', sub_topic_id: '20111'}", u.token);
        }
        // Counts onLoadMore calls, which getView makes at the last loaded row while more remain.
        final int[] more = {0};
        PageAdapter<PostBean> ad = new PageAdapter<PostBean>() {
            protected View getRealView(int position, View convertView, android.content.Context ctx) {
                return new View(ctx);
            }

            protected void onLoadMore() {
                more[0]++;
            }

            protected void onItem(int pos, long id) {
            }
        };
        String base = "rpc/forum/me/posts?pid=0&id=" + u.id;
        // cnt_total is -1 before any load.
        assertEquals(-1, ad.cnt_total);
        Task t = new Task(ad, base, true).run();
        assertEquals(base + "&pagination.idx=0&pagination.size=20", t.getURL());
        assertEquals(21, ad.cnt_total);
        assertEquals(20, ad.getCount());
        PostBean first = ad.getItem(0);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Row 19 is the last of 20 loaded rows, with 21 in total, so drawing it asks for more
        // once.
        ad.getView(19, null, parent);
        assertEquals(1, more[0]);

        // A non-refresh load asks for page 1 and appends, keeping the old objects. p0, the first
        // post made, comes last, so the list runs newest first.
        t = new Task(ad, base, false).run();
        assertEquals(base + "&pagination.idx=1&pagination.size=20", t.getURL());
        assertEquals(21, ad.getCount());
        assertSame(first, ad.getItem(0));
        assertEquals("p0", ad.getItem(20).title);
        // Row 20 is the last of all 21 rows, so no more is asked for.
        ad.getView(20, null, parent);
        assertEquals(1, more[0]);

        // A refresh starts again at page 0 and replaces the 21 items with 20.
        new Task(ad, base, true).run();
        assertEquals(20, ad.getCount());
        // A base URL without a query gets ? rather than & before the paging parameters.
        assertEquals("rpc/forum/universities?pagination.idx=0&pagination.size=20",
                new Task(ad, "rpc/forum/universities", true).getURL());
    }

    /**
     * Runs one page load through BackTask and blocks until onOk, so paging can check the adapter
     * right after run returns.
     */
    static class Task extends PageBackTask<PostBean> {
        final String base;
        boolean done;

        Task(PageAdapter<PostBean> ad, String base, boolean refresh) {
            // refresh true asks for page 0 and replaces the data; false asks for the next page and
            // appends, as paging shows.
            super(null, ad, PostBean.class, refresh);
            this.base = base;
        }

        protected String getBaseURL() {
            return base;
        }

        protected void onOk() {
            // done is set only after super.onOk has handled the page, so run returns with the
            // adapter already updated.
            super.onOk();
            done = true;
        }

        Task run() {
            BackTask.post(this);
            waitUntil("the page", () -> done);
            return this;
        }
    }

}

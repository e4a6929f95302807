/*
 * Robolectric tests of the campus tab's universities, checked both on screen and on the server
 * through call. Users are made and joined on the server first (newUser, joined), then logged in,
 * and MainActivity is started. Helpers find pages (top, with a class check), lists (schoolList,
 * campusList), rows by their shown text, and the adapter behind any header views. MySchoolInfo, a
 * singleton reached through get, holds the joined schools the UI relies on. Tests poll it, and
 * read its private is_loading by reflection, to know when a join, leave or reload has landed.
 */
package com.cybetix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cybetix.android.bshd.R;
import com.cybetix.beans.LoginUser;
import com.cybetix.beans.MySchoolInfo;
import com.cybetix.beans.PostBean;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.PVAddToSchool;
import com.cybetix.ui.PVMain;
import com.cybetix.ui.PVManager;
import com.cybetix.ui.PVManagerDetail;
import com.cybetix.ui.PVMySchedule;
import com.cybetix.ui.PVSchoolInfo;
import com.cybetix.ui.PVSelectSchool;

import mylib.ui.BaseInOutAnimPageView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The universities of the campus tab: joining and leaving (XiaoYuanTab2) and the campus tab of a
 * joined school (XiaoYuanTab1 and the pages it opens), then the rules of MySchoolInfo and of join
 * and leave that these rest on.
 */
public class SchoolTest extends AppTestBase {

    @Test
    public void browseJoinAndLeave() throws Exception {
        User u = newUser("北北");
        loginApp(u);
        MainActivity act = startMain();
        ListView schools = schoolsOf(act, "浙江省", "浙江大学");
        // join returns only once MySchoolInfo lists 203, so the toast and the server membership
        // can be checked right away.
        join(act, schools, "浙江大学", "本校计算机教师", "203");
        assertEquals("加入成功！", lastToast());
        assertEquals("本校计算机教师", myMembership(u, "203").getString("identity"));
        // PVMain's header shows the newly joined school; its name is the first text of tv_name.
        View main = act.getPVC().findPV(PVMain.class).getView(act);
        assertEquals("浙江大学", texts(main.findViewById(R.id.tv_name)).get(0));
        // The row's button text changes after the cache does, so it is polled.
        waitUntil("the row's 退出", () -> texts(row(schools, "浙江大学")).contains("退出"));

        // On a joined row btn_add means leave; only the dialog's positive button confirms it.
        row(schools, "浙江大学").findViewById(R.id.btn_add).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the leave", () -> !MySchoolInfo.get().isSchoolAdded("203"));
        assertEquals("退出成功！", lastToast());
        assertNull(myMembership(u, "203"));
        waitUntil("the row's 加入", () -> texts(row(schools, "浙江大学")).contains("加入"));
    }

    @Test
    public void campusTopicsPostsAndSwitch() throws Exception {
        User u = joined("南南", "201", "202");
        // 23 posts in one sub-topic are more than the 20 a first page holds, so scrolling has to
        // fetch a second page of 3.
        for (int i = 1; i <= 23; i++) {
            call("POST", "rpc/forum/posts", new JSONObject().put("title", "笔记" + i).put("sub_topic_id", "20121")
                    .put("topic_id", "2012").put("univ_id", "201").toString(), u.token);
        }
        loginApp(u);
        MainActivity act = startMain();
        View main = act.getPVC().findPV(PVMain.class).getView(act);
        assertEquals("南京大学", texts(main.findViewById(R.id.tv_name)).get(0));
        View topics = main.findViewById(R.id.topic_container);
        assertEquals(Arrays.asList("交友寻友", "学习交流", "二手市场"), texts(topics));

        clickText(topics, "学习交流");
        ListView posts = campusList(main);
        waitUntil("the first page", () -> wrapped(posts).getCount() == 20);
        // The newest post comes first, so 笔记23, posted last, heads the list and 笔记1 ends it at
        // index 22.
        assertEquals("笔记23", ((PostBean) wrapped(posts).getItem(0)).title);
        // Selecting the last row is what makes the list load its next page.
        posts.setSelection(posts.getCount() - 1);
        waitUntil("the second page", () -> wrapped(posts).getCount() == 23);
        assertEquals("笔记1", ((PostBean) wrapped(posts).getItem(22)).title);

        main.findViewById(R.id.tv_switch).performClick();
        ListView list = top(act, PVSelectSchool.class).findViewById(R.id.list_view);
        waitUntil("my two schools", () -> findText(list, "苏州大学") != null && findText(list, "南京大学") != null);
        View r = row(list, "苏州大学");
        // A row click on PVSelectSchool picks the school and closes the page, leaving one page;
        // PVMain then shows 苏州大学 with its two topics.
        list.performItemClick(r, list.getPositionForView(r), 0);
        assertEquals(1, act.getPVC().getViewCount());
        assertEquals("苏州大学", texts(main.findViewById(R.id.tv_name)).get(0));
        assertEquals(Arrays.asList("交友寻友", "校园生活"), texts(topics));
    }

    @Test
    public void campusMembersAndIdentity() throws Exception {
        User u = joined("西西", "204");
        loginApp(u);
        MainActivity act = startMain();
        View main = act.getPVC().findPV(PVMain.class).getView(act);
        // The member list is fetched from the server separately, to give the expected names in
        // order.
        JSONObject members = call("GET", "rpc/forum/universities/204/users?pagination.idx=0&pagination.size=20", null, u.token);

        main.findViewById(R.id.tv_count).performClick();
        ListView list = top(act, PVSchoolInfo.class).findViewById(R.id.list_view);
        waitUntil("the members", () -> wrapped(list).getCount() > 0);
        assertEquals(names(members), shownNames(list));
        // pop closes PVSchoolInfo, so the next click acts on PVMain.
        act.getPVC().pop();

        main.findViewById(R.id.tv_manager).performClick();
        View manager = top(act, PVManager.class);
        ListView admins = manager.findViewById(R.id.list_view);
        // The admin list counts as ready once an adapter is set, even if it has no rows.
        waitUntil("the admins", () -> admins.getAdapter() != null);
        JSONObject adm = call("GET", "rpc/forum/universities/204/admins?pagination.idx=0&pagination.size=100", null, u.token);
        assertEquals(names(adm), shownNames(admins));
        EditText et = manager.findViewById(R.id.et_identi);
        // The field starts at 游客, the identity joined gave this user.
        assertEquals("游客", et.getText().toString());
        et.setText("中大校友12级会计");
        manager.findViewById(R.id.tv_save).performClick();
        waitUntil("the save", () -> "修改成功！".equals(lastToast()));
        assertEquals("中大校友12级会计", myMembership(u, "204").getString("identity"));
        // The saved identity also has to reach the MySchoolInfo cache, not only the server.
        assertEquals("中大校友12级会计", MySchoolInfo.get().getMySchool("204").identity);

        manager.findViewById(R.id.tv_manager).performClick();
        ListView detail = top(act, PVManagerDetail.class).findViewById(R.id.list_view);
        waitUntil("the member tab", () -> detail.getAdapter() != null && wrapped(detail).getCount() > 0);
        assertEquals(names(members), shownNames(detail));
    }

    @Test
    public void campusSignInAndTimetable() throws Exception {
        User u = joined("东东", "203");
        loginApp(u);
        MainActivity act = startMain();
        View main = act.getPVC().findPV(PVMain.class).getView(act);
        // tv_sigle_sign must be visible for this school; tapping it posts 签到 under sub-topic 20311
        // of topic 2031, as the server read below checks.
        View sign = main.findViewById(R.id.tv_sigle_sign);
        assertEquals(View.VISIBLE, sign.getVisibility());
        sign.performClick();
        waitUntil("the sign-in post", () -> "发布成功！".equals(lastToast()));
        JSONArray ps = call("GET", "rpc/forum/posts?univ_id=203&topic_id=2031", null, u.token).getJSONArray("data");
        assertEquals("签到", ps.getJSONObject(0).getString("title"));
        assertEquals("20311", ps.getJSONObject(0).getString("sub_topic_id"));
        assertEquals(u.id, ps.getJSONObject(0).getString("user_id"));
        ListView posts = campusList(main);
        waitUntil("签到 in the list", () -> wrapped(posts).getCount() > 0
                && "签到".equals(((PostBean) wrapped(posts).getItem(0)).title));

        // Writes an 8 by 8 PNG into the public pictures folder so that the timetable picker lists
        // it by file name.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File png = new File(dir, "timetable.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.findViewById(R.id.tv_my_schedule).performClick();
        View sched = top(act, PVMySchedule.class);
        sched.findViewById(R.id.btn_change).performClick();
        ShadowAlertDialog pick = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // The item index is looked up by file name, so other files in the folder do not shift the
        // choice.
        pick.clickOnItem(Arrays.asList(pick.getItems()).indexOf("timetable.png"));
        sched.findViewById(R.id.iv_back).performClick();
        // The test polls LoginUser after leaving PVMySchedule until timetable_url becomes an http
        // URL, then checks that the server holds the same URL.
        waitUntil("the upload", () -> String.valueOf(LoginUser.get().timetable_url).startsWith("http"));
        String url = LoginUser.get().timetable_url;
        assertEquals(url, call("GET", "rpc/forum/me/info", null, u.token).getString("timetable_url"));
        // The file is downloaded from that URL, and its bytes must equal the PNG written above.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertArrayEquals(Files.readAllBytes(png.toPath()), r.body().bytes());
        }
    }

    /**
     * MySchoolInfo reloads when forced (even with garbage collections meanwhile), when older than
     * an hour or stamped in the future, not when fresh; a new instance reads the saved copy back.
     */
    @Test
    public void mySchoolInfoFreshness() throws Exception {
        User u = joined("北北", "201");
        loginApp(u);
        MySchoolInfo mi = MySchoolInfo.get();
        // Logging in starts the first load; the test waits until schools is set and is_loading has
        // cleared.
        waitUntil("the first load", () -> mi.schools != null && !loading(mi));
        assertEquals(1, mi.schools.size());
        assertEquals(3, mi.schools.get(0).topics.size());

        call("GET", "rpc/forum/universities/202/join?identity=x", null, u.token);
        // Right after a load, a load that is not forced does nothing: is_loading stays false, and
        // 202, joined meanwhile, is not fetched.
        mi.loadData(false);
        assertFalse(loading(mi));
        mi.loadData(true);
        // Collections while it runs must not lose the load (its task is posted and not kept).
        for (int i = 0; i < 20; i++) {
            System.gc();
        }
        waitUntil("the forced load", () -> mi.schools.size() == 2);

        call("GET", "rpc/forum/universities/203/join?identity=x", null, u.token);
        // A last load stamped 3601 seconds back, just past an hour, makes the next load that is
        // not forced run and pick up 203.
        mi.last_data_time = System.currentTimeMillis() - 3601 * 1000;
        mi.loadData(false);
        waitUntil("the expired load", () -> mi.schools.size() == 3);

        call("GET", "rpc/forum/universities/204/join?identity=x", null, u.token);
        // A stamp one minute in the future also counts as stale, so the load runs and picks up
        // 204.
        mi.last_data_time = System.currentTimeMillis() + 60 * 1000;
        mi.loadData(false);
        waitUntil("the load after a future stamp", () -> mi.schools.size() == 4 && !loading(mi));

        // Clearing the static sInst makes get build a new instance, which must already hold the
        // four schools from the saved copy and not be loading.
        setStatic(MySchoolInfo.class, "sInst", null);
        MySchoolInfo saved = MySchoolInfo.get();
        assertNotSame(mi, saved);
        assertFalse(loading(saved));
        assertEquals(4, saved.schools.size());
        // The saved order follows the join order: 201, then 202 (苏州大学) at index 1.
        assertEquals("苏州大学", saved.schools.get(1).school_bean.name);

        // A logout while a load's result waits for the UI thread: the old schools are not saved back.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        saved.loadData(true);
        // A rise in the completed count of AsyncTask's shared pool is taken to mean that the
        // forced load's background work has ended, so its result is waiting for the main thread
        // when logout runs.
        while (pool.getCompletedTaskCount() == done) {
            Thread.sleep(20);
        }
        LoginUser.get().logout();
        waitUntil("the load", () -> !loading(saved));
        // After logout a fresh instance has no schools, which shows that the waiting result was
        // not written back.
        assertNull(MySchoolInfo.get().schools);
    }

    /**
     * A join the server already holds (409) and a leave it no longer holds (404) count as done.
     */
    @Test
    public void joinConflictAndLeaveGoneCountAsDone() throws Exception {
        User u = newUser("南北");
        loginApp(u);
        MainActivity act = startMain();
        ListView schools = schoolsOf(act, "江苏省", "苏州大学");
        // The user joins on the server after the school list was loaded, so the row still offers
        // 加入 and the UI's join meets a school already joined.
        call("GET", "rpc/forum/universities/202/join?identity=" + URLEncoder.encode("早已加入", "UTF-8"), null, u.token);

        join(act, schools, "苏州大学", "另一身份", "202");
        assertEquals("加入成功！", lastToast());
        assertEquals(1, act.getPVC().getViewCount());
        // The join page closed, and the cached identity is the server's earlier one, not the one
        // typed.
        assertEquals("早已加入", MySchoolInfo.get().getMySchool("202").identity);

        // The user leaves on the server while the row still shows 退出, so the UI's leave meets a
        // school already left.
        call("GET", "rpc/forum/universities/202/leave", null, u.token);
        waitUntil("the row's 退出", () -> texts(row(schools, "苏州大学")).contains("退出"));
        row(schools, "苏州大学").findViewById(R.id.btn_add).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the leave", () -> !MySchoolInfo.get().isSchoolAdded("202"));
        assertEquals("退出成功！", lastToast());
    }

    /**
     * 加入 on the school's row, the identity typed in PVAddToSchool, until the school is joined.
     */
    private static void join(MainActivity act, ListView schools, String school, String identity, String univ_id) {
        // For a school not joined, btn_add opens PVAddToSchool.
        row(schools, school).findViewById(R.id.btn_add).performClick();
        View add = top(act, PVAddToSchool.class);
        ((EditText) add.findViewById(R.id.et_input)).setText(identity);
        add.findViewById(R.id.btn_ok).performClick();
        // The join counts as done only when MySchoolInfo lists univ_id, so the cache is polled
        // rather than the toast.
        waitUntil("the join", () -> MySchoolInfo.get().isSchoolAdded(univ_id));
    }

    /**
     * The university page of the campus tab, with the province tapped once school is listed.
     */
    private static ListView schoolsOf(MainActivity act, String province, String school) {
        View main = act.getPVC().findPV(PVMain.class).getView(act);
        act.findViewById(R.id.title_tab2).performClick();
        View provinces = main.findViewById(R.id.xiaoyuan_container);
        // The province list fills in only after the tab's data arrives, so it is polled before
        // settling tasks and tapping.
        waitUntil("the provinces", () -> texts(provinces).contains(province));
        // A second load of the list (tab switch while the first ran) would reselect the first province.
        settleTasks();
        clickText(provinces, province);
        // The province tap fills the university list, which is polled until the wanted school
        // shows.
        ListView schools = schoolList(main);
        waitUntil(school + " listed", () -> findText(schools, school) != null);
        return schools;
    }

    /**
     * A user made on the server who joined the schools in this order, identity 游客.
     */
    private static User joined(String nick, String... univ_ids) throws Exception {
        User u = newUser(nick);
        for (String id : univ_ids) {
            // The identity is URL-encoded because it is non-ASCII text in the query string.
            call("GET", "rpc/forum/universities/" + id + "/join?identity=" + URLEncoder.encode("游客", "UTF-8"), null, u.token);
        }
        return u;
    }

    private static JSONObject myMembership(User u, String univ_id) throws Exception {
        // Looks up the membership by univ_id in the me/universities answer; returns null when the
        // user is not a member, which browseJoinAndLeave checks after leaving.
        JSONArray ja = call("GET", "rpc/forum/me/universities", null, u.token).getJSONArray("data");
        for (int i = 0; i < ja.length(); i++) {
            if (univ_id.equals(ja.getJSONObject(i).getString("univ_id"))) {
                return ja.getJSONObject(i);
            }
        }
        return null;
    }

    /** The view of the top page, which must be a clz. */
    private static View top(MainActivity act, Class<?> clz) {
        BaseInOutAnimPageView pv = act.getPVC().getTopPV();
        // The top page object goes into the failure message, to show which page was on top
        // instead.
        assertTrue("top page " + pv, clz.isInstance(pv));
        return pv.getView(act);
    }

    /** The university list of XiaoYuanTab2, beside its province list. */
    private static ListView schoolList(View main) {
        // main holds two list_view ids, this one and the post list under swiperefresh, so the
        // search starts two levels above xiaoyuan_container to get the university list.
        View tab2 = (View) main.findViewById(R.id.xiaoyuan_container).getParent().getParent();
        return tab2.findViewById(R.id.list_view);
    }

    /** The post list of XiaoYuanTab1, the one under its pull to refresh. */
    private static ListView campusList(View main) {
        return main.findViewById(R.id.swiperefresh).findViewById(R.id.list_view);
    }

    private static ListAdapter wrapped(ListView lv) {
        ListAdapter a = lv.getAdapter();
        // A ListView with header views wraps its adapter; the wrapped one counts and indexes only
        // the items, so getCount and getItem match the data.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The shown row of lv that shows txt. */
    private static View row(ListView lv, String txt) {
        // Only children now laid out are searched, so the row must be on screen; otherwise the
        // AssertionError lists every text that is shown.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (findText(lv.getChildAt(i), txt) != null) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + txt + " in " + texts(lv));
    }

    /** The nick names of a member list's answer, in order. */
    private static List<String> names(JSONObject j) throws Exception {
        List<String> ret = new ArrayList<>();
        JSONArray ja = j.getJSONArray("data");
        for (int i = 0; i < ja.length(); i++) {
            // Each data entry holds only a user_id; the nick name is looked up in the answer's
            // user_map, and optString gives an empty string when it is absent.
            ret.add(j.getJSONObject("user_map").getJSONObject(ja.getJSONObject(i).getString("user_id")).optString("nick_name"));
        }
        return ret;
    }

    /** The titles of a member list's rows (item_user_iden), every row bound. */
    private static List<String> shownNames(ListView lv) {
        List<String> ret = new ArrayList<>();
        ListAdapter a = wrapped(lv);
        for (int i = 0; i < a.getCount(); i++) {
            // getView with a null convert view binds a fresh row for each position, including rows
            // off screen, so the whole list is compared.
            ret.add(texts(a.getView(i, null, lv).findViewById(R.id.tv_title)).get(0));
        }
        return ret;
    }

    private static boolean loading(MySchoolInfo mi) throws Exception {
        // is_loading is private to MySchoolInfo; reading it by reflection lets tests tell a
        // running load from a finished one.
        Field f = MySchoolInfo.class.getDeclaredField("is_loading");
        f.setAccessible(true);
        return f.getBoolean(mi);
    }
}

/*
 * Robolectric tests that drive the 我的 tab pages of MainActivity, then read the server back through
 * call to check what the pages saved. meTab makes and logs in a fresh user, opens the tab and
 * waits for PVUserInfo on top, and more goes one step further to PVMeMore. Each test starts from
 * one of these. The field u is set only by meTab. Each page step goes through top(act) after
 * waitTop, so a click acts on the page just pushed. wheelOk and row reach into the wheel panel and
 * the education list that the edit pages share.
 */
package com.cybetix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cybetix.android.bshd.R;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.PVPrivacy;
import com.cybetix.ui.login.LoginActivity;
import com.cybetix.ui.me.PVMeDesp;
import com.cybetix.ui.me.PVMeEdit;
import com.cybetix.ui.me.PVMeFeedback;
import com.cybetix.ui.me.PVMeModifySchool;
import com.cybetix.ui.me.PVMeMore;
import com.cybetix.ui.me.PVUserInfo;

import mylib.app.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static com.cybetix.AccountTest.turn;
import static com.cybetix.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 我的 tab's own pages: edit the profile, feedback, the update check, the privacy and agreement texts.
 */
public class ProfileTest extends AppTestBase {
    /**
     * Set by meTab to the user it logs in; editProfile uses its token to seed and read back server
     * data, so it is only valid after meTab has run in the same test.
     */
    private User u;

    /** A logged-in user on the 我的 tab of MainActivity. */
    private MainActivity meTab(String nick) throws Exception {
        u = newUser(nick);
        loginApp(u);
        MainActivity act = startMain();
        // Tapping the tab switches pages, and waitTop then blocks until PVUserInfo is the top
        // page, so callers can click its views at once.
        act.findViewById(R.id.tab_me).performClick();
        waitTop(act, PVUserInfo.class);
        return act;
    }

    private MainActivity more() throws Exception {
        MainActivity act = meTab("更多");
        // iv_more is on the PVUserInfo page, so it is found through top(act) and not through the
        // activity.
        top(act).findViewById(R.id.iv_more).performClick();
        waitTop(act, PVMeMore.class);
        return act;
    }

    /** The bottom panel's OK of a page with wheels. */
    private static void wheelOk(View page) {
        // btn_ok is looked up inside bottom_content so that the wheel panel's OK is hit, and not
        // another btn_ok on the same page, such as PVMeModifySchool's save button.
        page.findViewById(R.id.bottom_content).findViewById(R.id.btn_ok).performClick();
    }

    private static View row(View page, int i) {
        // Child i of edu_container is the i-th education row as now laid out; after btn_add_school
        // the new row is child 0, and the saved rows move down by one.
        return ((ViewGroup) page.findViewById(R.id.edu_container)).getChildAt(i);
    }

    private static String edu(String name, int start) throws Exception {
        // Builds the JSON text of one bachelor's education in 化学 that ends four years after it
        // starts, e.g. start 2001 gives end 2005.
        return new JSONObject().put("university_name", name).put("degree_type", "DEGREE_TYPE_BACHELOR")
                .put("major", "化学").put("start_year", start).put("end_year", start + 4).toString();
    }

    @Test
    public void editProfile() throws Exception {
        MainActivity act = meTab("老张");
        // Seeds two saved educations on the server before the edit page opens, so the page has to
        // load them before any of its rows can be clicked.
        call("POST", "rpc/forum/me/educations", "{\"data\":[" + edu("苏州大学", 2001) + "," + edu("浙江大学", 2005) + "]}", u.token);
        top(act).findViewById(R.id.tv_edit).performClick();
        waitTop(act, PVMeEdit.class);
        View p = top(act);
        ViewGroup edus = p.findViewById(R.id.edu_container);
        // The rows appear only once the page has its data, so the test polls until both exist;
        // clicking earlier would find no child.
        waitUntil("the educations", () -> edus.getChildCount() == 2);
        type(p, R.id.et_nickname, "张三丰");

        p.findViewById(R.id.btn_modify_desp).performClick();
        waitTop(act, PVMeDesp.class);
        type(top(act), R.id.et_input, "爱好爬山");
        top(act).findViewById(R.id.btn_ok).performClick();
        // PVMeDesp's OK writes straight back into the edit page's tv_desp, which is checked before
        // any save reaches the server.
        assertEquals("爱好爬山", ((TextView) p.findViewById(R.id.tv_desp)).getText().toString());

        p.findViewById(R.id.btn_modify_birth).performClick();
        // The wheels are turned by item counts; the asserts below expect 25 steps on the year
        // wheel to show 1995, and 2 then 1 steps on the province and city wheels to show 广东省 深圳市.
        turn(p.findViewById(R.id.wheel1), 25);
        wheelOk(p);
        p.findViewById(R.id.btn_modify_loc).performClick();
        turn(p.findViewById(R.id.wheel1), 2);
        turn(p.findViewById(R.id.wheel2), 1);
        wheelOk(p);
        assertEquals("1995", ((TextView) p.findViewById(R.id.tv_birth_year)).getText().toString());
        assertEquals("广东省 深圳市", ((TextView) p.findViewById(R.id.tv_location)).getText().toString());

        // A new education (first row), filled on PVMeModifySchool.
        p.findViewById(R.id.btn_add_school).performClick();
        row(p, 0).findViewById(R.id.btn_modify).performClick();
        waitTop(act, PVMeModifySchool.class);
        View m = top(act);
        type(m, R.id.et_school, "南京大学");
        type(m, R.id.et_major, "物理");
        ((RadioButton) m.findViewById(R.id.rb_master)).setChecked(true);
        m.findViewById(R.id.tv_time).performClick();
        // 35 steps on the start wheel and 42 on the end wheel; the row is then expected to read
        // 2005 - 2012, and the server to store start 2005 and end 2012.
        turn(m.findViewById(R.id.wheel1), 35);
        turn(m.findViewById(R.id.wheel2), 42);
        wheelOk(m);
        m.findViewById(R.id.btn_ok).performClick();
        // Being back on PVMeEdit shows that the modify page closed itself after its OK.
        waitTop(act, PVMeEdit.class);
        assertEquals("2005 - 2012", ((TextView) row(p, 0).findViewById(R.id.tv_time)).getText().toString());
        // The saved 苏州大学 changed, the saved 浙江大学 deleted (at once on the server).
        row(p, 1).findViewById(R.id.btn_modify).performClick();
        type(top(act), R.id.et_major, "生物");
        top(act).findViewById(R.id.btn_ok).performClick();
        // With the new row in front, the seeded rows sit at 1 and 2. Deleting row 2 asks for
        // confirmation, and only the positive button removes it, leaving two rows.
        row(p, 2).findViewById(R.id.btn_del).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the deletion", () -> edus.getChildCount() == 2);

        // Leaving the edit page by back is what saves the profile. The nickname is polled until
        // the server has it, and the other fields come from one later fetch.
        act.onBackPressed();
        waitUntil("the save", () -> "张三丰".equals(call("GET", "rpc/forum/me/info", null, u.token).getString("nick_name")));
        JSONObject me = call("GET", "rpc/forum/me/info", null, u.token);
        assertEquals("爱好爬山", me.getString("description"));
        assertEquals(1995, me.getInt("birth_year"));
        assertEquals("440000", me.getString("location_province_id"));
        assertEquals("440300", me.getString("location_city_id"));
        // The gender was never known and never chosen.
        assertFalse(me.has("gender_type"));
        JSONArray e = me.getJSONArray("educations");
        assertEquals(2, e.length());
        // The server keeps the new education first and the edited one second, the same order as
        // the rows on the page.
        assertEquals("南京大学 DEGREE_TYPE_MASTER 物理 2005 2012", e.getJSONObject(0).getString("university_name") + " "
                + e.getJSONObject(0).getString("degree_type") + " " + e.getJSONObject(0).getString("major") + " "
                + e.getJSONObject(0).getInt("start_year") + " " + e.getJSONObject(0).getInt("end_year"));
        assertEquals("苏州大学 生物", e.getJSONObject(1).getString("university_name") + " " + e.getJSONObject(1).getString("major"));
        // The 我的 page shows the first education.
        waitUntil("the education line", () -> texts(act).contains("南京大学 硕士\n物理 2005 - 2012"));
        // The campus tab reloads after the change; this user joined no school.
        act.findViewById(R.id.tab_xiaoyuan).performClick();
        waitUntil("the campus tab", () -> texts(act).stream().anyMatch(t -> t.startsWith("您未加入任何大学")));
    }

    @Test
    public void feedback() throws Exception {
        MainActivity act = more();
        top(act).findViewById(R.id.more_container2).performClick();
        waitTop(act, PVMeFeedback.class);
        type(top(act), R.id.et_input, "希望增加夜间模式");
        top(act).findViewById(R.id.btn_ok).performClick();
        // The toast is checked right after OK, before waitTop, since the thanks are shown while
        // the page goes back to PVMeMore.
        assertEquals("感谢您的反馈！", lastToast());
        waitTop(act, PVMeMore.class);
        // The server has no read endpoint for feedback: the request ran, and no task logged an error.
        waitUntil("the feedback request", () -> ShadowLog.getLogsForTag("mylib").stream()
                .anyMatch(li -> String.valueOf(li.msg).startsWith("[back: ") && li.msg.contains("PVMeFeedback")));
        // Any mylib log entry that carries a throwable fails the test; this covers errors raised
        // by the feedback request's task.
        assertTrue(ShadowLog.getLogsForTag("mylib").stream().noneMatch(li -> li.throwable != null));
    }

    @Test
    public void updateCheck() throws Exception {
        MainActivity act = more();
        // more_container6 starts the update check. The wait skips the progress dialog, since both
        // are AlertDialogs and only the later one that is not a ProgressDialog carries the release
        // text.
        top(act).findViewById(R.id.more_container6).performClick();
        // checkUpdate's progress is an AlertDialog too.
        waitUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("新版本：修复若干问题，体验更流畅。\nhttp://example.com/download/campus-2.apk",
                shadowOf(d).getMessage().toString());
    }

    /**
     * Opens a PVPrivacy page by tapping a view on any BaseActivity, checks its title and the start
     * of its text, then closes it with iv_back so the caller is back on the page it started from.
     */
    private static void assertText(BaseActivity act, int id, String title, String start) {
        top(act).findViewById(id).performClick();
        waitTop(act, PVPrivacy.class);
        View v = top(act);
        assertEquals(title, ((TextView) v.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((TextView) v.findViewById(R.id.tv_content)).getText().toString().startsWith(start));
        v.findViewById(R.id.iv_back).performClick();
    }

    @Test
    public void privacyAndAgreement() throws Exception {
        // LoginActivity is built directly with Robolectric, so the two texts are also reached
        // before any login.
        LoginActivity la = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertText(la, R.id.tv_private, "隐私政策", "隐私政策\n我们只收集");
        assertText(la, R.id.tv_agree, "用户协议", "用户协议\n使用本App");
        MainActivity act = more();
        assertText(act, R.id.more_container_new, "隐私政策", "隐私政策\n我们只收集");
        assertText(act, R.id.more_container5, "用户协议", "用户协议\n使用本App");
        // Confirms that both PVPrivacy pages closed and that PVMeMore is back on top.
        waitTop(act, PVMeMore.class);
    }

    /** Empty feedback is refused; a school's end year before its start is refused. */
    @Test
    public void refusals() throws Exception {
        MainActivity act = more();
        top(act).findViewById(R.id.more_container2).performClick();
        top(act).findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入内容", lastToast());
        waitTop(act, PVMeFeedback.class);
        // The empty feedback left PVMeFeedback open; two backs leave it and PVMeMore to reach
        // PVUserInfo, whose tv_edit opens the edit page.
        act.onBackPressed();
        act.onBackPressed();
        top(act).findViewById(R.id.tv_edit).performClick();
        View p = top(act);
        p.findViewById(R.id.btn_add_school).performClick();
        row(p, 0).findViewById(R.id.btn_modify).performClick();
        View m = top(act);
        m.findViewById(R.id.tv_time).performClick();
        // 30 steps on the start wheel and 29 on the end wheel give an end year earlier than the
        // start. The refused OK shows a toast, leaves tv_time at its placeholder and keeps the
        // wheel panel visible.
        turn(m.findViewById(R.id.wheel1), 30);
        turn(m.findViewById(R.id.wheel2), 29);
        wheelOk(m);
        assertEquals("结束时间不能小于开始时间！", lastToast());
        assertEquals("点击输入", ((TextView) m.findViewById(R.id.tv_time)).getText().toString());
        assertEquals(View.VISIBLE, m.findViewById(R.id.bottom_content).getVisibility());
    }
}

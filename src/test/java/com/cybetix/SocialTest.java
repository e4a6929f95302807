/*
 * Drives the app through Robolectric against the server reached by call. Each test creates users
 * with newUser, sets server state directly with call, logs one user in with loginApp, then clicks
 * through MainActivity's page stack. It checks both the screens and the server's answers.
 * openProfile is the shared route from the main page's add button through search to a user's
 * profile. waitShows polls the top page's texts, so each step waits for the page to show the
 * expected text before going on. The 409 tests first put the server in the target state so that
 * the app's later request meets a conflict.
 */
package com.cybetix;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cybetix.android.bshd.R;
import com.cybetix.beans.UserBean;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.PVSearch;
import com.cybetix.ui.PVSearchResult;
import com.cybetix.ui.me.PVMeBlackList;
import com.cybetix.ui.me.PVMeMore;
import com.cybetix.ui.me.PVUserInfo;
import com.cybetix.ui.me.PVVisiteFansFavo;
import com.cybetix.ui.msg.PVChatMore;
import com.cybetix.ui.msg.PVChatNew;
import com.tencent.qcloud.tim.uikit.modules.chat.ChatLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;



import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Searching a user, following them with their visitor, follower and following lists, and blocking
 * them from the chat's menu and unblocking them from the blacklist.
 */
public class SocialTest extends AppTestBase {

    /**
     * Polls until the top page's texts hold txt, or, with shown false, no longer hold it; the
     * label becomes for example "no 关注丙", so a timeout names the awaited state. texts returns a
     * list here, so contains matches whole entries, not substrings.
     */
    static void waitShows(MainActivity act, String txt, boolean shown) {
        waitUntil((shown ? "" : "no ") + txt, () -> texts(top(act)).contains(txt) == shown);
    }

    /**
     * PVMain's add button, the code typed in PVSearch, the hit tapped in PVSearchResult: the
     * profile of u, once it shows nick.
     */
    private static View openProfile(MainActivity act, User u, String nick) {
        // The add button is found through the activity, not the top page, because PVSearch is not
        // pushed yet.
        act.findViewById(R.id.iv_add).performClick();
        waitTop(act, PVSearch.class);
        ((EditText) top(act).findViewById(R.id.et_input)).setText(u.code);
        top(act).findViewById(R.id.btn_ok).performClick();
        waitTop(act, PVSearchResult.class);
        waitShows(act, nick, true);
        ListView lv = top(act).findViewById(R.id.list_view);
        // Only the first row is tapped, so this relies on the wanted user being the first hit.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        waitTop(act, PVUserInfo.class);
        // The follow button view is awaited before the nick because later steps click it straight
        // away.
        waitUntil("the profile's head", () -> top(act).findViewById(R.id.tv_guanzhu) != null);
        waitShows(act, nick, true);
        return top(act);
    }

    @Test
    public void searchOpensProfile() throws Exception {
        User me = newUser("搜索甲"), other = newUser("搜索乙");
        loginApp(me);
        MainActivity act = startMain();
        View pv = openProfile(act, other, "搜索乙");
        // On another user's profile the edit button reads "发消息"; blockFromChatAndUnblock taps the
        // same button to open the chat.
        assertEquals("发消息", texts(pv.findViewById(R.id.tv_edit)).get(0));
    }

    /**
     * A post of a school the viewer has not joined: the toast shows and the profile stays open.
     */
    @Test
    public void postOfAnotherSchoolKeepsTheProfile() throws Exception {
        User me = newUser("校外甲"), other = newUser("校外乙");
        // The other user joins university 203 and posts in sub-topic 20312, while the viewer never
        // joins that school.
        call("GET", "rpc/forum/universities/203/join?identity=x", null, other.token);
        call("POST", "rpc/forum/posts", new JSONObject().put("title", "浙大的帖子").put("sub_topic_id", "20312")
                .toString(), other.token);
        loginApp(me);
        MainActivity act = startMain();
        View pv = openProfile(act, other, "校外乙");
        ListView lv = pv.findViewById(R.id.list_view);
        // The list carries the profile head as header views, so the post exists only once the
        // count passes the header count.
        waitUntil("the post", () -> lv.getCount() > lv.getHeaderViewsCount());
        // The first row after the headers is the post; a null view is enough for performItemClick.
        lv.performItemClick(null, lv.getHeaderViewsCount(), 0);
        assertEquals("数据异常", lastToast());
        // PVUserInfo still on top shows that no post page was pushed.
        assertTrue(act.getPVC().getTopPV() instanceof PVUserInfo);
    }

    @Test
    public void followUnfollowAndLists() throws Exception {
        User me = newUser("关注甲"), other = newUser("关注乙"), third = newUser("关注丙");
        // The other user follows the third before the viewer logs in, so the followings list has
        // an entry to show.
        call("GET", "rpc/forum/users/" + third.id + "/follow", null, other.token);
        loginApp(me);
        MainActivity act = startMain();
        View pv = openProfile(act, other, "关注乙");
        // The profile asks for the info twice; one visit counts once.
        settleTasks();
        // settleTasks lets both info requests end first, so a count of 1 shows the second request
        // was not counted as a new visit.
        assertEquals(1, call("GET", "rpc/forum/users/" + other.id + "/info", null, null).getInt("visit_cnt"));
        pv.findViewById(R.id.tv_guanzhu).performClick();
        // The label turns to the unfollow text only after the follow succeeds; the follower count
        // and the other user's messages then reflect it.
        waitShows(act, "取消\n关注", true);
        assertEquals(1, call("GET", "rpc/forum/users/" + other.id + "/info", null, null).getInt("follower_cnt"));
        // The follow is the only event sent to the other user here, so index 0 holds its message.
        JSONArray msgs = call("GET", "rpc/messages", null, other.token).getJSONArray("data");
        assertEquals("关注甲 关注了你", msgs.getJSONObject(0).getString("content"));

        // followings, chosen while the followers still load, then followers, then visitors of the other user
        pv.findViewById(R.id.fans_container).performClick();
        // The list page is pushed by the click itself, so it is checked without waiting.
        assertTrue(act.getPVC().getTopPV() instanceof PVVisiteFansFavo);
        top(act).findViewById(R.id.tv_favo).performClick();
        waitShows(act, "关注丙", true);
        top(act).findViewById(R.id.tv_fans).performClick();
        waitShows(act, "关注甲", true);
        top(act).findViewById(R.id.tv_visit).performClick();
        // Waiting for the third user to vanish first proves the visitor list replaced the
        // followings; the viewer is in it because opening the profile was a visit.
        waitShows(act, "关注丙", false);
        waitShows(act, "关注甲", true);

        // Back pops the list page and returns to the same profile, whose button still reads
        // unfollow.
        act.onBackPressed();
        waitTop(act, PVUserInfo.class);
        top(act).findViewById(R.id.tv_guanzhu).performClick();
        waitShows(act, "取消\n关注", false);
        // The second tap unfollows, and the server's count drops back to 0.
        assertEquals(0, call("GET", "rpc/forum/users/" + other.id + "/info", null, null).getInt("follower_cnt"));
    }

    @Test
    public void blockFromChatAndUnblock() throws Exception {
        User me = newUser("拉黑甲"), other = newUser("拉黑乙");
        loginApp(me);
        MainActivity act = startMain();
        openProfile(act, other, "拉黑乙").findViewById(R.id.tv_edit).performClick();
        waitTop(act, PVChatNew.class);
        ((ChatLayout) top(act).findViewById(R.id.chat_layout)).getTitleBar().getRightGroup().performClick();
        waitTop(act, PVChatMore.class);
        top(act).findViewById(R.id.more_container2).performClick();
        // more_container2 asks for confirmation in an alert dialog, and its positive button sends
        // the block.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the toast means the request has ended, so the blacklist read below already
        // holds the entry.
        waitUntil("the block toast", () -> "已屏蔽拉黑".equals(lastToast()));
        JSONArray black = call("GET", "rpc/forum/me/blacklist", null, me.token).getJSONArray("data");
        assertEquals(other.id, black.getJSONObject(0).getString("to_id"));

        // The me tab shows the viewer's own PVUserInfo, whose more button leads to PVMeMore, where
        // more_container3 opens the blacklist.
        act.findViewById(R.id.tab_me).performClick();
        waitTop(act, PVUserInfo.class);
        top(act).findViewById(R.id.iv_more).performClick();
        waitTop(act, PVMeMore.class);
        top(act).findViewById(R.id.more_container3).performClick();
        waitTop(act, PVMeBlackList.class);
        waitShows(act, "拉黑乙", true);
        clickText(top(act), "移除");
        waitShows(act, "拉黑乙", false);
        // After "移除" both the screen and the server's blacklist are empty.
        assertEquals(0, call("GET", "rpc/forum/me/blacklist", null, me.token).getJSONArray("data").length());
    }

    /**
     * The profile takes the followed state from the info answer's followed_ids; a follow or
     * unfollow that the server answers with 409 (already in that state) counts as done.
     */
    @Test
    public void followStateMergesAnd409CountsAsDone() throws Exception {
        User me = newUser("规则甲"), other = newUser("规则乙");
        String url = "rpc/forum/users/" + other.id;
        // Following before login means the profile's first info answer already lists the user in
        // followed_ids.
        call("GET", url + "/follow", null, me.token);
        loginApp(me);
        MainActivity act = startMain();
        TextView tv = openProfile(act, other, "规则乙").findViewById(R.id.tv_guanzhu);
        waitUntil("followed from the answer", () -> "取消\n关注".contentEquals(tv.getText()));
        // The toast count taken here would grow if either 409 tap showed an error.
        int toasts = ShadowToast.shownToastCount();
        // changed elsewhere: the tap then meets 409
        call("GET", url + "/unfollow", null, me.token);
        // The label still reads unfollow, so the tap sends an unfollow that the server answers
        // with 409, and the label must switch anyway.
        tv.performClick();
        waitUntil("unfollowed", () -> "关注".contentEquals(tv.getText()));
        // The reverse case: the server already has the follow when the tap sends it.
        call("GET", url + "/follow", null, me.token);
        tv.performClick();
        waitUntil("followed", () -> "取消\n关注".contentEquals(tv.getText()));
        assertEquals("no error shown", toasts, ShadowToast.shownToastCount());
    }

    /**
     * Blocking a user who is blocked already (409) counts as done.
     */
    @Test
    public void blockingABlockedUserCountsAsDone() throws Exception {
        User me = newUser("再拉甲"), other = newUser("再拉乙");
        call("GET", "rpc/forum/users/" + other.id + "/block", null, me.token);
        loginApp(me);
        MainActivity act = startMain();
        // PVChatMore is pushed straight, skipping the profile and the chat, with a bean that
        // carries only the other user's id.
        UserBean ub = new UserBean();
        ub.id = other.id;
        act.getPVC().push(new PVChatMore(act, ub));
        top(act).findViewById(R.id.more_container2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the block toast", () -> "已屏蔽拉黑".equals(lastToast()));
        // Still exactly one entry, so the repeated block added nothing.
        assertEquals(1, call("GET", "rpc/forum/me/blacklist", null, me.token).getJSONArray("data").length());
    }
}

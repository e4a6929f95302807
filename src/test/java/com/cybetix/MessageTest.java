/*
 * Drives the message tab end to end against the backend that AppTestBase starts. Each test first
 * prepares users and data through direct server calls, then logs in through the UI, opens
 * MainActivity and moves between pages by clicking and waiting for the page controller's top page.
 * Assertions check both what the screen shows and what the server returns afterwards, so a UI
 * action is confirmed on screen and in stored data. sysMessages is the shared path from login to
 * the system message page for two of the tests.
 */
package com.cybetix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.cybetix.android.bshd.R;
import com.cybetix.beans.LoginUser;
import com.cybetix.beans.UserBean;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.me.PVUserInfo;
import com.cybetix.ui.msg.PVChatNew;
import com.cybetix.ui.msg.PVMessage;
import com.cybetix.ui.msg.PVMyMessage;
import com.cybetix.ui.msg.PVSysMessage;
import com.tencent.imsdk.TIMManager;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static com.cybetix.SocialTest.waitShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The message tab: system messages, responses to me with a fast reply, and a chat that the other
 * user then finds in the conversation list.
 */
public class MessageTest extends AppTestBase {
    @Test
    public void sysMessagesAndResponsesWithFastReply() throws Exception {
        User me = newUser("消息甲"), other = newUser("消息乙");
        String post = call("POST", "rpc/forum/posts", new JSONObject().put("title", "甲的帖子")
                .put("sub_topic_id", "20112").toString(), me.token).getString("id");
        // The other user follows me, which is what makes the system message "消息乙 关注了你" that is
        // awaited below.
        call("GET", "rpc/forum/users/" + me.id + "/follow", null, other.token);
        String comment = call("POST", "rpc/forum/post-comments", new JSONObject().put("pid", post)
                .put("title", "乙的评论").toString(), other.token).getString("id");
        // sysMessages logs me in and leaves PVSysMessage on top, with the follow message still
        // loading.
        MainActivity act = sysMessages(me);
        waitShows(act, "消息乙 关注了你", true);

        // Back pops the system messages, so PVMessage is on top again and its responses entry can
        // be tapped.
        act.onBackPressed();
        waitTop(act, PVMessage.class);
        top(act).findViewById(R.id.mymsg_container).performClick();
        waitTop(act, PVMyMessage.class);
        waitShows(act, "乙的评论", true);
        assertTrue(texts(top(act)).contains("回复了你"));
        // The fast reply opens an input panel on the same page; the text is typed into it and sent
        // with btn_ok.
        top(act).findViewById(R.id.tv_fast_reply).performClick();
        ((EditText) top(act).findViewById(R.id.et_input)).setText("甲的快速回复");
        top(act).findViewById(R.id.btn_ok).performClick();
        waitUntil("the reply toast", () -> "回复成功！".equals(lastToast()));
        // The fast reply is stored as a comment whose pid is the other user's comment id, so
        // listing by that id finds it; index 0 relies on it being the first and only reply.
        JSONArray l = call("GET", "rpc/forum/post-comments?pid=" + comment, null, me.token).getJSONArray("data");
        assertEquals("甲的快速回复", l.getJSONObject(0).getString("title"));
    }

    @Test
    public void chatShowsInOthersConversations() throws Exception {
        User a = newUser("聊天甲"), b = newUser("聊天乙");
        loginApp(a);
        MainActivity act = startMain();
        UserBean ub = Constant.gson.fromJson(call("GET", "rpc/forum/users/" + b.id + "/info", null, null).toString(),
                UserBean.class);
        // B's profile as the search opens it (SocialTest)
        act.getPVC().push(new PVUserInfo(act, ub));
        // tv_edit is absent until the profile's head has been built; clicking before that would
        // throw on a null view.
        waitUntil("the profile's head", () -> top(act).findViewById(R.id.tv_edit) != null);
        top(act).findViewById(R.id.tv_edit).performClick();
        waitTop(act, PVChatNew.class);
        // Sending needs the IM login that the chat page starts; without this wait the message
        // would not go out.
        waitUntil("IM login", () -> TIMManager.getInstance().getLoginStatus() == TIMManager.LOGGED_IN);
        View chat = top(act).findViewById(R.id.chat_layout);
        // The chat input has no id, so it is reached by position: the first child of chat_layout's
        // third child. A change in that layout order breaks this line.
        EditText et = (EditText) ((ViewGroup) ((ViewGroup) chat).getChildAt(2)).getChildAt(0);
        et.setText("你好乙");
        clickText(chat, "发送");
        // Both conditions are needed: a cleared input shows the send ran, and the shown text shows
        // the message was added to the chat.
        waitUntil("the sent message", () -> et.length() == 0 && texts(chat).contains("你好乙"));
        // The server's copy of the conversation with b is checked as well, so the message really
        // left the app.
        JSONArray l = call("GET", "im/messages?with=" + b.id, null, a.token).getJSONArray("data");
        assertEquals("你好乙", l.getJSONObject(0).getString("text"));
        // A taps B's portrait in the conversations before B's info has come: the chat opens.
        act.findViewById(R.id.tab_msg).performClick();
        // The portrait click goes straight to the conversation list's listener, so no list row has
        // to be found first.
        RongIM.getConversationListBehaviorListener().onConversationPortraitClick(act, Conversation.ConversationType.PRIVATE, b.id);
        waitTop(act, PVChatNew.class);

        // Logging a out before b logs in makes b's login the only session, which the second
        // MainActivity then reads.
        LoginUser.get().logout();
        loginApp(b);
        MainActivity act2 = startMain();
        act2.findViewById(R.id.tab_msg).performClick();
        waitTop(act2, PVMessage.class);
        waitShows(act2, "聊天甲", true);
        // The name text sits two levels below the conversation row, so the row is its grandparent;
        // after the single message above, the row's texts must include "1".
        View row = (View) findText(top(act2), "聊天甲").getParent().getParent();
        assertTrue(texts(row).contains("1"));
        row.performClick();
        waitTop(act2, PVChatNew.class);
        waitShows(act2, "你好乙", true);
    }

    /**
     * The system messages come a page (20) at a time; binding the last row loads the next page.
     */
    @Test
    public void sysMessagesLoadTheNextPage() throws Exception {
        User me = newUser("翻页甲");
        // 21 reports leave 21 system messages, one more than a page of 20, so a second page exists
        // with exactly one row.
        for (int i = 0; i < 21; i++) {
            // each report leaves the reporter a system message
            call("POST", "rpc/forum/reports", new JSONObject().put("report_type_id", "10104")
                    .put("to_user_id", me.id).put("content", "第" + i).toString(), me.token);
        }
        MainActivity act = sysMessages(me);
        ListView lv = top(act).findViewById(R.id.list_view);
        waitUntil("the first page", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == 20);
        // Selecting row 19, the last of the first page, makes the list bind it, which starts the
        // next page's load; the count then grows from 20 to 21.
        lv.setSelection(19);
        waitUntil("the second page", () -> lv.getAdapter().getCount() == 21);
    }

    /**
     * The system messages of me, opened from the message tab.
     */
    private static MainActivity sysMessages(User me) {
        // Logging in first makes startMain wait for the user's schools before the tabs are used.
        loginApp(me);
        MainActivity act = startMain();
        act.findViewById(R.id.tab_msg).performClick();
        waitTop(act, PVMessage.class);
        top(act).findViewById(R.id.sysmsg_container).performClick();
        waitTop(act, PVSysMessage.class);
        return act;
    }
}

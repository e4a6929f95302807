/*
 * Exercises the forum's post screens against the server. Helpers prepare data directly: member
 * creates a user who has joined university 201, and post and comment create content under that
 * user. openCampus then logs in through the UI and opens a topic. tapRow, bar, send, menu and
 * confirm drive the pages and their popups. serverPost, comments and replies read the stored
 * result back, so each UI action is checked on the server too. All helpers assume the page
 * controller's top page is the one being acted on, so the tests await each page change before
 * touching it.
 */
package com.cybetix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybetix.android.bshd.R;
import com.cybetix.beans.MySchoolInfo;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.PVCommentDetail;
import com.cybetix.ui.PVPostDetail;
import com.cybetix.ui.PVPublish;
import com.cybetix.ui.PVShowPics;
import com.cybetix.ui.msg.PVJuBao;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Posts: publish with a picture, edit and delete; the post page; the comment page; reporting. The
 * screen is tall enough that the rows below a post's header are laid out and can be tapped.
 */
@Config(qualifiers = "h900dp")
public class PostTest extends AppTestBase {

    /**
     * Publishes into 学习交流 with padded text and one picture, checks the stored text, sub topic and
     * image, then edits the post keeping the picture and finally deletes it.
     */
    @Test
    public void publishEditDelete() throws Exception {
        User me = member("发帖人");
        MainActivity act = openCampus(me, "学习交流");
        // The publish button's text puts a line break between 发布 and the topic name, and clickText
        // matches the whole text exactly.
        clickText(top(act), "发布\n学习交流");
        assertTrue(act.getPVC().getTopPV() instanceof PVPublish);
        clickText(top(act), "课程资料");
        ((EditText) top(act).findViewById(R.id.et_input)).setText("  出二手教材  ");
        // A 4x4 PNG is written to the public pictures folder so the picker lists it as book.png;
        // its bytes are compared with the upload later.
        File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "book.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        top(act).findViewById(R.id.iv_pic).performClick();
        // Item 1 of the first dialog opened by iv_pic leads to the file list dialog that is read
        // as the latest dialog next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The file is picked by its name's index, so other files in the folder cannot shift the
        // choice.
        shadowOf(picker).clickOnItem(Arrays.asList(shadowOf(picker).getItems()).indexOf("book.png"));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ViewGroup pics = top(act).findViewById(R.id.pic_container);
        // The publish is only tapped once the single thumbnail has a drawable, that is, once the
        // picture has been loaded.
        waitUntil("the thumbnail", () -> pics.getChildCount() == 1
                && ((ImageView) pics.getChildAt(0).findViewById(R.id.iv_pic)).getDrawable() != null);
        top(act).findViewById(R.id.btn_ok).performClick();
        waitUntil("the publish", () -> "发布成功！".equals(lastToast()));
        waitUntil("the post in the list", () -> findContaining(top(act), "出二手教材") != null);

        JSONObject p = serverPost(me, "出二手教材");
        assertEquals("20122", p.getString("sub_topic_id"));
        String url = p.getString("img_urls");
        // The stored img_urls must hold exactly one ';', at its end: one picture in the same
        // ';'-terminated form that post() sends.
        assertTrue(url, url.endsWith(";") && url.indexOf(';') == url.length() - 1);
        // Dropping the trailing ';' gives the picture's URL; downloading it must return the same
        // bytes as the file that was picked.
        assertArrayEquals(Files.readAllBytes(png.toPath()), fetch(url.substring(0, url.length() - 1)));

        tapRow(act, "出二手教材");
        // tapRow performs a list item click, which opens the post synchronously, so no wait is
        // needed before this check.
        assertTrue(act.getPVC().getTopPV() instanceof PVPostDetail);
        bar(act, R.id.iv_more).performClick();
        menu("编辑");
        assertTrue(act.getPVC().getTopPV() instanceof PVPublish);
        assertEquals("出二手教材", ((EditText) top(act).findViewById(R.id.et_input)).getText().toString());
        ((EditText) top(act).findViewById(R.id.et_input)).setText("出二手教材，九成新");
        top(act).findViewById(R.id.btn_ok).performClick();
        waitUntil("the edit", () -> !(act.getPVC().getTopPV() instanceof PVPublish));
        waitUntil("the new text", () -> findContaining(top(act), "九成新") != null);
        p = serverPost(me, "九成新");
        // Editing only the text keeps the picture, so the stored img_urls is unchanged.
        assertEquals(url, p.getString("img_urls"));

        tapRow(act, "九成新");
        bar(act, R.id.iv_more).performClick();
        menu("删除");
        confirm();
        waitUntil("the delete", () -> "删除成功！".equals(lastToast()));
        // A successful delete also pops the post page.
        assertFalse(act.getPVC().getTopPV() instanceof PVPostDetail);
        waitUntil("the row gone", () -> findContaining(top(act), "九成新") == null);
        // serverPost returning null shows the post is gone from the server's list, not just from
        // the screen.
        assertNull(serverPost(me, "九成新"));
    }

    @Test
    public void postPage() throws Exception {
        // The post page: picture viewer, comment and reply, edit and delete of both, then like and
        // favourite with their tabs.
        User author = member("楼主");
        // Two pictures, so the viewer's counter reads "1 / 2" on the first one.
        String pid = post(author, "周末图书馆自习", "oss/FILE_TYPE_CONTENT/a.png;oss/FILE_TYPE_CONTENT/b.png;");
        String cid = comment(author, pid, "有人一起吗");
        User me = member("路人甲");
        MainActivity act = openCampus(me, "二手市场");
        tapRow(act, "周末图书馆自习");
        waitUntil("the comments", () -> findContaining(top(act), "有人一起吗") != null);

        // the picture viewer
        top(act).findViewById(R.id.iv_pic).performClick();
        assertTrue(act.getPVC().getTopPV() instanceof PVShowPics);
        assertTrue(texts(top(act)).contains("1 / 2"));
        // Closing the viewer returns to the post page the rest of the test acts on.
        top(act).findViewById(R.id.iv_back).performClick();

        // a comment, then a reply to the author's comment
        send(act, bar(act, R.id.btn_ok), "我也去");
        waitUntil("my comment", () -> findContaining(top(act), "我也去") != null);
        // The reply panel is opened from the author's comment row, so the reply goes to that
        // comment.
        send(act, row(top(act), "有人一起吗").findViewById(R.id.tv_reply), "几点开门");
        waitUntil("my reply", () -> findContaining(top(act), "回复楼主") != null);
        // The reply line is built as: nick, identity, 回复, the target's nick, its identity, colon,
        // content; each identity is the nick plus 身份, as member joined with it.
        assertEquals("路人甲 路人甲身份 回复楼主 楼主身份 : 几点开门",
                findContaining(row(top(act), "有人一起吗"), "几点开门").getText().toString());

        // edit and delete my comment and my reply
        row(top(act), "我也去").findViewById(R.id.iv_more).performClick();
        menu("编辑");
        // No opener here: choosing 编辑 from the menu has already opened the panel with the old
        // text.
        send(act, null, "我也去，带上笔记");
        waitUntil("the edited comment", () -> findContaining(top(act), "带上笔记") != null);
        ((View) findContaining(top(act), "几点开门").getParent()).findViewById(R.id.iv_more).performClick();
        menu("编辑");
        send(act, null, "八点开门吗");
        waitUntil("the edited reply", () -> findContaining(top(act), "八点开门吗") != null);
        // The server lists the author's comment and the edited one in this order, and the single
        // reply carries the edited text.
        assertEquals("[有人一起吗, 我也去，带上笔记]", comments(me, pid));
        assertEquals("[八点开门吗]", replies(me, cid));
        ((View) findContaining(top(act), "八点开门吗").getParent()).findViewById(R.id.iv_more).performClick();
        menu("删除");
        confirm();
        waitUntil("the reply gone", () -> findContaining(top(act), "八点开门吗") == null);
        row(top(act), "带上笔记").findViewById(R.id.iv_more).performClick();
        menu("删除");
        confirm();
        waitUntil("the comment gone", () -> findContaining(top(act), "带上笔记") == null);
        // Deleting the reply empties the author's comment's reply list on the server.
        assertEquals("[]", replies(me, cid));
        assertEquals("[有人一起吗]", comments(me, pid));

        // like, favourite, the likes and favourites tabs, unlike
        bar(act, R.id.tv_good).performClick();
        // The like count is part of the bar's like text, so 点赞(1) appears only once the like is
        // done.
        waitUntil("the like", () -> findText(top(act), "点赞(1)") != null);
        bar(act, R.id.tv_star).performClick();
        // The favourite is awaited through Constant.star_ids, because the bar shows no count for
        // it.
        waitUntil("the favourite", () -> Constant.star_ids.contains(pid));
        top(act).findViewById(R.id.tv_good_cnt).performClick();
        waitUntil("the likes tab", () -> findText(top(act), "路人甲") != null);
        bar(act, R.id.tv_good).performClick();
        // Unliking drops the count to 0 and removes me from the open likes tab.
        waitUntil("the unlike", () -> findText(top(act), "点赞(0)") != null && findText(top(act), "路人甲") == null);
        top(act).findViewById(R.id.tv_favo_cnt).performClick();
        waitUntil("the favourites tab", () -> findText(top(act), "路人甲") != null);
        // The server agrees: no likes, and the first favourite comes from me.
        assertEquals(0, call("GET", "rpc/forum/posts/" + pid + "/likes?univ_id=201", null, me.token).getInt("total"));
        assertEquals(me.id, call("GET", "rpc/forum/posts/" + pid + "/favorites?univ_id=201", null, me.token)
                .getJSONArray("data").getJSONObject(0).getString("from_id"));
    }

    @Test
    public void commentPage() throws Exception {
        User author = member("题主");
        String pid = post(author, "求高数笔记", null);
        String cid = comment(author, pid, "期末急用");
        User other = member("热心同学");
        // The reply and the like are made by another user beforehand, so both tabs have a row
        // before me acts.
        call("POST", "rpc/forum/post-comment-replies", new JSONObject().put("post_id", pid).put("comment_id", cid)
                .put("univ_id", "201").put("to_user_id", author.id).put("content", "我有一份").toString(), other.token);
        // The comment is liked through the posts endpoint, using the comment's id as the post id.
        call("GET", "rpc/forum/posts/" + cid + "/like", null, other.token);
        User me = member("学弟");
        MainActivity act = openCampus(me, "二手市场");
        tapRow(act, "求高数笔记");
        waitUntil("the comment", () -> findContaining(top(act), "期末急用") != null);
        // Tapping 回复 in the comment's row opens PVCommentDetail synchronously.
        clickText(row(top(act), "期末急用"), "回复");
        assertTrue(act.getPVC().getTopPV() instanceof PVCommentDetail);
        // the likes tab, tapped while the replies still load
        top(act).findViewById(R.id.tv_good_cnt).performClick();
        waitUntil("the likes tab", () -> findText(top(act), "热心同学") != null);
        top(act).findViewById(R.id.tv_comment_cnt).performClick();
        waitUntil("the replies", () -> findText(top(act), "回复(1)") != null);
        assertTrue(findContaining(top(act), "我有一份").getText().toString().startsWith("热心同学 热心同学身份 回复题主"));

        // Here the bar's btn_ok opens the input container in place; btn_add inside it sends, after
        // which the container is hidden again.
        bar(act, R.id.btn_ok).performClick();
        View input = top(act).findViewById(R.id.input_container);
        assertEquals(View.VISIBLE, input.getVisibility());
        ((EditText) input.findViewById(R.id.et_input)).setText("也求一份");
        input.findViewById(R.id.btn_add).performClick();
        // The replies tab count rises from 1 to 2 and my reply is shown.
        waitUntil("my reply", () -> findText(top(act), "回复(2)") != null && findContaining(top(act), "也求一份") != null);
        assertEquals(View.GONE, input.getVisibility());
        assertEquals("[我有一份, 也求一份]", replies(me, cid));

        bar(act, R.id.tv_good).performClick();
        // The comment's like is awaited through Constant.like_ids, then checked on the server.
        waitUntil("the like", () -> Constant.like_ids.contains(cid));
        assertEquals(me.id, call("GET", "rpc/forum/posts/" + cid + "/likes?univ_id=201", null, me.token)
                .getJSONArray("data").getJSONObject(0).getString("from_id"));
    }

    @Test
    public void reportPost() throws Exception {
        User author = member("广告号");
        // The reported post is created by another user so me can report it.
        post(author, "低价代写作业", null);
        User me = member("举报人");
        MainActivity act = openCampus(me, "二手市场");
        tapRow(act, "低价代写作业");
        bar(act, R.id.iv_more).performClick();
        menu("举报");
        assertTrue(act.getPVC().getTopPV() instanceof PVJuBao);
        // Sent before the report types have come: refused.
        ((EditText) top(act).findViewById(R.id.et_input)).setText("发广告");
        // The refusal is checked right away, without waiting: it happens before any request,
        // because no report type is chosen yet.
        top(act).findViewById(R.id.btn_ok).performClick();
        assertEquals("请选择举报类型", lastToast());
        waitUntil("the report types", () -> findText(top(act), "人身攻击") != null);
        clickText(top(act), "人身攻击");
        top(act).findViewById(R.id.btn_ok).performClick();
        waitUntil("the report", () -> "举报成功！".equals(lastToast()));
        // A sent report returns to the post page, and the server leaves me a system message that
        // names the chosen type.
        assertTrue(act.getPVC().getTopPV() instanceof PVPostDetail);
        assertEquals("[我们已收到你的举报（人身攻击），会尽快处理。]", texts(call("GET", "rpc/messages", null, me.token)).toString());
    }

    /**
     * Blank text, and a topic without sub topics, are refused before sending; a post deleted
     * elsewhere shows the server's error on delete and on edit, and the page stays.
     */
    @Test
    public void publishErrors() throws Exception {
        // The post to delete is created directly on the server.
        User me = member("手滑");
        String pid = post(me, "马上删掉", null);
        // This post's sub_topic_id is not among topic 2013's cells; it must still open for editing
        // with its text.
        call("POST", "rpc/forum/posts", new JSONObject().put("title", "分类在别处").put("sub_topic_id", "20121")
                .put("topic_id", "2013").put("univ_id", "201").toString(), me.token);
        MainActivity act = openCampus(me, "二手市场");
        clickText(top(act), "发布\n二手市场");
        ((EditText) top(act).findViewById(R.id.et_input)).setText("   ");
        top(act).findViewById(R.id.btn_ok).performClick();
        // Blank text is refused synchronously with a toast, so no wait is needed.
        assertEquals("请填写内容", lastToast());
        top(act).findViewById(R.id.iv_back).performClick();

        // a post whose sub topic is not among its topic's cells opens for editing
        tapRow(act, "分类在别处");
        bar(act, R.id.iv_more).performClick();
        menu("编辑");
        assertEquals("分类在别处", ((EditText) top(act).findViewById(R.id.et_input)).getText().toString());
        top(act).findViewById(R.id.iv_back).performClick();

        tapRow(act, "马上删掉");
        // The post is deleted on the server behind the app's back, so the page still shows it and
        // the delete request fails.
        call("DELETE", "rpc/forum/posts/" + pid, null, me.token);
        bar(act, R.id.iv_more).performClick();
        menu("删除");
        confirm();
        // The server's error is shown as a toast and the post page stays on top.
        waitUntil("the delete error", () -> "内容已删除".equals(lastToast()));
        assertTrue(act.getPVC().getTopPV() instanceof PVPostDetail);
        bar(act, R.id.iv_more).performClick();
        menu("编辑");
        ((EditText) top(act).findViewById(R.id.et_input)).setText("改一下");
        // The last toast already reads 内容已删除 from the delete, so the edit error is awaited by the
        // toast count rising instead of by text.
        int toasts = ShadowToast.shownToastCount();
        top(act).findViewById(R.id.btn_ok).performClick();
        waitUntil("the edit error", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("内容已删除", lastToast());
        assertTrue(act.getPVC().getTopPV() instanceof PVPublish);

        // a topic without sub topics
        top(act).findViewById(R.id.iv_back).performClick();
        // Clearing the loaded topic's sub topics leaves the publish page nothing to select;
        // resetStatics drops MySchoolInfo after the test.
        MySchoolInfo.get().getTopic("2013").sub_topics.clear();
        clickText(top(act), "发布\n二手市场");
        ((EditText) top(act).findViewById(R.id.et_input)).setText("没有分类");
        top(act).findViewById(R.id.btn_ok).performClick();
        assertEquals("请选择话题", lastToast());
    }

    // ---- helpers ----

    /** A new user who joined 南京大学 on the server. */
    private static User member(String nick) throws Exception {
        // Joining university 201 with identity nick plus 身份 is what the comment and reply lines
        // show after each nick.
        User u = newUser(nick);
        call("GET", "rpc/forum/universities/201/join?identity=" + nick + "身份", null, u.token);
        return u;
    }

    /** Logs u in, starts the main screen and shows a topic of the campus tab. */
    private static MainActivity openCampus(User u, String topic) {
        loginApp(u);
        MainActivity act = startMain();
        // The topic is tapped only once the campus tab shows it, and the publish button with the
        // topic name shows the topic page is open.
        waitUntil("the campus topics", () -> findText(top(act), topic) != null);
        clickText(top(act), topic);
        waitUntil("the topic", () -> findText(top(act), "发布\n" + topic) != null);
        return act;
    }

    /** The first shown TextView under v whose text contains s. */
    private static TextView findContaining(View v, String s) {
        // Like findText, but matches a substring and returns a TextView; hidden subtrees are
        // skipped, so only shown text counts.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView r = findContaining(((ViewGroup) v).getChildAt(i), s);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The list row that shows s. */
    private static View row(View root, String s) {
        // Climbs from the matching text to the view whose parent is a ListView; a missing text or
        // a text outside any list ends in an exception.
        View row = findContaining(root, s);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Taps the list row that shows s. */
    private static void tapRow(MainActivity act, String s) {
        // tapRow waits for the row itself, so callers need not.
        waitUntil("the row " + s, () -> findContaining(top(act), s) != null);
        View row = row(top(act), s);
        ListView lv = (ListView) row.getParent();
        int pos = lv.getPositionForView(row);
        // performItemClick goes through the list's item click listener with the row's position and
        // id, which a click on the row view would not.
        lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
    }

    /**
     * A post of u in 二手市场 / 书籍 on the server (SchoolTest counts the posts of 学习交流); imgs are
     * paths on the server, ';'-joined.
     */
    private static String post(User u, String title, String imgs) throws Exception {
        // Posts land in topic 2013 with a fixed sub topic, not in 学习交流, so they do not change the
        // counts of that topic.
        JSONObject j = new JSONObject().put("title", title).put("sub_topic_id", "20131").put("topic_id", "2013")
                .put("univ_id", "201");
        if (imgs != null) {
            // Each relative "oss/" path is made absolute with the server URL, so the app can load
            // the pictures from the server.
            j.put("img_urls", imgs.replace("oss/", System.getProperty("server.url") + "oss/"));
        }
        return call("POST", "rpc/forum/posts", j.toString(), u.token).getString("id");
    }

    private static String comment(User u, String pid, String text) throws Exception {
        return call("POST", "rpc/forum/post-comments", new JSONObject().put("pid", pid).put("univ_id", "201")
                .put("title", text).toString(), u.token).getString("id");
    }

    /** The titles (or contents) of a server list's data. */
    private static List<String> texts(JSONObject list) throws Exception {
        List<String> ret = new ArrayList<>();
        JSONArray a = list.getJSONArray("data");
        for (int i = 0; i < a.length(); i++) {
            // Comments and posts carry a title, replies and messages a content; the title is used
            // when present, else the content.
            ret.add(a.getJSONObject(i).optString("title", a.getJSONObject(i).optString("content")));
        }
        return ret;
    }

    private static String comments(User u, String pid) throws Exception {
        return texts(call("GET", "rpc/forum/post-comments?pid=" + pid, null, u.token)).toString();
    }

    private static String replies(User u, String cid) throws Exception {
        return texts(call("GET", "rpc/forum/post-comment-replies/fetch?comment_ids=" + cid, null, u.token)).toString();
    }

    /** A view of the top page's bottom bar. */
    private static View bar(MainActivity act, int id) {
        // The bottom bar's views are looked up inside comment_container, since ids such as btn_ok
        // also occur elsewhere on the page.
        return top(act).findViewById(R.id.comment_container).findViewById(id);
    }

    /**
     * Taps opener (when given), types text into the fast reply panel (the page's last child), sends
     * it and waits until the panel closes.
     */
    private static void send(MainActivity act, View opener, String text) {
        if (opener != null) {
            opener.performClick();
        }
        ViewGroup page = (ViewGroup) top(act);
        // The panel is the page's last child; its removal from the page, not a toast, marks the
        // send as done.
        View panel = page.getChildAt(page.getChildCount() - 1);
        ((EditText) panel.findViewById(R.id.et_input)).setText(text);
        panel.findViewById(R.id.btn_ok).performClick();
        waitUntil("the sending of " + text, () -> panel.getParent() == null);
    }

    /** Taps an item of the popup menu shown last. */
    private static void menu(String item) {
        // Popup menus are read from Robolectric's latest popup window; clickText fails with the
        // shown texts when the item is absent.
        clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), item);
    }

    private static void confirm() {
        // Confirms the dialog shown last, such as the delete confirmation that 删除 opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The post of topic 学习交流 whose title contains s, as the server lists it, or null. */
    private static JSONObject serverPost(User u, String s) throws Exception {
        // Reads the posts of topic 2012 of university 201, where publishEditDelete publishes, and
        // returns the first post whose title contains s.
        JSONArray a = call("GET", "rpc/forum/posts?univ_id=201&topic_id=2012", null, u.token).getJSONArray("data");
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).getString("title").contains(s)) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    private static byte[] fetch(String url) throws Exception {
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // The URL is the assertion's message, so a failed download names the picture that
            // failed.
            assertEquals(url, 200, r.code());
            return r.body().bytes();
        }
    }
}

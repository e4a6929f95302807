/*
 * Builds a report form on top of the fast-reply page, where the target is a post, a reply or a
 * user depending on which constructor ran. On attach it fetches the report types from a dictionary
 * endpoint if none are loaded yet. It lays them out as selectable cells, four per row, and tracks
 * the selected cell in cur_sub_topic. Submitting checks for text and a chosen type, then uploads
 * each image in the background, builds a JSON body and posts it, popping the page on success.
 * Hiding the form also pops it off the page stack.
 */
package com.cybetix.ui.msg;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybetix.AppBackTask;
import com.cybetix.AppNetUtils;
import com.cybetix.Constant;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.BaseTopicBean;
import com.cybetix.beans.PostBean;
import com.cybetix.beans.ReplyBean;
import com.cybetix.beans.UserBean;
import com.cybetix.ui.AbsPVFastReply;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedList;
import java.util.List;

import mylib.app.BackFrontTask;
import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.utils.Utils;

import org.json.JSONObject;

public class PVJuBao extends AbsPVFastReply {


    /**
     * Each constructor sets just one of user_bean, post_bean and reply_bean; doReply checks them
     * in user, post, reply order.
     */
    public PVJuBao(BaseActivity act, PostBean post_bean) {
        super(act, null);
        this.post_bean = post_bean;
    }

    public PVJuBao(BaseActivity act, ReplyBean reply_bean) {
        super(act, null);
        this.reply_bean = reply_bean;
    }

    public PVJuBao(BaseActivity act, UserBean ub) {
        super(act, null);
        this.user_bean = ub;
    }

    /**
     * Field initializers run before the rest of the constructor body, so these null defaults do
     * not overwrite the target a constructor assigns.
     */
    UserBean user_bean = null;
    PostBean post_bean = null;
    ReplyBean reply_bean = null;
    /**
     * Currently selected topic cell; its tag holds the BaseTopicBean sent as report_type_id. It
     * stays null until report types have been laid out.
     */
    View cur_sub_topic;

    @Override
    protected int getRes() {
        return R.layout.pv_jubao;
    }

    ViewGroup topic_container;
    /**
     * Filled by the onOk of the fetch in onAttach; while it is empty, each attach triggers a new
     * fetch.
     */
    final List<BaseTopicBean> jb_topics = new LinkedList<>();

    // lays out the report topics four per line and selects the first one
    void updateTopic() {
        topic_container.removeAllViews();
        int idx = 0;
        // Reused buffer with one slot per TextView in an item_topic_line row.
        BaseTopicBean[] topics = new BaseTopicBean[4];
        cur_sub_topic = null;
        LayoutInflater inflater = LayoutInflater.from(act);
        while (idx < jb_topics.size()) {

            // Fills four slots per row and pads past the end with null, e.g. 6 topics give rows
            // [t0,t1,t2,t3] and [t4,t5,null,null].
            for (int i = 0; i < topics.length; i++) {
                if (idx >= jb_topics.size()) {
                    topics[i] = null;
                } else {
                    topics[i] = jb_topics.get(idx++);
                }
            }
            ViewGroup line = (ViewGroup) inflater.inflate(R.layout.item_topic_line, null);
            for (int i = 0; i < topics.length; i++) {
                TextView tv = (TextView) line.getChildAt(i);
                BaseTopicBean topic_bean = topics[i];
                if (topic_bean == null) {
                    // INVISIBLE keeps the unused cells' space in the row instead of removing them
                    // from layout.
                    tv.setVisibility(View.INVISIBLE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    tv.setSelected(false);
                    tv.setText(topic_bean.name);
                    tv.setOnClickListener(this);
                    tv.setTag(topic_bean);
                    // Only the very first topic becomes the default, because cur_sub_topic was
                    // reset to null before the loop.
                    if (cur_sub_topic == null) {
                        cur_sub_topic = tv;
                    }
                }
            }
            topic_container.addView(line);
            // Runs after every row but always selects the same first cell, so one default
            // selection remains.
            cur_sub_topic.setSelected(true);
        }
    }


    @Override
    protected void doReply(final ReplyData data) {
        // Trimmed, so input made only of whitespace counts as empty.
        final String content = et_input.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Utils.toast("请输入举报内容");
            et_input.requestFocus();
            return;
        }
        // No topic cell exists until the report types have loaded.
        if (cur_sub_topic == null) {
            Utils.toast("请选择举报类型");
            return;
        }
        // Read on the UI thread before posting, so the background task uses the type selected at
        // the moment of submitting.
        final BaseTopicBean topic = (BaseTopicBean) cur_sub_topic.getTag();

        act.showProgress();
        BackTask.post(new BackFrontTask() {

            // Written by runBack and read by runFront; null there means the report was posted.
            Throwable err;

            @Override
            public void runFront() {
                act.hideProgress();
                if (err != null) {
                    Utils.toast(err.toString());
                } else {
                    Utils.toast("举报成功！");
                    act.getPVC().pop();
                }
            }

            @Override
            public void runBack() {
                try {
                    JSONObject j = new JSONObject();
                    // Each image is uploaded first and its returned URL is appended with a
                    // trailing ';', e.g. two files give "u1;u2;". A failed upload throws and
                    // aborts the whole report.
                    if (data.img_files != null) {
                        StringBuffer img_urls = new StringBuffer();
                        for (String img_file : data.img_files) {
                            String url = AppNetUtils.uploadAliyun(img_file, "FILE_TYPE_CONTENT");
                            img_urls.append(url);
                            img_urls.append(';');
                        }
                        if (img_urls.length() > 0) {
                            // With an empty file list nothing was appended, so the img_urls key is
                            // left out.
                            j.put("img_urls", img_urls);
                        }
                    }
                    // Only one target key is sent, with the user taking precedence over the post
                    // and the post over the reply.
                    if (user_bean != null) {
                        j.put("to_user_id", user_bean.id);
                    } else if (post_bean != null) {
                        j.put("to_post_id", post_bean.id);
                    } else if (reply_bean != null) {
                        j.put("to_reply_id", reply_bean.id);
                    }
                    j.put("content", content);
                    j.put("report_type_id", topic.id);
                    AppNetUtils.doHttp("rpc/forum/reports", j.toString(), "post");
                } catch (Throwable t) {
                    // Any failure, whether upload, JSON or HTTP, is kept and shown as a toast by
                    // runFront, and the page stays open.
                    err = t;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Only topic cells carry a BaseTopicBean tag; every other view goes to the base class's
        // click handling.
        if (tag != null && tag instanceof BaseTopicBean) {
            // A topic cell only exists after updateTopic has set cur_sub_topic, so the previous
            // selection can be cleared here.
            cur_sub_topic.setSelected(false);
            v.setSelected(true);
            cur_sub_topic = v;
        } else {
            super.onClick(v);
        }
    }


    @Override
    protected void createMainView(Context ctx) {
        super.createMainView(ctx);
        // super.createMainView has already inflated the getRes() layout into mMainView, which this
        // lookup needs.
        topic_container = (ViewGroup) mMainView.findViewById(R.id.topic_container);
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);
        // The keyboard is requested on every attach, not just the first.
        Utils.showIME(et_input);
        if (jb_topics.isEmpty()) {

            BackTask.post(new AppBackTask(null) {

                List<BaseTopicBean> tmp_list;

                @Override
                public void parseJson(JSONObject j) throws Exception {
                    // A response without "data" leaves tmp_list null, and onOk then keeps the
                    // current list untouched.
                    if (j.has("data")) {
                        tmp_list = Constant.gson.fromJson(j.getJSONArray("data").toString(), new TypeToken<List<BaseTopicBean>>() {
                        }.getType());
                    }
                }

                @Override
                public String getHttpMethod() {
                    return "get";
                }

                @Override
                public String getURL() {
                    // Asks for the first page with room for 1000 entries, so all report types
                    // arrive in one request.
                    return "rpc/dictionary?pid=101&pagination.idx=0&pagination.size=1000";
                }

                @Override
                protected void onOk() {
                    if (tmp_list != null) {
                        // Cleared before adding, so a repeated load replaces the types instead of
                        // duplicating them.
                        jb_topics.clear();
                        jb_topics.addAll(tmp_list);
                        updateTopic();
                    }
                }
            });
        }
    }

    @Override
    public void hide() {
        super.hide();
        // Hiding the form also removes it from the page stack.
        act.getPVC().pop();
    }
}

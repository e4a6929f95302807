/*
 * Entry in the user's own activity list, identified by publish_id and a type that marks it as a
 * post, comment, like or reply. getExtraData looks up publish_id in post_map or reply_map and
 * takes the author from the bean it finds. valid accepts the entry only when an author and one
 * bean were found. getRealView shows the author and getContent's text in a reused item_comment
 * row.
 */
package com.cybetix.beans;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cybetix.Constant;
import com.cybetix.android.bshd.R;
import com.cybetix.ui.PVPostDetail;
import com.bumptech.glide.Glide;

import mylib.app.MyLog;

import org.json.JSONObject;

public class MyJoinPostBean extends IBaseBeans {

    public static final String PUB_POST = "PUB_POST";
    public static final String PUB_REPLY = "PUB_REPLY";
    public static final String PUB_COMMENT = "PUB_COMMENT";
    public static final String PUB_LIKE = "PUB_LIKE";

    public String publish_id;
    public String type;

    public transient PostBean post_bean;//type==POST or comment
    public transient ReplyBean reply_bean; //type==REPLY
    public transient UserBean user;

    /**
     * Returns the post title first, then the reply content, and otherwise a fixed placeholder for
     * content that could not be resolved.
     */
    public String getContent() {
        if (null != post_bean) {
            return post_bean.title;
        }
        if (null != reply_bean) {
            return reply_bean.content;
        }
        return "内容已删除";
    }

    @Override
    public boolean valid() {
        return publish_id != null && type != null && user != null && (post_bean != null || reply_bean != null);
    }

    /**
     * The match ignores case, and posts, comments and likes all resolve through post_map, so
     * "pub_like" also counts.
     */
    public boolean isPost() {
        return PUB_POST.equalsIgnoreCase(type) || PUB_COMMENT.equalsIgnoreCase(type)
                || PUB_LIKE.equalsIgnoreCase(type);
    }

    public boolean isReply() {
        return PUB_REPLY.equalsIgnoreCase(type);
    }

    @Override
    public void getExtraData(JSONObject jo) throws Exception {
        // Any exception, such as a missing post_map or reply_map, is logged and swallowed. The
        // beans stay null, so valid rejects the entry.
        try {
            if (isPost()) {
                JSONObject j = jo.getJSONObject("post_map");
                if (j.has(publish_id)) {
                    post_bean = Constant.gson.fromJson(j.getJSONObject(publish_id).toString(), PostBean.class);
                    post_bean.getExtraData(jo);
                    user = post_bean.user;
                }
            } else if (isReply()) {
                JSONObject j = jo.getJSONObject("reply_map");
                if (j.has(publish_id)) {
                    reply_bean = Constant.gson.fromJson(j.getJSONObject(publish_id).toString(), ReplyBean.class);
                    reply_bean.getExtraData(jo);
                    // The reply's parent is looked up in post_map by the reply's post_id and stays
                    // null when it is not there.
                    j = jo.getJSONObject("post_map");
                    reply_bean.comment_bean = j.has(reply_bean.post_id)
                            ? Constant.gson.fromJson(j.getJSONObject(reply_bean.post_id).toString(), CommentBean.class)
                            : null;
                    user = reply_bean.from_user;
                }
            }
        } catch (Exception e) {
            MyLog.LOGW(e);
        }
    }

    public View getRealView(int position, View convertView, Context ctx,
                            View.OnClickListener c) {

        LayoutInflater li = LayoutInflater.from(ctx);
        // The _null2 child is removed once, at inflation, so recycled rows already lack it. The
        // identity view is set INVISIBLE, which keeps its space in the layout.
        if (null == convertView) {

            convertView = li.inflate(R.layout.item_comment, null);

            ViewGroup vg = (ViewGroup) convertView;
            vg.removeView(convertView.findViewById(R.id._null2));

            PVPostDetail.CommentViewHolder vh = new PVPostDetail.CommentViewHolder(convertView);
            vh.iv_logo.setOnClickListener(c);
            vh.tv_fast_reply.setOnClickListener(c);

            vh.tv_fast_reply.setText("回复");
            vh.tv_identi.setVisibility(View.INVISIBLE);
        }

        PVPostDetail.CommentViewHolder vh = (PVPostDetail.CommentViewHolder) convertView.getTag();
        vh.tv_name.setText(user == null ? "" : user.nick_name);
        vh.tv_content.setText(getContent());
        vh.tv_fast_reply.setTag(this);
        vh.iv_logo.setTag(null);
        if (null != user) {
            Glide.with(ctx).load(user.profile_url).placeholder(R.drawable.ic_user).into(vh.iv_logo);
        } else {
            Glide.with(ctx).load(R.drawable.ic_user).into(vh.iv_logo);
        }
        // After the load, iv_logo carries this bean so the avatar click handler can read the
        // entry, as tv_fast_reply does.
        vh.iv_logo.setTag(this);
        return convertView;
    }
}

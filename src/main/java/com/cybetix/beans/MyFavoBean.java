/*
 * Favourite record that links a user (from_id) to a post (to_id); it is filled from a server
 * response and shown as a post row. getExtraData turns both ids into beans through user_map and
 * post_map, and valid drops the entry if either bean is missing. getRealView binds the post,
 * author and topic into a reused item_post view whose click targets carry beans as tags.
 */
package com.cybetix.beans;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;

import com.cybetix.Constant;
import com.cybetix.android.bshd.R;
import com.bumptech.glide.Glide;

import org.json.JSONObject;

public class MyFavoBean extends IBaseBeans{

    public String from_id;
    public String to_id;

    public String updated_at;

    public transient UserBean from_user;
    public transient CommentBean post_bean;

    /**
     * getRealView reads from_user and post_bean without a null check, so entries without either
     * are rejected.
     */
    @Override
    public boolean valid() {
        return from_user != null && post_bean != null;
    }

    /**
     * Each id is looked up only when it is set and its map exists. optJSONObject gives null for an
     * unknown id, which leaves that bean null so valid rejects the entry.
     */
    @Override
    public void getExtraData(JSONObject jo) throws Exception {
        if (from_id != null && jo.has("user_map")) {
            JSONObject jj = jo.getJSONObject("user_map");
            JSONObject ju = jj.optJSONObject(from_id);
            if (null != ju) {
                from_user = Constant.gson.fromJson(ju.toString(), UserBean.class);
            }
        }
        if (to_id != null && jo.has("post_map")) {
            JSONObject jj = jo.getJSONObject("post_map");
            JSONObject ju = jj.optJSONObject(to_id);
            if (null != ju) {
                // Both branches parse the entry as a CommentBean, whose pid then tells a comment
                // from a reply.
                if (ju.has("pid")) {
                    //是回复！
                    post_bean = Constant.gson.fromJson(ju.toString(), CommentBean.class);
                } else {
                    post_bean = Constant.gson.fromJson(ju.toString(), CommentBean.class);
                }
            }
        }
    }

    public View getRealView(int position, View convertView, Context ctx,
                            View.OnClickListener c) {
        // Listeners and the delete label are set only on a newly inflated row; a recycled
        // convertView keeps them and only its data is rebound below.
        if (null == convertView) {
            LayoutInflater li = LayoutInflater.from(ctx);

            convertView = li.inflate(R.layout.item_post, null);

            PostBean.PostViewHolder vh = new PostBean.PostViewHolder(convertView);
            vh.tv_fast_reply.setOnClickListener(c);
            vh.iv_logo.setOnClickListener(c);
            vh.tv_name.setOnClickListener(c);
            vh.tv_identi.setOnClickListener(c);
            vh.tv_fast_reply.setText("删除");

        }

        CommentBean pb = post_bean;
        PostBean.PostViewHolder vh = (PostBean.PostViewHolder) convertView.getTag();
        vh.tv_fast_reply.setTag(pb);
        vh.tv_reply_cnt.setText("回复 " + pb.replies_cnt);
        // For the user's own post, the identity comes from their saved school for the post's
        // univ_id, falling back to the identity stored on the post.
        if (pb.isMe()) {
            MySchoolBean msb = MySchoolInfo.get().getMySchool(pb.univ_id);
            if (null != msb) {
                vh.tv_identi.setText(msb.identity);
            } else {
                vh.tv_identi.setText(pb.identi == null ? "" : pb.identi.identity);
            }
        } else {
            vh.tv_identi.setText(pb.identi == null ? "" : pb.identi.identity);
        }
        vh.tv_time.setText(Constant.fmtTime(pb.created_at));
        UserBean ub = from_user;
        vh.iv_logo.setTag(null);
        Glide.with(ctx).load(ub.profile_url).placeholder(R.drawable.ic_user).into(vh.iv_logo);
        vh.tv_name.setText(ub.nick_name);
        TopicBean tb = pb.sub_topic;
        if (null == tb) {
            vh.tv_content.setText(pb.title);
        } else {
            // The topic name is padded with spaces and both colour spans cover only that padded
            // part. For example, name "AB" gives " AB " of length 4, so the spans cover characters
            // 0 to 4.
            String topic = " " + tb.name + " ";
            String content = topic + " " + pb.title;
            SpannableStringBuilder ssb = new SpannableStringBuilder(content);
            ssb.setSpan(new BackgroundColorSpan(ctx.getResources().getColor(R.color.bg_qing_light)),
                    0, topic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.bg_blue)),
                    0, topic.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            vh.tv_content.setText(ssb);
        }
        // Click handlers on the delete button read this favourite entry back from the tag.
        vh.tv_fast_reply.setTag(this);
        return convertView;
    }
}

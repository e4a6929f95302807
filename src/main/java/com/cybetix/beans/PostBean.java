/*
 * Forum post data from the API, plus links to its author, sub-topic and school identity, which
 * getExtraData resolves from side maps in the same response. valid() accepts a post only when the
 * author and sub-topic are both resolved. PostViewHolder caches a post row's child views.
 */
package com.cybetix.beans;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybetix.Constant;
import com.cybetix.android.bshd.R;

import org.json.JSONObject;

public class PostBean extends IBaseBeans {
	public String univ_id;
	public String sub_topic_id;
	public String topic_id;
	public String user_id;
	public String title;
	public String status;
	public long created_at;
	// 回复数量
	public long replies_cnt;
	// 点赞数量
	public long like_cnt;
	// 分享数量
	public long shared_cnt;
	// 收藏数量
	public long favorite_cnt;
	// 动态带的图片链接
	public String img_urls;

	/**
	 * Gson skips transient fields, so these are filled only by getExtraData.
	 */
	public transient UserBean user;
	public transient TopicBean sub_topic;
	public transient SchoolIdentiBean identi;

	@Override
	public boolean valid() {
		return user != null && sub_topic != null;
	}

	public boolean isMe() {
		LoginUser lu = LoginUser.get();
		return TextUtils.equals(lu.id, user_id);
	}

	/**
	 * Own posts take the logged-in user instead of a user_map entry. The identity lookup uses the
	 * resolved user's id and runs only once a user is found, so a missing author also leaves
	 * identi null. A key missing from a map leaves its field unchanged.
	 */
	@Override
	public void getExtraData(JSONObject jo) throws Exception {

		if (isMe()) {
			user = LoginUser.get();
		} else if (jo.has("user_map")) {
			JSONObject ju = jo.getJSONObject("user_map").optJSONObject(user_id);
			if (ju != null) {
				user = Constant.gson.fromJson(ju.toString(), UserBean.class);
			}
		}
		if (jo.has("topic_map")) {
			JSONObject ju = jo.getJSONObject("topic_map").optJSONObject(
					sub_topic_id);
			if (ju != null) {
				sub_topic = Constant.gson.fromJson(ju.toString(),
						TopicBean.class);
			}
		}
		if (user != null && jo.has("user_univ_map")) {
			JSONObject ju = jo.getJSONObject("user_univ_map").optJSONObject(
					user.id);
			if (ju != null) {
				identi = Constant.gson.fromJson(ju.toString(),
						SchoolIdentiBean.class);
			}
		}
	}


	/**
	 * Tags the root with itself so that a recycled row view can hand back its holder through
	 * getTag.
	 */
	public static class PostViewHolder {
		public PostViewHolder(View root) {
			this.root = root;
			root.setTag(this);

			tv_name = (TextView) root.findViewById(R.id.tv_name);
			tv_identi = (TextView) root.findViewById(R.id.tv_identi);
			iv_logo = (ImageView) root.findViewById(R.id.iv_logo);
			tv_time = (TextView) root.findViewById(R.id.tv_time);
			tv_reply_cnt = (TextView) root.findViewById(R.id.tv_reply_cnt);
			tv_fast_reply = (TextView) root.findViewById(R.id.tv_fast_reply);
			tv_content = (TextView) root.findViewById(R.id.tv_content);
	         
		}

		public final View root;
		public final TextView tv_name;
		public final TextView tv_identi;
		public final ImageView iv_logo;
		public final TextView tv_time;
		public final TextView tv_reply_cnt;
		public final TextView tv_fast_reply;
		public final TextView tv_content;
		
	}
}

/*
 * Reply to a post. getExtraData fills the sender, the recipient and their school identities from
 * the response's user_map and user_univ_map, and valid() needs both users.
 */
package com.cybetix.beans;

import android.text.TextUtils;

import com.cybetix.Constant;

import org.json.JSONObject;

public class ReplyBean extends IBaseBeans {

	public String post_id;
	public String from_user_id;
	public String to_user_id;
	public String content;
	public String updated_at;
	
	
	public transient CommentBean comment_bean;
	
	public transient UserBean from_user; // 评论人
	public transient UserBean to_user; // 被评论人
	
	public transient SchoolIdentiBean from_identi;
	public transient SchoolIdentiBean to_identi;

	@Override
	public boolean valid() {
		return from_user != null && to_user != null;
	}
	
	/**
	 * When the sender and recipient ids match, the recipient reuses the sender object. The later
	 * reference check (from_user == to_user) then reuses the sender's identity as well. Without
	 * user_map no user is set and the identity step is skipped. The recipient's identity is looked
	 * up by to_user_id, the sender's by the resolved user's id.
	 */
	@Override
	public void getExtraData(JSONObject jo) throws Exception {
		JSONObject jj = null;
		JSONObject ju = null;
		if (jo.has("user_map")) {
			jj = jo.getJSONObject("user_map");
			//回复人
			ju = jj.optJSONObject(from_user_id);
			if (ju != null) {
				from_user = Constant.gson.fromJson(ju.toString(),
						UserBean.class);
			}
			//回复谁
			if(TextUtils.equals(from_user_id, to_user_id)){
				to_user = from_user;
			}else{
				ju = jj.optJSONObject(to_user_id);
				if (ju != null) {
					to_user = Constant.gson.fromJson(ju.toString(),
							UserBean.class);
				}
			}
		}
		if (from_user != null && jo.has("user_univ_map")) {
			jj = jo.getJSONObject("user_univ_map");
			ju = jj.optJSONObject(from_user.id);
			if (ju != null) {
				from_identi = Constant
						.gson
						.fromJson(ju.toString(),
								SchoolIdentiBean.class);
			}
			
			if (from_user == to_user) {
				to_identi = from_identi;
			}else{
				ju = jj.optJSONObject(to_user_id);
				if (ju != null) {
					to_identi = Constant
							.gson
							.fromJson(ju.toString(),
									SchoolIdentiBean.class);
				}
			}
			
		}
	}

}

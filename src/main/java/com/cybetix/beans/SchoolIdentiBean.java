/*
 * A user's identity and status at one university. getExtraData resolves the posting user from
 * user_map by user_id, and valid() holds only once that user is found.
 */
package com.cybetix.beans;

import com.cybetix.Constant;

import org.json.JSONObject;

public class SchoolIdentiBean extends IBaseBeans {
	public String univ_id;
	public String user_id;
	public String identity;
	public long updated_at;
	public String status;
	
	public transient UserBean user;//真实发表人
	
	@Override
	public boolean valid() {
		return user != null;
	}
	
	@Override
	public void getExtraData(JSONObject jo) throws Exception {
		if (jo.has("user_map")) {
			JSONObject jj = jo.getJSONObject("user_map");
			JSONObject ju = jj.optJSONObject(user_id);
			if (ju != null) {
				user = Constant.gson.fromJson(ju.toString(),
						UserBean.class);
			}
		}
	}

}

/*
 * A registered user's profile as returned by the API. Helpers turn enum strings into Chinese
 * display labels. getExtraData fills place names and followed ids from the response's dict_map.
 */
package com.cybetix.beans;

import android.text.TextUtils;

import com.cybetix.Constant;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 注册用户的具体信息;
 * 
 */
public class UserBean extends IBaseBeans {

	public String token;
	public String status;// ：用户的状态, 正常/封禁等等;
	public String nick_name;// ：用户呢称;
	public String profile_url;// ：用户的头像url;
	public String gender_type;// ：用户的性别;
	public int birth_year;// 出生年份;
	public String home_province_id;// 故乡省份id;
	public String location_province_id;// 所在省份id;
	public String home_city_id;// 故乡市id;
	public String location_city_id;// 所在市id;
	public String emotional_state;// 感情状况;
	public String description;// 个人介绍;
	public long follower_cnt;// 被关注数量;
	public long following_cnt;// 关注的数量;
	public long visit_cnt;// 被访问的数量
	public String timetable_url;// ：课表url;
	public String code;//短id

	public String prov_name;
	public String city_name;
	public String home_prov_name;
	public String home_city_name;

	
	/**
	 * Returns "single" for EMOTION_STATE_SINGLE, "not single" for EMOTION_STATE_AVAILABLE, and the
	 * private label for anything else, null included.
	 */
	public String getEmotion(){
		 if("EMOTION_STATE_SINGLE".equals(emotional_state)){  
			return "单身";
         }else if ("EMOTION_STATE_AVAILABLE".equals(emotional_state)){  
        	 return "非单身";
         }else{
        	 return "保密";
         }
	}
	
	/**
	 * Same scheme for gender: female, male, and otherwise the private label.
	 */
	public String getGender(){
        if("GENDER_TYPE_FEMALE".equals(gender_type)){  
            return "女";  
        }else if ("GENDER_TYPE_MALE".equals(gender_type)){  
            return "男";  
        }else{
        	return "保密";
        }
	}
	
	/**
	 * Compares with LoginUser's id; TextUtils.equals counts two null ids as a match.
	 */
	public boolean isMe(){
		return TextUtils.equals(id, LoginUser.get().id);
	}
	
	/**
	 * Runs only when dict_map is present. Each of the four place ids is looked up in dict_map
	 * first, taking its name field (an empty string if that field is absent). When the id is not
	 * in dict_map, CityManager.getProv is tried for all four, cities included, and a miss leaves
	 * the name unchanged. A null id skips its lookup.
	 */
	@Override
	public void getExtraData(JSONObject jo) throws Exception {
		if(jo.has("dict_map")){
			JSONObject j = jo.getJSONObject("dict_map");
			JSONObject jj;
			if (location_province_id != null) {
				jj = j.optJSONObject(location_province_id);
				if (jj == null) {
					CityManager.CityBean cb = CityManager.get().getProv(location_province_id);
					if(cb != null){
						prov_name = cb.name;
					}
				}else{
					prov_name = jj.optString("name");
				}
			}
			
			if (location_city_id != null) {
				jj = j.optJSONObject(location_city_id);
				if (jj == null) {
					CityManager.CityBean cb = CityManager.get().getProv(location_city_id);
					if(cb != null){
						city_name = cb.name;
					}
				}else{
					city_name = jj.optString("name");
				}
			}
			
			if (home_province_id != null) {
				jj = j.optJSONObject(home_province_id);
				if (jj == null) {
					CityManager.CityBean cb = CityManager.get().getProv(home_province_id);
					if(cb != null){
						home_prov_name = cb.name;
					}
				}else{
					home_prov_name = jj.optString("name");
				}
			}
			 
			if (home_city_id != null) {
				jj = j.optJSONObject(home_city_id);
				if (jj == null) {
					CityManager.CityBean cb = CityManager.get().getProv(home_city_id);
					if(cb != null){
						home_city_name = cb.name;
					}
				}else{
					home_city_name = jj.optString("name");
				}
			}
			
        	// followed_ids is read from inside dict_map and appended to the shared
        	// Constant.followed_ids; nothing here clears that collection first.
        	if (j.has("followed_ids")) {
				JSONArray ja = j
						.getJSONArray("followed_ids");
				for (int i = 0; i < ja.length(); ++i) {
					Constant.followed_ids.add(ja.getString(i));
				}
			}
		}
	}
}

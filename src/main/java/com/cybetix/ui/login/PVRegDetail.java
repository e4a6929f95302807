/*
 * Registration-detail and profile-edit page: it inflates a form with an avatar image, a nickname
 * field, gender and relationship radio buttons, and three wheels for birth year, city and
 * district. The district wheel is refilled from the chosen city's sub_list whenever the city wheel
 * selects an item. loadCities fills both wheels once CityManager has data, either at creation or
 * when an onCityChanged event arrives. If the stored LoginUser is valid and needs no detail, the
 * form is prefilled. Tapping OK validates the form, then a background task uploads the avatar,
 * patches the profile, rereads it and saves it, and the front half reports the outcome.
 */
package com.cybetix.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.cybetix.AppEventHandler;
import com.cybetix.AppNetUtils;
import com.cybetix.Constant;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.CityManager;
import com.cybetix.beans.CityManager.CityBean;
import com.cybetix.beans.LoginUser;
import com.cybetix.ui.AbsPageView;
import com.cybetix.ui.MainActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.pizidea.imagepicker.AndroidImagePicker;
import com.pizidea.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import mylib.app.BackFrontTask;
import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.app.BaseActivity.EventTypes;
import mylib.app.MyLog;
import mylib.utils.Utils;

import org.json.JSONObject;

public class PVRegDetail extends AbsPageView {
	/**
	 * Minimal wheel adapter over a list supplied later by setData; until then it reports zero
	 * items, but getItem and indexOf read the list directly, so they need data set first.
	 */
	public static class BaseWheelAdapter<T> implements WheelAdapter<T> {
		List<T> data;
		
		public void setData(List<T> list) {
			data=list;
		}

		@Override
		public int getItemsCount() {
			return data==null?0:data.size();
		}

		@Override
		public T getItem(int index) {
			return data.get(index);
		}

		@Override
		public int indexOf(T o) {
			return data.indexOf(o);
		}
		
	}
	ImageView iv_head;
	EditText et_nickname;
	RadioButton rb_male,rb_female,rb_single,rb_not_single,rb_secrete;
	WheelView wheel_birth_year,wheel_loc_city,wheel_loc_dist;
	private BaseWheelAdapter<String> year_adapter=new BaseWheelAdapter<>();
	private BaseWheelAdapter<CityManager.CityBean> city_adapter = new BaseWheelAdapter<>();
	private BaseWheelAdapter<CityManager.CityBean> dist_adapter = new BaseWheelAdapter<>();
	/**
	 * Receives city-change events registered through getEventTypes and fills the wheels only while
	 * the city adapter is still empty, so a later event does not reset the user's choice.
	 */
	AppEventHandler cityChangeHandler = new AppEventHandler(){
		@Override
		public void onCityChanged() {
			if (city_adapter.getItemsCount()==0) {
				loadCities();
			} 
		}
	};
	public PVRegDetail(BaseActivity activity) {
		super(activity);
	}

	@Override
	protected void createMainView(Context ctx) {
		mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_reg_detail, null);
		mMainView.findViewById(R.id.btn_ok).setOnClickListener(this);
		iv_head = (ImageView)mMainView.findViewById(R.id.iv_head);
		iv_head.setOnClickListener(this);
		et_nickname = (EditText)mMainView.findViewById(R.id.et_nickname);
		rb_male = (RadioButton)mMainView.findViewById(R.id.rb_male);
		rb_female = (RadioButton)mMainView.findViewById(R.id.rb_female);
		rb_single = (RadioButton)mMainView.findViewById(R.id.rb_single);
		rb_not_single = (RadioButton)mMainView.findViewById(R.id.rb_not_single);
		rb_secrete = (RadioButton)mMainView.findViewById(R.id.rb_secrete);
		wheel_birth_year = (WheelView)mMainView.findViewById(R.id.wheel_birth_year);
		wheel_loc_city = (WheelView)mMainView.findViewById(R.id.wheel_loc_city);
		wheel_loc_dist = (WheelView)mMainView.findViewById(R.id.wheel_loc_dist);

		// Defaults for a new registration; the prefill step below may override them.
		rb_female.setChecked(true);
		rb_single.setChecked(true);

		wheel_loc_dist.setCyclic(false);
		wheel_loc_city.setCyclic(false);
		wheel_birth_year.setCyclic(false);
		int vis_cnt = 4;
		wheel_birth_year.setItemsVisibleCount(vis_cnt);
		wheel_loc_city.setItemsVisibleCount(vis_cnt);
		wheel_loc_dist.setItemsVisibleCount(vis_cnt);
		float txt_size=17;
		wheel_loc_dist.setTextSize(txt_size);
		wheel_birth_year.setTextSize(txt_size);
		wheel_loc_city.setTextSize(txt_size);
		
		List<String> years = new LinkedList<>();
		// Years 1970 through 2009 give 40 entries, so the wheel starts at index 20, which is 1990.
		for (int i=1970;i<2010;i++) {
			years.add(String.valueOf(i));
		}
		year_adapter.setData(years);
		wheel_birth_year.setAdapter(year_adapter);
		wheel_birth_year.setCurrentItem(years.size()/2);
		
		wheel_loc_dist.setAdapter(dist_adapter);
		wheel_loc_city.setAdapter(city_adapter);
		// Each city selection swaps the district data to that city's sub_list and resets the
		// district wheel to its first item; setAdapter is called again so the wheel picks up the
		// new list.
		wheel_loc_city.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(int index) {
				CityBean cb = city_adapter.getItem(index);
				dist_adapter.setData(cb.sub_list);
				wheel_loc_dist.setAdapter(dist_adapter);
				wheel_loc_dist.setCurrentItem(0);
			}
		});
		loadCities();
		/***************UPDATE MODE****************/
		LoginUser lu = LoginUser.get();
		// Only a valid user whose details are already filled gets the form prefilled; otherwise
		// the defaults above stay.
		if (!lu.valid() || lu.needDetail()) {
			return;
		}
		if (!TextUtils.isEmpty(lu.profile_url)) {
			Glide.with(act).load(lu.profile_url).into(iv_head);
		}
		et_nickname.setText(lu.nick_name);
		String gen = lu.getGender();
		if ("女".equals(gen)) {
			rb_female.setChecked(true);
		} else if ("男".equals(gen)) {
			rb_male.setChecked(true);
		}
		// Any emotional state other than these two values selects the secret button.
		if ("EMOTION_STATE_SINGLE".equals(lu.emotional_state)) {
			rb_single.setChecked(true);
		} else if ("EMOTION_STATE_AVAILABLE".equals(lu.emotional_state)) {
			rb_not_single.setChecked(true);
		} else {
			rb_secrete.setChecked(true);
		}
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode!=Activity.RESULT_OK) {
			return false;
		}
		if (requestCode==12345) {
			AndroidImagePicker.getInstance().getSelectedImages();
		}
		return false;
	}

	@Override
	protected void onClick(int id, View v) {
		if (id==R.id.btn_ok) {
			final String name = et_nickname.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				Utils.toast("请输入昵称");
				et_nickname.requestFocus();
				return;
			}
			// The avatar path is kept as the image view's tag, which onImagePickComplete sets
			// after a crop; without it the form stops here.
			final String head_path = (String)iv_head.getTag();
			if (TextUtils.isEmpty(head_path)) {
				Utils.toast("请选择头像");
				return;
			}
			final boolean is_male = rb_male.isChecked();
			String s;
			if (rb_single.isChecked()) {
				s="EMOTION_STATE_SINGLE";
			} else if (rb_not_single.isChecked()) {
				s="EMOTION_STATE_AVAILABLE";
			} else {
				s="EMOTION_STATE_SECRET";
			}
			final String emo_state=s;
			// The wheels stay empty until the cities have come.
			if (dist_adapter.getItemsCount()==0) {
				Utils.toast("请选择所在地");
				return;
			}
			// Current wheel indexes map straight into the adapters; the province id later comes
			// from the city wheel and the city id from the district wheel.
			final String year = year_adapter.getItem(wheel_birth_year.getCurrentItem());
			final CityBean dist = dist_adapter.getItem(wheel_loc_dist.getCurrentItem());
			final CityBean city = city_adapter.getItem(wheel_loc_city.getCurrentItem());
			act.showProgress();
			// runBack does the network calls off the UI thread and records success in ok; runFront
			// then hides the progress shown above and either leaves LoginActivity for MainActivity
			// or shows a toast.
			BackTask.post(new BackFrontTask(){
				boolean ok = false;
			 	@Override
				public void runFront() {
					act.hideProgress();
					if (ok) {
						LoginUser.get();
						if (act instanceof LoginActivity) {
							act.finish();
							act.startActivity(new Intent(act,MainActivity.class));
						} else {
							Utils.toast("更新成功！");
						}
					} else {
						Utils.toast("更新失败！");
					}
				}
				// A missing file yields null, so no profile_url is sent; otherwise the returned
				// address becomes the new profile_url.
				private String upload(File f) throws Exception {
					if (!f.exists()) {
						return null;
					}
					//上传头像到阿里云，返回地址
					return AppNetUtils.uploadAliyun(f.getAbsolutePath(), "FILE_TYPE_USER_PROFILE");
				}
				@Override
				public void runBack() {
					LoginUser lu = LoginUser.get();
					try {
						String head_url = upload(new File(head_path));
						JSONObject j = new JSONObject();
						j.put("nick_name", name);
						if (!TextUtils.isEmpty(head_url)) {
							//更新头像URL
							j.put("profile_url", head_url);
						}
						j.put("gender_type", is_male?"GENDER_TYPE_MALE":"GENDER_TYPE_FEMALE");
						j.put("birth_year", year);
						j.put("location_province_id", city.id);
						j.put("location_city_id", dist.id);
						j.put("emotional_state", emo_state);
						AppNetUtils.doHttp("rpc/forum/me/info",j.toString(),"patch");
						//再打开详情，刷新缓存
						JSONObject juinfo = AppNetUtils.doGet("rpc/forum/me/info");
						// The reread profile replaces the user object, so refresh_token and phone
						// are carried over from the old one, and the old id is kept when the
						// response has none.
						String token = lu.refresh_token;
						String fphone = lu.phone;
						String id = lu.id;
						lu = Constant.gson.fromJson(juinfo.toString(), LoginUser.class);
						lu.refresh_token=token;
						lu.phone = fphone;
						if (TextUtils.isEmpty(lu.id)) {
							lu.id = id;
						}
						lu.getExtraData(juinfo);
						lu.save();
						ok = true;
					} catch (Exception ex) {
						MyLog.LOGE(ex);
						ok = false;
					}
				}
				
			});
		} else if (id==R.id.iv_head) {
			// Picks an image and crops it at size 256; the callback writes the bitmap as JPEG at
			// quality 100 to head.jpg in the external cache dir, overwriting any earlier one, then
			// passes it through onImagePickComplete.
			AndroidImagePicker.getInstance().pickAndCrop(act, true,256,new AndroidImagePicker.OnImageCropCompleteListener() {
				@Override
				public void onImageCropComplete(Bitmap bmp, float ratio) {
					File f = act.getExternalCacheDir();
					File tmp=new File(f.getAbsolutePath()+"/head.jpg");
					try {
						try (OutputStream out=new FileOutputStream(tmp)) {
							bmp.compress(Bitmap.CompressFormat.JPEG,100 , out);
						}
						ImageItem ii = new ImageItem(tmp.getAbsolutePath(),"",0L);
						List<ImageItem> l = new LinkedList<>();
						l.add(ii);
						MyLog.LOGD(ii.path);
						this.onImagePickComplete(l);
					} catch (Exception ex) {
						MyLog.LOGE(ex);
						Utils.toast("无法获取头像");
					}
				}
				public void onImagePickComplete(List<ImageItem> items) {
					if (items!=null && items.size()>0) {
						String path = items.get(0).path;
						// Memory and disk caches are skipped because the file name is always
						// head.jpg, so a cached copy could show the previous avatar.
						Glide.with(act).load("file://"+path).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(iv_head);
						iv_head.setTag(path);
					}
				}
			});
		}
	}
	/**
	 * When CityManager has no cities yet it starts loadData and returns, leaving the wheels to
	 * cityChangeHandler; otherwise the first city and its districts are shown.
	 */
	private void loadCities() {
		List<CityBean> cities = CityManager.get().city_list;
		if (cities==null || cities.isEmpty()) {
			CityManager.get().loadData();
		} else {
			city_adapter.setData(cities);
			wheel_loc_city.setAdapter(city_adapter);
			wheel_loc_city.setCurrentItem(0);
			dist_adapter.setData(cities.get(0).sub_list);
			wheel_loc_dist.setAdapter(dist_adapter);
		}
	}
	@Override
	protected EventTypes getEventTypes() {
		// Subscribes cityChangeHandler to onCityChanged so city data loaded after creation reaches
		// the wheels.
		return new EventTypes(new Enum[]{AppEventHandler.AppEvent.onCityChanged},cityChangeHandler);
	}

}

/*
 * Edits the logged-in user's profile. createMainView fills the form from LoginUser, and onClick
 * drives the pickers for the avatar crop, the province/city wheels, the birth-year wheel, the
 * description page and the school list. Picker results are held in fields (head_path, new_prov and
 * its siblings, new_desp, the birth-year tag) and only reach the server when onDetach runs on the
 * last show and posts one background task. The educations list and edu_container's child rows are
 * kept aligned by index: onAttach loads the list once from rpc/forum/me/info and updateEducation
 * rebinds rows from it. Deleting a school that has a server id is the one edit sent at once.
 */
package com.cybetix.ui.me;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cybetix.AppBackTask;
import com.cybetix.AppNetUtils;
import com.cybetix.Constant;
import com.cybetix.ResultCallback;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.CityManager;
import com.cybetix.beans.EducationBean;
import com.cybetix.beans.LoginUser;
import com.cybetix.im.IMManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.contrarywind.listener.OnItemSelectedListener;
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
import mylib.app.MyLog;
import mylib.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PVMeEdit extends AbsPVButtomSelector {
    ViewGroup edu_container;
    ImageView iv_head;
    EditText et_nickname;
    RadioButton rb_male, rb_female;

    RadioButton rb_secrete, rb_single, rb_not_single;
    TextView tv_desp, tv_hometown;
    TextView tv_birth_year;
    TextView tv_location;

    /**
     * Choices made in the province/city picker; each stays null until the user confirms one, and
     * onDetach only sends the ids of the non-null ones.
     */
    private CityManager.CityBean new_prov, new_city, new_home_prov, new_home_city;

    public PVMeEdit(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void createMainView(Context ctx) {
        // The five buttons and the avatar route through this class's onClick(int, View), which
        // dispatches on the view id.
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_me_edit, null);

        for (int id : new int[]{R.id.btn_add_school, R.id.btn_modify_birth, R.id.btn_modify_loc, R.id.btn_modify_hometown, R.id.btn_modify_desp}) {
            mMainView.findViewById(id).setOnClickListener(this);
        }

        edu_container = (ViewGroup) mMainView.findViewById(R.id.edu_container);
        iv_head = (ImageView) mMainView.findViewById(R.id.iv_head);
        iv_head.setOnClickListener(this);

        et_nickname = (EditText) mMainView.findViewById(R.id.et_nickname);

        rb_male = (RadioButton) mMainView.findViewById(R.id.rb_male);
        rb_female = (RadioButton) mMainView.findViewById(R.id.rb_female);

        rb_single = (RadioButton) mMainView.findViewById(R.id.rb_single);
        rb_not_single = (RadioButton) mMainView.findViewById(R.id.rb_not_single);
        rb_secrete = (RadioButton) mMainView.findViewById(R.id.rb_secrete);

        // createBottom comes from the base class and presumably sets up the bottom wheel panel
        // (wheel1, wheel2, sel_ok, adapters) that the pickers in onClick reuse.
        createBottom();

        tv_desp = (TextView) mMainView.findViewById(R.id.tv_desp);
        tv_birth_year = (TextView) mMainView.findViewById(R.id.tv_birth_year);

        tv_location = (TextView) mMainView.findViewById(R.id.tv_location);
        tv_hometown = (TextView) mMainView.findViewById(R.id.tv_hometown);

        LoginUser lu = LoginUser.get();

        tv_birth_year.setText(String.valueOf(lu.birth_year));
        // The Integer tag, not the displayed text, is the source of truth for the year: onDetach
        // casts it back and the year picker overwrites both together.
        tv_birth_year.setTag(lu.birth_year);

        // Null names become empty strings so the label reads as just a space, e.g. "Zhejiang "
        // when only the province is set, instead of "null".
        String hp = lu.home_prov_name == null ? "" : lu.home_prov_name;
        String hc = lu.home_city_name == null ? "" : lu.home_city_name;
        tv_hometown.setText(hp + " " + hc);

        hp = lu.prov_name == null ? "" : lu.prov_name;
        hc = lu.city_name == null ? "" : lu.city_name;
        tv_location.setText(hp + " " + hc);


        tv_desp.setText(lu.description);
        // new_desp starts as the stored description so that onDetach resends the current value
        // when the user never opens the description editor.
        new_desp = lu.description;

        if (!TextUtils.isEmpty(lu.profile_url)) {
            Glide.with(act).load(lu.profile_url).into(iv_head);
        }

        et_nickname.setText(lu.nick_name);
        String gen = lu.getGender();

        // Any gender string other than these two labels leaves both radio buttons unchecked, and
        // onDetach then sends no gender field.
        if ("女".equals(gen)) {
            rb_female.setChecked(true);
        } else if ("男".equals(gen)) {
            rb_male.setChecked(true);
        }

        // Any value other than the two known states, including null, falls back to the secret
        // option.
        if ("EMOTION_STATE_SINGLE".equals(lu.emotional_state)) {
            rb_single.setChecked(true);
        } else if ("EMOTION_STATE_AVAILABLE".equals(lu.emotional_state)) {
            rb_not_single.setChecked(true);
        } else {
            rb_secrete.setChecked(true);
        }

        tv_desp.setText(lu.description);
    }

    /**
     * Local path of the freshly cropped avatar; null means the avatar was not changed, so onDetach
     * skips the upload.
     */
    String head_path;

    /**
     * Set by add, modify and server-side delete of a school; it makes onDetach post the whole list
     * and refresh the education line on PVUserInfo.
     */
    private boolean edu_changed = false;

    @Override
    public void onDetach(boolean lastShow) {
        super.onDetach(lastShow);
        // Work happens only when the page is leaving for good. Form values are read here on the UI
        // thread and captured as finals because runBack runs off that thread.
        if (lastShow) {
            final String name = et_nickname.getText().toString().trim();
            final boolean is_male = rb_male.isChecked();
            final boolean is_female = rb_female.isChecked();
            final String emo_state = rb_single.isChecked() ? "EMOTION_STATE_SINGLE" :
                    (rb_not_single.isChecked() ? "EMOTION_STATE_AVAILABLE" : "EMOTION_STATE_SECRET");
            // The unboxing cast requires the tag set in createMainView or the year picker to be
            // present.
            final int year = (Integer) tv_birth_year.getTag();

            BackTask.post(new BackFrontTask() {
                // Written by runBack and read by runFront; it stays false if any step of the save
                // throws.
                boolean ok = false;

                private String upload(File f) throws Exception {
                    // A missing file yields null, so no profile_url is added and the old avatar
                    // URL is kept.
                    if (!f.exists()) return null;
                    return AppNetUtils.uploadAliyun(f.getAbsolutePath(), "FILE_TYPE_USER_PROFILE");
                }

                @Override
                public void runFront() {
                    // Runs after runBack. The education summary on an open PVUserInfo page is
                    // refreshed only when the save succeeded and the school list was edited, using
                    // the first entry because new schools are inserted at index 0.
                    if (ok && edu_changed) {
                        PVUserInfo pv = (PVUserInfo) act.getPVC().findPV(PVUserInfo.class);
                        if (pv != null) {
                            EducationBean eb = null;
                            if (educations != null && !educations.isEmpty()) {
                                eb = educations.get(0);
                            }

                            if (eb == null) {
                                pv.tv_edu_info.setText(null);
                            } else {
                                pv.tv_edu_info.setText(eb.university_name + " " + eb.getDegree() + "\n" + eb.major + " " + eb.start_year + " - " + eb.end_year);
                            }
                        }
                    }
                }

                // Sends the full current list in one POST, not a diff. Each entry is serialised
                // with Gson and numbered by list position, e.g. three schools get seq 1, 2, 3,
                // with the newest added school first.
                private void uploadEdu() throws Exception {
                    JSONObject jo = new JSONObject();
                    JSONArray ja = new JSONArray();
                    int seq = 1;
                    for (EducationBean eb : educations) {
                        String json = Constant.gson.toJson(eb);
                        JSONObject jj = new JSONObject(json);
                        jj.put("seq", seq++);
                        ja.put(jj);
                    }

                    jo.put("data", ja);
                    AppNetUtils.doHttp("rpc/forum/me/educations", jo.toString(), "post");
                }

                @Override
                public void runBack() {
                    String head_url = null;
                    LoginUser lu = LoginUser.get();

                    try {
                        // Schools are posted before the avatar and profile patch, so a failure
                        // there aborts the rest of the save and skips the whole catch-free path.
                        if (edu_changed) {
                            uploadEdu();
                        }

                        if (head_path != null) {
                            head_url = upload(new File(head_path));
                        }

                        // Builds the PATCH body; optional fields (gender, avatar, location and
                        // hometown ids) are added only when there is a value, so the server keeps
                        // its existing value for them.
                        JSONObject j = new JSONObject();
                        j.put("nick_name", name);

                        // Gender is written under both genderType and gender_type, and emotional
                        // state under both emotionalState and emotional_state, with the same
                        // values.
                        if (is_male) {
                            j.put("genderType", "GENDER_TYPE_MALE");
                        } else if (is_female) {
                            j.put("genderType", "GENDER_TYPE_FEMALE");
                        }

                        // The secret state is not written under emotionalState, but it is still
                        // sent under emotional_state below.
                        if ("EMOTION_STATE_SINGLE".equals(emo_state)) {
                            j.put("emotionalState", "EMOTION_STATE_SINGLE");
                        } else if ("EMOTION_STATE_AVAILABLE".equals(emo_state)) {
                            j.put("emotionalState", "EMOTION_STATE_AVAILABLE");
                        }

                        if (!TextUtils.isEmpty(head_url)) {
                            j.put("profile_url", head_url);
                        }

                        if (is_male || is_female) {
                            j.put("gender_type", is_male ? "GENDER_TYPE_MALE" : "GENDER_TYPE_FEMALE");
                        }
                        // birth_year is always sent, even when the user never touched the year
                        // picker.
                        j.put("birth_year", year);
                        if (new_prov != null) {
                            j.put("location_province_id", new_prov.id);
                        }

                        if (new_city != null) {
                            j.put("location_city_id", new_city.id);
                        }

                        if (new_home_prov != null) {
                            j.put("home_province_id", new_home_prov.id);
                        }

                        if (new_home_city != null) {
                            j.put("home_city_id", new_home_city.id);
                        }

                        j.put("emotional_state", emo_state);

                        j.put("description", new_desp);

                        // After patching, the profile is read back so the local copy reflects what
                        // the server stored rather than what was sent.
                        AppNetUtils.doHttp("rpc/forum/me/info", j.toString(), "patch");

                        JSONObject juinfo = AppNetUtils.doGet("rpc/forum/me/info");
                        // refresh_token, phone and id are copied out before replacing the user
                        // object, because the info response may not carry them; they are restored
                        // below, with id restored only when the response lacks one.
                        String token = lu.refresh_token;
                        String fphone = lu.phone;
                        String id = lu.id;
                        lu = Constant.gson.fromJson(juinfo.toString(), LoginUser.class);
                        lu.refresh_token = token;
                        lu.phone = fphone;
                        // The uploaded URL wins over whatever the info response returned for
                        // profile_url.
                        if (head_url != null) {
                            lu.profile_url = head_url;
                        }

                        // Flag for other screens that the cached user changed; it is raised before
                        // the save itself completes.
                        Constant.user_changed = true;
                        if (TextUtils.isEmpty(lu.id)) {
                            lu.id = id;
                        }
                        // getExtraData picks further fields from the raw JSON before save(true)
                        // persists the new user object.
                        lu.getExtraData(juinfo);
                        lu.save(true);

                        // Pushes the new profile to the IM layer; ok is set only after every step
                        // above has succeeded.
                        IMManager.get().updateMyProfile();
                        ok = true;
                    } catch (Exception e) {
                        MyLog.LOGE(e);
                        ok = false;
                    }
                }
            });
        }
    }

    /**
     * Description to send on detach; replaced when PVMeDesp returns a result.
     */
    String new_desp;

    @Override
    protected void onClick(int id, View v) {
        LoginUser lu = LoginUser.get();

        // Listeners from a previously opened picker are cleared on every click so that the year
        // handler cannot fire inside the city picker or the reverse; each branch installs its own.
        sel_ok.setOnClickListener(null);
        wheel1.setOnItemSelectedListener(null);

        if (id == R.id.iv_head) {
            // Crops to 256 and receives a Bitmap, which is written to a file so the same
            // path-based code used for picked images can take it.
            AndroidImagePicker.getInstance().pickAndCrop(act, true, 256, new AndroidImagePicker.OnImageCropCompleteListener() {
                @Override
                public void onImageCropComplete(Bitmap bmp, float ratio) {
                    File f = act.getExternalCacheDir();

                    // The same file name is reused on every crop, so each new avatar overwrites
                    // the previous temporary file.
                    File tmp = new File(f.getAbsolutePath() + "/head.jpg");
                    try {
                        try (OutputStream out = new FileOutputStream(tmp)) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        }

                        ImageItem ii = new ImageItem(tmp.getAbsolutePath(), "", 0);

                        List<ImageItem> l = new LinkedList<>();
                        l.add(ii);
                        MyLog.LOGD(ii.path);
                        onImagePickComplete(l);
                    } catch (Exception e) {
                        MyLog.LOGE(e);
                        Utils.toast("无法获取头像");
                    }
                }

                public void onImagePickComplete(List<ImageItem> items) {
                    if (items != null && items.size() > 0) {
                        String path = items.get(0).path;

                        // Memory and disk caches are bypassed because head.jpg keeps the same path
                        // across picks, and a cached copy would show the old image.
                        Glide.with(act).load("file://" + path).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(iv_head);
                        head_path = path;
                    }
                }
            });
        } else if (R.id.btn_modify_loc == id || R.id.btn_modify_hometown == id) {
            List<CityManager.CityBean> cities = CityManager.get().city_list;
            // Without a loaded city list the picker is not opened at all.
            if (cities == null || cities.isEmpty()) return;

            // Captured so the shared confirm handler knows whether to fill the current location or
            // the hometown.
            final boolean is_loc = R.id.btn_modify_loc == id;
            showBottom(true, "选择省份", "选择城市");

            wheel2.setVisibility(View.VISIBLE);
            tv_title2.setVisibility(View.VISIBLE);

            // Opens on the first province and its cities; moving the province wheel reloads wheel2
            // with that province's sub_list and resets it to its first city.
            adapter1.setData(cities);
            wheel1.setAdapter(adapter1);
            wheel1.setCurrentItem(0);

            adapter2.setData(cities.get(0).sub_list);
            wheel2.setAdapter(adapter2);

            wheel1.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index) {
                    CityManager.CityBean cb = (CityManager.CityBean) adapter1.getItem(index);

                    adapter2.setData(cb.sub_list);
                    wheel2.setAdapter(adapter2);
                    wheel2.setCurrentItem(0);
                }
            });

            View.OnClickListener c = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();

                    // Only btn_ok commits: the items under both wheels are stored as the pending
                    // choice and shown, and the panel is closed.
                    if (id == R.id.btn_ok) {
                        if (is_loc) {
                            new_prov = (CityManager.CityBean) adapter1.getItem(wheel1.getCurrentItem());
                            new_city = (CityManager.CityBean) adapter2.getItem(wheel2.getCurrentItem());

                            tv_location.setText(new_prov.name + " " + new_city.name);
                        } else {
                            new_home_prov = (CityManager.CityBean) adapter1.getItem(wheel1.getCurrentItem());
                            new_home_city = (CityManager.CityBean) adapter2.getItem(wheel2.getCurrentItem());

                            tv_hometown.setText(new_home_prov.name + " " + new_home_city.name);
                        }

                        showBottom(false, null, null);
                    }
                }
            };

            sel_ok.setOnClickListener(c);
        } else if (R.id.btn_modify_birth == id) {
            showBottom(true, "选择年份", null);

            // The year picker is single-column, so the second wheel and its title are hidden.
            wheel2.setVisibility(View.GONE);
            tv_title2.setVisibility(View.GONE);

            // Years 1970 to 2009 map to wheel index year - 1970, e.g. 1995 sits at index 25. A
            // stored year outside that range leaves sel at -1, and the wheel position is not set.
            List<String> years = new LinkedList<>();

            int sel = -1;
            for (int i = 1970; i < 2010; i++) {
                years.add(String.valueOf(i));
                if (i == lu.birth_year) {
                    sel = i;
                }
            }

            adapter1.setData(years);

            if (sel >= 1970) {
                wheel1.setCurrentItem(sel - 1970);
            }

            View.OnClickListener c = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();

                    if (id == R.id.btn_ok) {
                        // Maps the index back to a year, e.g. index 25 gives 1995, and updates
                        // both the label and the Integer tag read by onDetach.
                        int new_birth_year = wheel1.getCurrentItem() + 1970;
                        tv_birth_year.setText(String.valueOf(new_birth_year));
                        tv_birth_year.setTag(new_birth_year);
                        showBottom(false, null, null);
                    }
                }
            };

            sel_ok.setOnClickListener(c);
        } else if (R.id.btn_cancel == id) {
            showBottom(false, null, null);
        } else if (R.id.btn_modify_desp == id) {
            // PVMeDesp opens on the stored description, not on new_desp, and hands its result back
            // through ret in onOk.
            act.getPVC().push(new PVMeDesp(act, lu.description, new ResultCallback() {
                @Override
                public void onOk() {
                    new_desp = (String) ret;
                    tv_desp.setText(new_desp);
                }
            }));
        } else if (R.id.btn_add_school == id) {
            // The list is capped at 10 entries.
            if (educations.size() >= 10) {
                Utils.toast("最多限制10个大学");
                return;
            }

            // A placeholder with no id is added at the top. It exists only locally until onDetach
            // posts the list, and updateEducation shifts the existing rows down by rebinding each
            // row by position.
            EducationBean eb = new EducationBean();
            eb.university_name = "未填写大学";
            educations.add(0, eb);

            edu_changed = true;

            updateEducation();
        } else if (R.id.btn_modify == id || R.id.btn_del == id) {
            // Row buttons carry their holder as a tag; vh.eb is the bean bound to that row.
            final EducationBean.AddSchoolViewHolder vh = (EducationBean.AddSchoolViewHolder) v.getTag();
            if (vh.eb == null) return;

            if (R.id.btn_del == id) {
                // The index is taken when the dialog opens and is used on confirm to remove the
                // bean and the view at the same position, keeping list and rows aligned.
                final int idx = educations.indexOf(vh.eb);
                if (idx >= 0) {
                    new AlertDialog.Builder(act)
                            .setTitle(com.tencent.imsdk.R.string.app_name)
                            .setMessage("真的要删除吗？").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A school without a server id was never saved, so it is removed
                            // locally with no request.
                            if (TextUtils.isEmpty(vh.eb.id)) {
                                educations.remove(idx);
                                edu_container.removeViewAt(idx);
                            } else {
                                // Saved schools are deleted on the server first; the local list
                                // and row are removed only in onOk after that request succeeds.
                                act.showProgress();
                                BackTask.post(new AppBackTask(act) {
                                    @Override
                                    public void parseJson(JSONObject j) throws Exception {

                                    }

                                    @Override
                                    public String getHttpMethod() {
                                        return "delete";
                                    }

                                    @Override
                                    public String getURL() {
                                        return "rpc/forum/me/educations/" + vh.eb.id;
                                    }

                                    @Override
                                    protected void onOk() {
                                        educations.remove(idx);
                                        edu_container.removeViewAt(idx);

                                        edu_changed = true;
                                    }
                                });
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
                }
            } else {
                // The edit page changes vh.eb in place, so on success the row is just redrawn from
                // the same bean and the list is marked changed.
                act.getPVC().push(new PVMeModifySchool(act, vh.eb, new ResultCallback() {
                    @Override
                    public void onOk() {
                        edu_changed = true;
                        vh.update(vh.eb);
                    }
                }));
            }
        } else {
            super.onClick(id, v);
        }
    }

    /**
     * Ordered school list shared by the UI thread and the save task; index i matches child i of
     * edu_container.
     */
    final List<EducationBean> educations = new LinkedList<>();

    /**
     * Rebinds rows in place: existing child views are reused by position, missing ones are
     * inflated and wired to this click handler, and surplus trailing views are removed. For
     * example, with 3 rows and 2 beans, rows 0 and 1 are rebound and row 2 is removed.
     */
    void updateEducation() {
        if (educations == null) return;

        LayoutInflater li = LayoutInflater.from(act);
        int idx = 0;
        while (idx < educations.size()) {
            View v;
            EducationBean.AddSchoolViewHolder vh;

            if (idx < edu_container.getChildCount()) {
                v = edu_container.getChildAt(idx);
            } else {
                v = li.inflate(R.layout.item_add_school, null);
                vh = new EducationBean.AddSchoolViewHolder(v);
                edu_container.addView(v);
                vh.btn_modify.setOnClickListener(this);
                vh.btn_del.setOnClickListener(this);
            }

            // Reused and new rows both get their holder back from the view tag, so binding code is
            // shared.
            vh = (EducationBean.AddSchoolViewHolder) v.getTag();
            EducationBean eb = educations.get(idx);
            vh.update(eb);
            idx++;
        }

        // Removes from the end so that the indexes of the views still kept do not shift.
        while (idx < edu_container.getChildCount()) {
            edu_container.removeViewAt(edu_container.getChildCount() - 1);
        }
    }

    final String init_nick = LoginUser.get().nick_name;


    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);

        // Schools are loaded only on the first show; later shows keep any local edits.
        if (firstShow) {
            BackTask.post(new AppBackTask(null) {
                List<EducationBean> tmp_list;

                @Override
                public String getHttpMethod() {
                    return "get";
                }

                @Override
                public void parseJson(JSONObject j) throws Exception {
                    // Parsing runs off the UI thread into a temporary list, so the shared list is
                    // only touched in onOk.
                    if (j.has("educations")) {
                        JSONArray ja = j.getJSONArray("educations");
                        tmp_list = new LinkedList<>();

                        for (int i = 0; i < ja.length(); i++) {
                            EducationBean eb = Constant.gson.fromJson(ja.getJSONObject(i).toString(), EducationBean.class);
                            tmp_list.add(eb);
                        }
                    }
                }

                @Override
                public String getURL() {
                    return "rpc/forum/me/info";
                }

                // A response without an educations key leaves tmp_list null, so the current list
                // and rows stay as they are.
                @Override
                protected void onOk() {
                    if (tmp_list != null) {
                        educations.clear();
                        educations.addAll(tmp_list);
                        updateEducation();
                    }
                }
            });
        }
    }
}

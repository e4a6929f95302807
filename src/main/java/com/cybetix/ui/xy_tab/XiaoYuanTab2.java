/*
 * Shows a tab of schools grouped by province: a row of province labels in xiaoyuan_container above
 * a ListView of the selected province's schools. refreshData fetches the whole school list in the
 * background, groups it by province id into prov_school_map, then calls updateCity to build one
 * label per province and select the first. Clicking a label goes through onClick, which highlights
 * it and hands that province's list to the adapter. Clicking a row's button either opens the login
 * screen, exits a joined school or opens the join page. cur_city is shared by updateCity and
 * onClick and is reset before each new selection.
 */
package com.cybetix.ui.xy_tab;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cybetix.AppBackTask;
import com.cybetix.Constant;
import com.cybetix.ResultCallback;
import com.cybetix.TheApp;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.CityManager;
import com.cybetix.beans.ItemShcoolViewHolder;
import com.cybetix.beans.LoginUser;
import com.cybetix.beans.MySchoolInfo;
import com.cybetix.beans.SchoolBean;
import com.cybetix.ui.IDataLoader;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.PVAddToSchool;
import com.cybetix.ui.PVManager;
import com.cybetix.ui.login.LoginActivity;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mylib.app.BackTask;
import mylib.app.MyLog;
import mylib.ui.list.AbstractAdapter;
import mylib.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class XiaoYuanTab2 implements IDataLoader, View.OnClickListener {

    public final View main_view;
    ViewGroup xiaoyuan_container;
    final ListView list_view;
    final MainActivity act;
    /**
     * Province to its schools; a TreeMap, so the tab order follows CityBean's key ordering. It is
     * replaced only in the fetch's onOk and read by updateCity and selCity.
     */
    final Map<CityManager.CityBean, List<SchoolBean>> prov_school_map = new TreeMap<>();
    /**
     * Each row's button carries its SchoolBean as tag and sends clicks to this tab's onClick.
     */
    public AbstractAdapter<SchoolBean> adapter = new AbstractAdapter<SchoolBean>() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a freshly inflated row gets a holder and a listener; recycled rows keep theirs,
            // so the holder is read back from the view's tag below and must be stored there when
            // it is built.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_school, null);
                ItemShcoolViewHolder vh = new ItemShcoolViewHolder(convertView);
                vh.btn_add.setOnClickListener(XiaoYuanTab2.this);
            }

            ItemShcoolViewHolder vh = (ItemShcoolViewHolder) convertView.getTag();
            SchoolBean sb = getItem(position);
            vh.tv_title.setText(sb.name);
            vh.tv_content.setText(sb.announcement);
            // The button label is worked out from MySchoolInfo on every bind, so
            // notifyDataSetChanged after joining or exiting refreshes it.
            if (MySchoolInfo.get().isSchoolAdded(sb.id)) {
                vh.btn_add.setText("退出");
            } else {
                vh.btn_add.setText("加入");
            }
            // onClick reads this tag to learn which school the button belongs to.
            vh.btn_add.setTag(sb);

            Glide.with(parent.getContext()).load(sb.profile_url).placeholder(R.drawable.ic_app).into(vh.iv_logo);
            return vh.root;
        }
    };

    public XiaoYuanTab2(MainActivity act) {
        this.act = act;
        this.main_view = LayoutInflater.from(act).inflate(R.layout.xiaoyuan_tab2, null);
        xiaoyuan_container = main_view.findViewById(R.id.xiaoyuan_container);
        list_view = main_view.findViewById(R.id.list_view);
        list_view.setAdapter(adapter);
        updateCity();
    }

    /**
     * Rebuilds the province labels in map order, reusing existing children by index and inflating
     * new ones only when there are more provinces than children; each label is reset to the
     * unselected look.
     */
    private void updateCity() {

        int idx = 0;
        LayoutInflater li = LayoutInflater.from(main_view.getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dip2px(45));
        for (CityManager.CityBean city : prov_school_map.keySet()) {
            TextView v;
            if (idx >= xiaoyuan_container.getChildCount()) {
                v = (TextView) li.inflate(R.layout.item_txt, null);
                xiaoyuan_container.addView(v, lp);
            } else {
                v = (TextView) xiaoyuan_container.getChildAt(idx);
            }
            v.setSelected(false);
            v.setTextColor(TheApp.sInst.getResources().getColor(R.color.txt_unsel));

            v.setText(city.name);
            v.setTag(city);
            v.setOnClickListener(this);
            ++idx;
        }

        // Clearing cur_city first lets the click below pass the same-view guard in onClick, so
        // after a reload child 0 is selected again and its list reloaded even if it was already
        // the selected label.
        cur_city = null;
        if (xiaoyuan_container != null && xiaoyuan_container.getChildCount() > 0) {
            onClick(xiaoyuan_container.getChildAt(0));
        }

    }

    TextView cur_city;
    /**
     * The adapter gets the list stored in prov_school_map for this province.
     */
    private void selCity(CityManager.CityBean cb) {
        List<SchoolBean> l = prov_school_map.get(cb);
        adapter.setData(l);
    }

    @Override
    public void onClick(View v) {


        // Clicking the province that is already highlighted does nothing.
        if (v == cur_city) return;

        int id = v.getId();
        Object o = v.getTag();
        if (R.id.btn_add == id) {
            // click add
            LoginUser lu = LoginUser.get();
            // Without a valid login, nothing is joined or exited; the login screen is started
            // instead.
            if (!lu.valid()) {
                Intent i = new Intent(act, LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                act.startActivity(i);
            } else {
                SchoolBean sb = (SchoolBean) o;
                // A joined school is left through doExit with the user's own record for it;
                // otherwise the join page is pushed with a callback that does nothing on success.
                if (MySchoolInfo.get().isSchoolAdded(sb.id)) {
                    PVManager.doExit(act, MySchoolInfo.get().getMySchool(sb));
                } else {
                    act.getPVC().push(new PVAddToSchool(act, sb, new ResultCallback() {
                        @Override
                        public void onOk() {
                        }
                    }));
                }
            }
            return;
        } else if (o != null && o instanceof CityManager.CityBean) {
            if (v instanceof TextView) {
                if (cur_city != null) {
                    cur_city.setSelected(false);
                    cur_city.setTextColor(TheApp.sInst.getResources().getColor(R.color.txt_unsel));
                    cur_city.setTypeface(Typeface.DEFAULT);
                }
                cur_city = (TextView) v;
                cur_city.setTypeface(Typeface.DEFAULT_BOLD);
                cur_city.setTextColor(TheApp.sInst.getResources().getColor(R.color.txt_sel));
                cur_city.setSelected(true);
                selCity((CityManager.CityBean) o);
            }
        }
    }

    @Override
    public void refreshData() {

        // Once data is loaded, later refreshes only re-bind rows, which updates the join and exit
        // labels; the fetch runs again only while the map is empty, for example when the last
        // reply held no usable schools.
        if (!prov_school_map.isEmpty()) {
            adapter.notifyDataSetChanged();
            return;
        }

        BackTask.post(new AppBackTask(null) {

            // Parsing fills this task-local map; prov_school_map is changed only in onOk.
            final Map<CityManager.CityBean, List<SchoolBean>> map = new TreeMap<>();

            @Override
            public String getHttpMethod() {
                return "get";
            }

            @Override
            public void parseJson(JSONObject j) throws Exception {
                // Without dict_map, data is never read and the map stays empty.
                JSONObject dict_map = j.optJSONObject("dict_map");
                if (dict_map != null) {
                    // Province id to bean; when an id appears more than once, the last entry wins.
                    Map<String, CityManager.CityBean> id2city = new TreeMap<>();
                    Iterator<String> keys = dict_map.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject jo = dict_map.getJSONObject(key);
                        CityManager.CityBean cb = Constant.gson.fromJson(jo.toString(), CityManager.CityBean.class);
                        id2city.put(cb.id, cb);
                    }

                    JSONArray ja = j.getJSONArray("data");
                    List<SchoolBean> sc_list = Constant.gson.fromJson(ja.toString(), new TypeToken<List<SchoolBean>>() {
                    }.getType());
                    // Schools whose province_id has no entry in dict_map are logged and dropped,
                    // so they appear under no tab.
                    for (SchoolBean sb : sc_list) {
                        CityManager.CityBean cb = id2city.get(sb.province_id);
                        if (cb == null) {
                            MyLog.LOGW("school without cb, ignore: " + sb.name + " -> " + sb.province_id);
                        } else {
                            List<SchoolBean> l = map.get(cb);
                            if (l == null) {
                                l = new LinkedList<>();
                                map.put(cb, l);
                            }
                            l.add(sb);
                        }
                    }
                }


            }

            @Override
            public String getURL() {
                // One page starting at index 0 with room for up to 10000 schools, so the whole
                // list comes in a single request.
                return "/rpc/forum/universities?pagination.idx=0&pagination.size=10000";
            }

            @Override
            protected void onOk() {
                // 直接清空数据
                // Replaces all previous contents rather than merging.
                prov_school_map.clear();
                for (CityManager.CityBean key : map.keySet()) {
                    prov_school_map.put(key, map.get(key));
                }
                // Rebuilding the tabs also selects the first province, so the list shows its
                // schools right away.
                updateCity();
            }
        });
    }
}

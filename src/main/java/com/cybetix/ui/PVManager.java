/*
 * Manages the user's membership in one school: an editable identity field, the school's admin list
 * and buttons to save the identity, open the member detail page or leave the school. On first
 * attach the admins are fetched in the background and shown with the row binder from
 * PVManagerDetail. Saving posts the trimmed identity, then updates the bean and reports to the
 * callback with ret set to "identity". doExit is static and needs only an activity and a bean: it
 * asks for confirmation, calls the leave endpoint, removes the school from the shared MySchoolInfo
 * and pops a page when more than one is stacked.
 */
package com.cybetix.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cybetix.AppBackTask;
import com.cybetix.AppNetUtils;
import com.cybetix.Constant;
import com.cybetix.ResultCallback;
import com.cybetix.beans.MySchoolBean;
import com.cybetix.beans.MySchoolInfo;
import com.cybetix.beans.SchoolIdentiBean;
import com.tencent.imsdk.R;

import mylib.app.BackTask;
import java.util.ArrayList;
import java.util.List;

import mylib.app.BaseActivity;
import mylib.ui.list.AbstractAdapter;
import mylib.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PVManager extends AbsPageView {

    /**
     * The membership shown here; its identity field is overwritten after a successful save.
     */
    final MySchoolBean school_bean;
    /**
     * Told of a successful identity save, with ret set to "identity" before onOk.
     */
    final ResultCallback callback;

    TextView et_identi;
    ListView list_view;

    public PVManager(BaseActivity mainActivity, MySchoolBean schoolBean, ResultCallback callback) {
        super(mainActivity);
        this.school_bean= schoolBean;
        this.callback= callback;
    }

    @Override
    protected void createMainView(Context context) {
        // App resources are named in full because the imported R is another library's resource
        // class, used for the dialog title in doExit.
        mMainView= LayoutInflater.from(context).inflate(com.cybetix.android.bshd.R.layout.pv_manager, null);
        et_identi= mMainView.findViewById(com.cybetix.android.bshd.R.id.et_identi);
        list_view= mMainView.findViewById(com.cybetix.android.bshd.R.id.list_view);

        // Prefills the field with the identity currently stored on the bean.
        et_identi.setText(school_bean.identity);

        mMainView.findViewById(com.cybetix.android.bshd.R.id.tv_save).setOnClickListener(this);
        mMainView.findViewById(com.cybetix.android.bshd.R.id.tv_manager).setOnClickListener(this);
        mMainView.findViewById(com.cybetix.android.bshd.R.id.tv_exit).setOnClickListener(this);

        // The empty view shows while no adapter is set or when the admin list has no rows.
        list_view.setEmptyView(mMainView.findViewById(android.R.id.empty));
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);

        if (firstShow) {
            // Runs once on first show. It asks for index 0 with page size 10000, so up to 10000
            // admins return in one page, shown in list_view.
            BackTask.post(new AppBackTask(null) {
                // Filled by parseJson and read by onOk to build the adapter.
                final List<SchoolIdentiBean> admins = new ArrayList<>();

                @Override
                public void parseJson(JSONObject jobj) throws Exception {
                    // Each element of the data array is turned into a bean with gson, given the
                    // whole response through getExtraData, and kept only when valid() returns
                    // true, so failing entries drop out of the list without an error.
                    JSONArray ja = jobj.getJSONArray("data");
                    for (int i = 0; i < ja.length(); i++) {
                        SchoolIdentiBean b = Constant.gson.fromJson(ja.getJSONObject(i).toString(), SchoolIdentiBean.class);
                        b.getExtraData(jobj);
                        if (b.valid()) {
                            admins.add(b);
                        }
                    }
                }

                @Override
                public String getHttpMethod() {
                    return "get";
                }

                @Override
                public String getURL() {
                    return String.format("rpc/forum/universities/%s/admins?pagination.idx=0&pagination.size=10000", school_bean.univ_id);
                }

                @Override
                protected void onOk() {
                    // The adapter is built once the request succeeds; rows reuse convertView
                    // through PVManagerDetail.ViewHolder.bindRow, so both pages show members the
                    // same way.
                    AbstractAdapter<SchoolIdentiBean> adapter = new AbstractAdapter<SchoolIdentiBean>() {
                        @Override
                        public View getView(int i, View view, ViewGroup viewGroup) {
                            return PVManagerDetail.ViewHolder.bindRow(view, viewGroup.getContext(), getItem(i));
                        }
                    };
                    adapter.setData(admins);
                    list_view.setAdapter(adapter);
                }
            });
        }
    }

    public static void doExit(BaseActivity act, MySchoolBean school_bean) {
        new AlertDialog.Builder(act)
                .setTitle(R.string.app_name)
                .setMessage("确定要退出吗？")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Progress is shown before the request is posted; the leave task is given
                        // the activity, unlike the admin fetch, which passes null.
                        act.showProgress();

                        BackTask.post(new AppBackTask(act) {
                            @Override
                            public void parseJson(JSONObject jobj) throws Exception {

                            }

                            @Override
                            public String getHttpMethod() {
                                return "get";
                            }

                            @Override
                            public String getURL() {
                                // Leaving is a GET with the university id in the path.
                                return String.format("rpc/forum/universities/%s/leave", school_bean.univ_id);
                            }

                            @Override
                            public void onError() {
                                // a 404 means the user has already left, so treat it as success
                                if (err instanceof AppNetUtils.NetErr) {
                                    AppNetUtils.NetErr e = (AppNetUtils.NetErr) err;
                                    if (e.code == 404) {
                                        onOk();
                                        return;
                                    }
                                }
                                // Any error other than a network error with code 404 takes the
                                // default handling.
                                super.onError();
                            }

                            @Override
                            protected void onOk() {
                                Utils.toast("退出成功！");
                                // The school is removed from the shared info first; the page stack
                                // is popped only when it holds more than one page, so its last
                                // page is never removed.
                                MySchoolInfo.get().removeSchool(school_bean);
                                if (act.getPVC().getViewCount() > 1) {
                                    act.getPVC().pop();
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onClick(int id, View v) {
        if (com.cybetix.android.bshd.R.id.tv_exit== id) {
            doExit(act, school_bean);
        }
        else if (com.cybetix.android.bshd.R.id.tv_save == id) {
            // The input is trimmed, so blank or whitespace-only text just focuses the field and
            // sends nothing.
            final String iden= et_identi.getText().toString().trim();
            if (TextUtils.isEmpty(iden)) {
                et_identi.requestFocus();
            }
            else {
                act.showProgress();

                BackTask.post(new AppBackTask(act) {
                    @Override
                    public void parseJson(JSONObject jobj) throws Exception {

                    }

                    @Override
                    public String getParam() throws Exception {
                        // Request body, for example {"id": <school_bean.id>, "identity": "<trimmed
                        // text>"}.
                        JSONObject j= new JSONObject();
                        j.put("id", school_bean.id);
                        j.put("identity", iden);
                        return j.toString();
                    }

                    @Override
                    public String getHttpMethod() {
                        return "post";
                    }

                    @Override
                    public String getURL() {
                        return String.format("rpc/forum/universities/%s/me", school_bean.univ_id);
                    }

                    @Override
                    protected void onOk() {
                        Utils.toast("修改成功！");
                        // The bean changes only after the server accepts the new identity, so a
                        // failed save leaves the old value in place.
                        school_bean.identity= iden;
                        callback.ret= "identity";
                        callback.onOk();
                    }
                });

            }
        }
        else if (com.cybetix.android.bshd.R.id.tv_manager== id) {
            // The detail page gets the same bean, so both pages work on one membership.
            act.getPVC().push(new PVManagerDetail(act, school_bean));
        }
    }

}

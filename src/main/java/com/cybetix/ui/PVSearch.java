/*
 * Looks users up by the code typed into the search field and, when any are found, hands them to a
 * result page. onClick trims the input and sends a GET to rpc/forum/users on a background task,
 * with the code URL-encoded. parseJson turns the reply's ext_map into UserBean objects. onOk then
 * either toasts that nothing was found or gives the list to PVSearchResult through replace.
 */
package com.cybetix.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cybetix.AppBackTask;
import com.cybetix.Constant;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.UserBean;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.utils.Utils;

import org.json.JSONObject;

public class PVSearch extends AbsPageView  {

    EditText et_input;
    public PVSearch(BaseActivity a) {
        super(a);
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);
        Utils.showIME(et_input);
    }

    @Override
    protected void onClick(int id, View v) {
        if (R.id.btn_cancel == id) {
            act.getPVC().pop();
        } else if (R.id.btn_ok == id) {
            // The input is trimmed, so blank input is rejected here and focus goes back to the
            // field.
            final String txt = et_input.getText().toString().trim();
            if (TextUtils.isEmpty(txt)) {
                Utils.toast("请输入岛号");
                et_input.requestFocus();
            } else {
                act.showProgress();
                BackTask.post(new AppBackTask(act) {
                    List<UserBean> result;
                    @Override
                    public void parseJson(JSONObject j) throws Exception {
                        if (j.has("ext_map")) {
                            JSONObject jj = j.getJSONObject("ext_map");
                            Iterator<String> keys = jj.keys();
                            result = new LinkedList<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                UserBean ub = Constant.gson.fromJson(jj.getJSONObject(key).toString(), UserBean.class);
                                result.add(ub);
                            }
                        }
                    }

                    @Override
                    public String getHttpMethod() {
                        return "get";
                    }

                    @Override
                    public String getURL() {
                        // Encoding stops characters such as & or spaces in the code from breaking
                        // the query string.
                        return "rpc/forum/users?status=ENTITY_STATUS_NORMAL&code="+ URLEncoder.encode(txt);
                    }

                    @Override
                    protected void onOk() {
                        if (result == null || result.isEmpty()) {
                            Utils.toast("没有找到这个用户！");
                        } else {
                            act.getPVC().replace(new PVSearchResult(act, result));
                        }
                    }
                });
            }
        }

    }

    @Override
    protected void createMainView(Context ctx) {
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_search, null);
        et_input = mMainView.findViewById(R.id.et_input);
        // Both buttons go to onClick, which tells them apart by id.
        for (int id: new int[]{R.id.btn_cancel, R.id.btn_ok}) {
            mMainView.findViewById(id).setOnClickListener(this);
        }
    }
}

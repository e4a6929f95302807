/*
 * Shows the user's schools as a list in a page view and reports a newly picked school to the
 * caller. createMainView fills the adapter from MySchoolInfo only when the login user is valid;
 * otherwise the page is an empty View. Each row shows the logo only for the school whose id
 * matches cur_school. A tap pops this page, then calls the ResultCallback with the chosen bean in
 * ret, unless it is the same object as cur_school.
 */
package com.cybetix.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybetix.ResultCallback;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.LoginUser;
import com.cybetix.beans.MySchoolBean;
import com.cybetix.beans.MySchoolInfo;

import mylib.app.BaseActivity;
import mylib.ui.list.AbstractAdapter;

public class PVSelectSchool extends AbsPageView implements AdapterView.OnItemClickListener {
    ListView list_view;
    final ResultCallback cb;
    final MySchoolBean cur_school;
    public PVSelectSchool(BaseActivity activity, MySchoolBean cur_school, ResultCallback cb) {
        super(activity);
        this.cb = cb;
        this.cur_school = cur_school;
    }

    @Override
    protected void onClick(int id, View v) {

    }

    @Override
    protected void createMainView(Context ctx) {
        LoginUser lu = LoginUser.get();
        // With no valid login the list view and its listener are never set up, so list_view stays
        // null.
        if (! lu.valid()) {
            mMainView = new View(ctx);
        }else {
            mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_select_school, null);
            list_view = (ListView) mMainView.findViewById(R.id.list_view);
            list_view.setAdapter(adapter);

            list_view.setOnItemClickListener(this);

            adapter.setData(MySchoolInfo.get().schools);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        act.getPVC().pop();
        MySchoolBean mb = adapter.getItem(position);
        // This is a reference comparison, not the id match used in getView. Picking the entry that
        // is cur_school itself closes the page without calling the callback.
        if (mb != cur_school) {
            cb.ret = mb;
            cb.onOk();
        }
    }

    AbstractAdapter<MySchoolBean> adapter = new AbstractAdapter<MySchoolBean>() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_switch_school, null);
                // The holder stores itself as the view's tag, so recycled rows skip the lookups
                // and the getTag cast below works.
                new ViewHolder(convertView);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            MySchoolBean bean = getItem(position);

            if (TextUtils.equals(bean.id, cur_school.id)) {
                holder.iv_logo.setVisibility(View.VISIBLE);
            }
            else{
                // INVISIBLE rather than GONE keeps the logo's space in the row.
                holder.iv_logo.setVisibility(View.INVISIBLE);
            }

            holder.tv_title.setText(bean.school_bean.name);

            return convertView;
        }
    };

    private static class ViewHolder {
        final View root;
        final ImageView iv_logo;
        final TextView tv_title;
        ViewHolder(View root) {
            this.root = root;
            iv_logo = (ImageView) root.findViewById(R.id.iv_logo);
            tv_title = (TextView) root.findViewById(io.rong.imkit.R.id.tv_title);
            root.setTag(this);
        }
    }
}

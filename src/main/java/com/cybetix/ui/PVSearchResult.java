/*
 * Lists users from a search as rows of avatar and nickname. The list comes in through the
 * constructor and is set on the adapter before the view is built. Tapping a row opens that user's
 * profile through replace, and tapping the avatar pushes the profile page instead.
 */
package com.cybetix.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cybetix.android.bshd.R;
import com.cybetix.beans.UserBean;
import com.cybetix.ui.me.PVUserInfo;
import com.bumptech.glide.Glide;

import java.util.List;

import mylib.app.BaseActivity;
import mylib.ui.list.AbstractAdapter;

public class PVSearchResult extends AbsPageView implements AdapterView.OnItemClickListener {

    /**
     * Row holder that stores itself as the row's tag, so recycled rows get it back with getTag;
     * PVSchoolInfo's holder extends it.
     */
    public static class ViewHolder {
        public final View root;
        public final ImageView iv_logo;
        public final TextView tv_title;

        public ViewHolder(View r) {
            root = r;
            iv_logo = r.findViewById(R.id.iv_logo);
            tv_title = r.findViewById(R.id.tv_title);
            r.setTag(this);
        }
    }
    ListView list_view;
    AbstractAdapter<UserBean> adapter = new AbstractAdapter<UserBean>() {
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if( view ==null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_user, null);
                ViewHolder vh = new ViewHolder(view);
                // The avatar listener is attached once per inflated row, but each bind resets the
                // avatar's tag, so a click reads the user now shown in that row.
                vh.iv_logo.setOnClickListener(PVSearchResult.this);
            }
            ViewHolder vh = (ViewHolder)view.getTag();
            UserBean ub = getItem(i);
            vh.iv_logo.setTag(null);
            Glide.with(act).load(ub.profile_url).placeholder(R.drawable.ic_user).into(vh.iv_logo);
            vh.iv_logo.setTag(ub);
            vh.tv_title.setText(ub.nick_name);
            return view;
        }
    };
    final List<UserBean> users;
    public PVSearchResult(BaseActivity a, List<UserBean> l) {
        super(a);
        users=l;
        adapter.setData(l);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        UserBean ub = adapter.getItem(i);
        PVUserInfo me = new PVUserInfo(act, ub);
        act.getPVC().replace(me);
    }

    @Override
    protected void onClick(int id, View v) {
        if (R.id.iv_logo == id) {
            // The tag holds the UserBean that getView set for this row.
            UserBean ub= (UserBean)v.getTag();
            act.getPVC().push(new PVUserInfo(act, ub));
        }
    }

    @Override
    protected void createMainView(Context ctx) {
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_search_result, null);
        list_view = mMainView.findViewById(R.id.list_view);
        list_view.setAdapter(adapter);
        list_view.setOnItemClickListener(this);
    }
}

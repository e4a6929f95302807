/*
 * Shows a school's member count and a paged, pull-to-refresh list of its users with their
 * identities, fetched from rpc/forum/universities/<univ_id>/users. The first show, a
 * pull-to-refresh and the adapter's onLoadMore all go through loadData, and is_refreshing lets
 * only one request run at a time. Tapping a row pushes that user's profile page.
 */
package com.cybetix.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cybetix.Constant;
import com.cybetix.PageAdapter;
import com.cybetix.PageBackTask;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.MySchoolBean;
import com.cybetix.beans.SchoolBean;
import com.cybetix.beans.SchoolIdentiBean;
import com.cybetix.ui.me.PVUserInfo;
import com.bumptech.glide.Glide;

import mylib.app.BackTask;
import mylib.app.BaseActivity;

public class PVSchoolInfo extends AbsPageView implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Adds the identity and content text views to the search result holder; the base constructor
     * stores the holder as the row's tag, and getRealView reads it back from there.
     */
    public static class ViewHolder extends PVSearchResult.ViewHolder {
        public final TextView tv_identi;
        public final TextView tv_content;

        public ViewHolder(View r) {
            super(r);
            tv_identi = r.findViewById(R.id.tv_identi);
            tv_content = r.findViewById(R.id.tv_content);
        }
    }
    PTRListView list_view;
    TextView tv_count;
    SwipeRefreshLayout swipe_refresh;
    boolean  is_refreshing = false;
    PageAdapter<SchoolIdentiBean> adapter = new PageAdapter<SchoolIdentiBean>() {
        @Override
        protected View getRealView(int position, View convertView, Context ctx) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.item_user_iden, null);
                // The new holder is not kept in a variable because the base constructor has
                // already set it as convertView's tag.
                new ViewHolder(convertView);
            }
            ViewHolder vh = (ViewHolder)convertView.getTag();
            SchoolIdentiBean b = getItem(position);
            vh.iv_logo.setTag(null);
            Glide.with(act).load(b.user.profile_url).placeholder(R.drawable.ic_user).into(vh.iv_logo);
            vh.iv_logo.setTag(b);
            vh.tv_title.setText(b.user.nick_name);
            // tv_content shows the formatted update time of the identity entry.
            vh.tv_content.setText(Constant.fmtTime(b.updated_at));
            vh.tv_identi.setText(b.identity);
            return convertView;
        }

        @Override
        protected void onLoadMore() {
            loadData(false);
        }

        @Override
        protected void onItem(int pos, long id) {
            SchoolIdentiBean bean = getItem(pos);
            PVUserInfo u = new PVUserInfo(act, bean.user);
            act.getPVC().push(u);
        }
    };
    public PVSchoolInfo(BaseActivity a, MySchoolBean sc) {
        super(a);
        school=sc;
    }

    final MySchoolBean school;
    @Override
    protected void createMainView(Context ctx) {
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_school_manager, null);
        list_view = mMainView.findViewById(R.id.list_view);
        tv_count = mMainView.findViewById(R.id.tv_count);
        SchoolBean sb = school.school_bean;
        // Counts are scaled with one decimal: 12345 gives "1.2万人", 1500 gives "1.5千人" and 999
        // gives "999人", while 9999 rounds to "10.0千人".
        if (sb.member_cnt >= 10000) {
            tv_count.setText(String.format("%.1f万人", (float)sb.member_cnt / 10000));
        } else if (sb.member_cnt >= 1000) {
            tv_count.setText(String.format("%.1f千人", (float)sb.member_cnt / 1000));
        } else {
            tv_count.setText(String.format("%d人", sb.member_cnt));
        }
        list_view =mMainView.findViewById(R.id.list_view);
        swipe_refresh = mMainView.findViewById(R.id.swiperefresh);
        list_view.attach(swipe_refresh);
        swipe_refresh.setOnRefreshListener(this);
        adapter.attach(list_view);
    }
    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);
        if (firstShow) {
            loadData(true);
        }
    }

    @Override
    protected void onClick(int id, View v) {

    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    private void loadData(boolean refresh) {
        // While a request is in flight, a second call starts nothing; it only sets the spinner to
        // that call's refresh flag.
        if (is_refreshing) {
            swipe_refresh.setRefreshing(refresh);
        } else {
            is_refreshing = true;
            BackTask.post(new PageBackTask<SchoolIdentiBean>(act, adapter, SchoolIdentiBean.class, refresh) {
                @Override
                public String getBaseURL() {
                    return String.format("rpc/forum/universities/%s/users", school.univ_id);
                }

                @Override
                public void runFront() {
                    // Clears the busy flag and the spinner before the base class handles the page
                    // result.
                    is_refreshing = false;
                    swipe_refresh.setRefreshing(false);
                    super.runFront();
                }
            });
        }
    }
}

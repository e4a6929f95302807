/*
 * Lists a school's members in a pull-to-refresh list under four title tabs, each with its own
 * MemberAdapter, and an indicator that is one tab wide. sel_tab attaches the chosen adapter to the
 * single shared list view and moves the indicator; loadData fetches a page from the school's users
 * endpoint into the current tab's adapter. is_refreshing allows one request at a time: it is set
 * before a task is posted and cleared in its runFront. Pull-to-refresh calls loadData(true) and an
 * adapter's load-more calls loadData(false). ViewHolder.bindRow also builds the admin rows on
 * PVManager.
 */
package com.cybetix.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybetix.Constant;
import com.cybetix.PageAdapter;
import com.cybetix.PageBackTask;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.MySchoolBean;
import com.cybetix.beans.SchoolIdentiBean;
import com.bumptech.glide.Glide;

import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.utils.Global;

public class PVManagerDetail extends AbsPageView
implements SwipeRefreshLayout.OnRefreshListener {

    View btm_tab_view;
    PTRListView list_view;
    SwipeRefreshLayout swipe_refresh;

    TextView[] tv_tabs;


    /**
     * True while a page request is running; loadData posts no second request until runFront clears
     * it.
     */
    boolean is_refreshing= false;
    /**
     * -1 means no tab is selected yet, so the first sel_tab(0) has no previous title to deselect.
     */
    int    cur_tab= -1;
    final MySchoolBean school;
    final PageAdapter[] adapters;

    public PVManagerDetail(BaseActivity activity, MySchoolBean schoolBean) {
        super(activity);
        this.school= schoolBean;
        // One adapter per tab, each a page of the school's members.
        adapters= new PageAdapter[] {new MemberAdapter(), new MemberAdapter(), new MemberAdapter(), new MemberAdapter()};
    }

    @Override
    protected void createMainView(Context context) {
        mMainView= LayoutInflater.from(context).inflate(R.layout.pv_manager_detail, null);

        btm_tab_view= mMainView.findViewById(R.id.btm_tab_view);

        list_view= mMainView.findViewById(R.id.list_view);
        swipe_refresh= mMainView.findViewById(R.id.swiperefresh);

        list_view.attach(swipe_refresh);
        swipe_refresh.setOnRefreshListener(this);

        this.tv_tabs= new TextView[] {
                (TextView) mMainView.findViewById(R.id.title_tab1),
                (TextView) mMainView.findViewById(R.id.title_tab2),
                (TextView) mMainView.findViewById(R.id.title_tab3),
                (TextView) mMainView.findViewById(R.id.title_tab4),
        };
        for (TextView tv : tv_tabs) {
            tv.setOnClickListener(this);
        }

        ViewGroup.MarginLayoutParams lp= (ViewGroup.MarginLayoutParams) btm_tab_view.getLayoutParams();
        // Indicator width is Global.sWidth divided by the four tabs; for example 1080 gives 270.
        lp.width= Global.sWidth / tv_tabs.length;
        btm_tab_view.setLayoutParams(lp);
    }


    private void sel_tab(int tab) {
        // Selecting the current tab again does nothing, so its adapter is not attached a second
        // time.
        if (tab == cur_tab) {
            return;
        }

        if (cur_tab>=0) {
            tv_tabs[cur_tab].setSelected(false);
        }
        cur_tab= tab;
        tv_tabs[cur_tab].setSelected(true);

        PageAdapter adapter= adapters[tab];
        if (adapter != null) {
            // The list view is shared, so attaching another adapter swaps which tab's rows it
            // shows.
            adapter.attach(list_view);
        }

        ViewGroup.MarginLayoutParams lp= (ViewGroup.MarginLayoutParams) btm_tab_view.getLayoutParams();
        int unit= Global.sWidth / tv_tabs.length;
        // Left margin is one tab width times the index; with a width of 1080, tab 2 gives 270 × 2
        // = 540.
        lp.leftMargin= unit * tab;
        btm_tab_view.setLayoutParams(lp);
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);

        if (firstShow) {
            // The tab is selected before loading because loadData indexes adapters with cur_tab,
            // and -1 would be out of range.
            sel_tab(0);
            loadData(true);
        }
    }

    @Override
    protected void onClick(int id, View v) {

        if (R.id.title_tab1 == id) {
            sel_tab(0);
        }
        else if (R.id.title_tab2 == id) {
            sel_tab(1);
        }
        else if (R.id.title_tab3 == id) {
            sel_tab(2);
        }
        else if (R.id.title_tab4 == id) {
            sel_tab(3);
        }
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    private void loadData(boolean clear) {
        if (is_refreshing) {
            // With a request already running nothing new is posted; the spinner is set to clear,
            // so a pull-to-refresh keeps showing it while a load-more turns it off.
            swipe_refresh.setRefreshing(clear);
        }
        else {
            if (adapters[cur_tab] != null) {
                is_refreshing= true;
                // The task fills the current tab's adapter, and clear is passed through to it.
                BackTask.post(new PageBackTask<SchoolIdentiBean>(act, adapters[cur_tab], SchoolIdentiBean.class, clear) {

                    @Override
                    public String getBaseURL() {
                        return String.format("rpc/forum/universities/%s/users",
                                school.univ_id
                        );
                    }

                    @Override
                    public void runFront() {
                        // The flag and spinner are reset before the base runFront, so a request
                        // made during that call is not blocked by a stale flag.
                        is_refreshing= false;
                        swipe_refresh.setRefreshing(false);
                        super.runFront();
                    }
                });
            }
            else {
                // Without an adapter there is nothing to load, so the flag and spinner are reset
                // at once.
                is_refreshing= false;
                swipe_refresh.setRefreshing(false);
            }
        }
    }

    /**
     * Adds the identity and content fields to the inherited holder, whose iv_logo and tv_title
     * bindRow also fills.
     */
    public static class ViewHolder extends PVSearchResult.ViewHolder {

        public final TextView tv_identi;
        public final TextView tv_content;

        public ViewHolder(View root) {
            super(root);

            this.tv_identi= root.findViewById(R.id.tv_identi);
            this.tv_content= root.findViewById(R.id.tv_content);
        }

        /**
         * Shows the member b in convertView, or in a new item_user_iden row when it is null.
         */
        public static View bindRow(View convertView, Context ctx, SchoolIdentiBean b) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.item_user_iden, null);
                // The holder is not kept here; bindRow reads it back with getTag on the next line,
                // so the constructor chain is relied on to store it as the view's tag.
                new ViewHolder(convertView);
            }
            ViewHolder vh = (ViewHolder) convertView.getTag();
            // The avatar loads with ic_user as placeholder; the rows show nick name, identity and
            // the formatted updated_at time.
            Glide.with(ctx).load(b.user.profile_url).placeholder(R.drawable.ic_user).into(vh.iv_logo);
            vh.tv_title.setText(b.user.nick_name);
            vh.tv_identi.setText(b.identity);
            vh.tv_content.setText(Constant.fmtTime(b.updated_at));
            return convertView;
        }
    }

    class MemberAdapter extends PageAdapter<SchoolIdentiBean> {
        @Override
        protected View getRealView(int position, View convertView, Context ctx) {
            return ViewHolder.bindRow(convertView, ctx, getItem(position));
        }

        @Override
        protected void onLoadMore() {
            // Load-more asks for the next page without clearing the rows already shown.
            loadData(false);
        }

        @Override
        protected void onItem(int pos, long id) {
        }
    }

}

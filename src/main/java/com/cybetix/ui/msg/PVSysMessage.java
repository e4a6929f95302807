/*
 * Shows system messages from "rpc/messages" in a paged pull-to-refresh list, each row with its
 * content and formatted time. The first attach loads the first page, a pull reloads, and reaching
 * the end of the list loads more. The is_refreshing flag keeps these loads from overlapping and is
 * cleared when the task's front part runs.
 */
package com.cybetix.ui.msg;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cybetix.Constant;
import com.cybetix.PageAdapter;
import com.cybetix.PageBackTask;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.SysMessageBean;
import com.cybetix.ui.AbsPageView;
import com.cybetix.ui.PTRListView;

import mylib.app.BackTask;
import mylib.app.BaseActivity;

public class PVSysMessage extends AbsPageView implements SwipeRefreshLayout.OnRefreshListener {
    PTRListView list_view;
    SwipeRefreshLayout swipe_refresh;
    /**
     * True while a page request is in flight; set in loadData and cleared in runFront.
     */
    private boolean is_refreshing = false;
    PageAdapter<SysMessageBean> adapter = new PageAdapter<SysMessageBean>() {
        @Override
        protected View getRealView(int position, View convertView, Context ctx) {
            // Inflates only when no recycled view is given, then rebinds both text fields every
            // time so a reused row never shows an older message.
            if (convertView == null) {
                convertView = LayoutInflater.from(ctx).inflate(R.layout.item_sys_message, null);
            }
            SysMessageBean b = getItem(position);
            ((TextView) convertView.findViewById(R.id.tv_content)).setText(b.content);
            ((TextView) convertView.findViewById(R.id.tv_time)).setText(Constant.fmtTime(b.time));
            return convertView;
        }

        @Override
        protected void onLoadMore() {
            loadData(false);
        }

        @Override
        protected void onItem(int pos, long id) {

        }
    };

    public PVSysMessage(BaseActivity a) {
        super(a);
    }


    @Override
    protected void createMainView(Context ctx) {
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_sys_message, null);
        swipe_refresh = (SwipeRefreshLayout) mMainView.findViewById(R.id.swiperefresh);
        swipe_refresh.setOnRefreshListener(this);
        list_view = (PTRListView) mMainView.findViewById(R.id.list_view);
        list_view.attach(swipe_refresh);
        adapter.attach(list_view);
    }


    @Override
    protected void onClick(int id, View v) {

    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);
        if (firstShow) {
            // Only the first show loads data; later shows keep the loaded list.
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    private void loadData(boolean refresh) {
        // A request while another is in flight is dropped rather than queued.
        if (!is_refreshing) {
            is_refreshing = true;
            swipe_refresh.setRefreshing(true);
            // refresh is true from onRefresh and false from onLoadMore.
            BackTask.post(new PageBackTask<SysMessageBean>(null, adapter, SysMessageBean.class, refresh) {
                @Override
                protected String getBaseURL() {
                    return "rpc/messages";
                }

                @Override
                public void runFront() {
                    is_refreshing = false;
                    // The flag and spinner are reset before the base runFront runs, so a load-more
                    // triggered from there is not dropped.
                    swipe_refresh.setRefreshing(false);
                    super.runFront();
                }
            });
        }
    }
}

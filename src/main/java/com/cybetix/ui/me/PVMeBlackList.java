/*
 * Lists the current user's blocked users, one page at a time, and lets each one be unblocked.
 * loadData posts a PageBackTask to the blacklist endpoint. The task joins each entry's to_id and
 * updated_at with that user's object from user_map and adds the result to tmp_list.
 * Pull-to-refresh reloads from the start, and the adapter's load-more appends the next page. The
 * is_loading flag and the refresh spinner are set when a request starts and cleared in runFront,
 * so only one page request runs at a time. The remove button sends an unblock request and takes
 * that user out of the adapter's list when it succeeds.
 */
package com.cybetix.ui.me;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;

import com.cybetix.AppBackTask;
import com.cybetix.Constant;
import com.cybetix.PageAdapter;
import com.cybetix.PageBackTask;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.ItemShcoolViewHolder;
import com.cybetix.beans.UserBean;
import com.cybetix.ui.AbsPageView;
import com.cybetix.ui.PTRListView;
import com.bumptech.glide.Glide;

import mylib.app.BackTask;
import mylib.app.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class PVMeBlackList extends AbsPageView implements SwipeRefreshLayout.OnRefreshListener {
    PTRListView list_view;
    SwipeRefreshLayout sw_refresh;
    /**
     * Set in loadData and cleared in runFront; while it is true, refresh and load-more requests
     * are dropped.
     */
    boolean is_loading = false;
    final PageAdapter adapter = new UserPageAdapter();

    @Override
    public void onRefresh() {
        if (!is_loading)
            loadData(true);
    }

    public PVMeBlackList(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void createMainView(Context ctx) {
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_black_list, null);
        sw_refresh = (SwipeRefreshLayout) mMainView.findViewById(R.id.swiperefresh);
        sw_refresh.setOnRefreshListener(this);
        list_view = (PTRListView) mMainView.findViewById(R.id.list_view);
        list_view.attach(sw_refresh);
        adapter.attach(list_view);
        // The first page is requested as soon as the view is built, with refresh=true.
        loadData(true);
    }

    private void loadData(boolean refresh) {
        if (!is_loading) {
            sw_refresh.setRefreshing(true);
            is_loading = true;
            // The refresh flag is passed to PageBackTask, so refresh reloads the first page while
            // false asks for the next page.
            BackTask.post(new PageBackTask<BlackUserBean>(act, adapter, BlackUserBean.class, refresh) {
                @Override
                protected String getBaseURL() {
                    return "rpc/forum/me/blacklist";
                }

                @Override
                public void runFront() {
                    super.runFront();
                    sw_refresh.setRefreshing(false);
                    is_loading = false;
                }

                @Override
                public void parseJson(JSONObject j) throws Exception {
                    // Reads paging fields before the items; if data or user_map is missing, no
                    // rows are added for this page.
                    adapter.getPageInfo(j);
                    if (j.has("data") && j.has("user_map")) {
                        JSONArray ja = j.getJSONArray("data");
                        JSONObject jmap = j.getJSONObject("user_map");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jj = ja.getJSONObject(i);
                            String to_id = jj.getString("to_id");
                            long updated_at = jj.getLong("updated_at");
                            // getJSONObject throws JSONException when user_map has no entry for
                            // to_id, so one missing user fails the whole page parse.
                            JSONObject jo = jmap.getJSONObject(to_id);
                            BlackUserBean ib = Constant.gson.fromJson(jo.toString(), BlackUserBean.class);
                            // updated_at comes from the list entry, not from the user object, and
                            // is shown as the row's time text.
                            ib.updated_at = updated_at;
                            tmp_list.add(ib);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onClick(int id, View v) {
        if (R.id.btn_add == id) {
            // The tag is the BlackUserBean bound by getRealView, so the click refers to the row's
            // current user even when the view is reused.
            final UserBean ub = (UserBean) v.getTag();
            act.showProgress();
            BackTask.post(new AppBackTask(act) {
                @Override
                public void parseJson(JSONObject j) throws Exception {

                }

                @Override
                public String getURL() {
                    return "rpc/forum/users/" + ub.id + "/unblock";
                }

                @Override
                public String getHttpMethod() {
                    return "get";
                }

                @Override
                protected void onOk() {
                    // Removes the same instance the adapter holds, because the tag was taken from
                    // getItem.
                    adapter.getData().remove(ub);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }


    class UserPageAdapter extends PageAdapter<BlackUserBean> {
        @Override
        protected View getRealView(int position, View convertView, Context ctx) {
            if (convertView == null) {
                // The listener and the "Remove" label are set only when a row view is first made;
                // each bind below only updates the tags and texts.
                convertView = LayoutInflater.from(ctx).inflate(R.layout.item_school, null);
                ItemShcoolViewHolder vh = new ItemShcoolViewHolder(convertView);
                vh.btn_add.setOnClickListener(PVMeBlackList.this);
                vh.btn_add.setText("移除");
            }
            // The cast relies on the holder constructor having stored itself as the view's tag.
            ItemShcoolViewHolder vh = (ItemShcoolViewHolder) convertView.getTag();
            BlackUserBean b = getItem(position);
            // The tag is cleared before Glide loads into the view, so Glide does not find the old
            // bean there, and is set to the current bean afterwards.
            vh.iv_logo.setTag(null);
            Glide.with(act)
                    .load(b.profile_url)
                    .placeholder(R.drawable.ic_user)
                    .into(vh.iv_logo);
            vh.iv_logo.setTag(b);
            vh.tv_title.setText(b.nick_name);
            vh.tv_content.setText(Constant.fmtTime(b.updated_at));
            vh.btn_add.setTag(b);
            return convertView;
        }

        @Override
        protected void onLoadMore() {
            // Append mode, which is dropped if a load is already running.
            loadData(false);
        }

        @Override
        protected void onItem(int pos, long id) {
        }
    }


    /**
     * The user profile plus the time from the blacklist entry.
     */
    static class BlackUserBean extends UserBean {
        public long updated_at;
    }
}

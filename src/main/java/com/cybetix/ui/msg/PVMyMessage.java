/*
 * Lists responses to the current user from "rpc/forum/me/responses" in a paged pull-to-refresh
 * list. ItemBean draws each row as a comment row labeled "回复了你". Tapping a row's fast-reply button
 * points a fast-reply panel at that row's post or reply. Submitting either goes through replyPost
 * or posts a comment reply. Pull-to-refresh and load-more both go through loadData, which the
 * is_refreshing flag keeps to one request at a time.
 */
package com.cybetix.ui.msg;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybetix.AppBackTask;
import com.cybetix.PageAdapter2;
import com.cybetix.PageBackTask;
import com.cybetix.ResultCallback;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.MyJoinPostBean;
import com.cybetix.ui.AbsPVFastReply;
import com.cybetix.ui.AbsPageView;
import com.cybetix.ui.PTRListView;
import com.cybetix.ui.PVPostDetail;

import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.utils.Utils;

import org.json.JSONObject;

public class PVMyMessage extends AbsPageView implements SwipeRefreshLayout.OnRefreshListener {
    PTRListView list_view;
    SwipeRefreshLayout swipe_refresh;
    /**
     * Rows are drawn by each ItemBean, and reaching the end of the list loads the next page
     * through loadData(false).
     */
    PageAdapter2<ItemBean> adapter = new PageAdapter2<ItemBean>() {

        @Override
        protected View getRealView(int position, View convertView, Context ctx) {
            ItemBean item = getItem(position);
            // Passing this page as listener sends row button taps such as tv_fast_reply to
            // onClick(int, View).
            return item.getRealView(position, convertView, ctx, PVMyMessage.this);
        }

        @Override
        protected void onLoadMore() {
            loadData(false);
        }

        @Override
        protected void onItem(int pos, long id) {

        }
    };
    private boolean is_refreshing = false;

    public PVMyMessage(BaseActivity a) {
        super(a);
    }


    @Override
    protected void createMainView(Context ctx) {
        // Reuses the system message layout and only replaces its title text.
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_sys_message, null);
        ((TextView) mMainView.findViewById(io.rong.imkit.R.id.tv_title)).setText("参与我的");
        swipe_refresh = (SwipeRefreshLayout) mMainView.findViewById(R.id.swiperefresh);
        swipe_refresh.setOnRefreshListener(this);
        list_view = (PTRListView) mMainView.findViewById(R.id.list_view);
        list_view.attach(swipe_refresh);
        adapter.attach(list_view);
        // The fast-reply panel is attached to this page's root view; onClick sets its target
        // through update.
        fast_reply = new AbsPVFastReply(act, (ViewGroup) mMainView) {
            @Override
            protected void doReply(AbsPVFastReply.ReplyData data) {
                // Whichever of postbean or reply_bean the panel holds decides the request; a post
                // target goes through replyPost and is checked first.
                if (postbean != null) {
                    replyPost(data);
                } else if (reply_bean != null) {
                    BackTask.post(new AppBackTask(act) {

                        @Override
                        public void parseJson(JSONObject j) throws Exception {
                        }

                        @Override
                        public String getParam() throws Exception {
                            // A reply to a comment takes the post id, comment id, university id
                            // and recipient from the comment inside reply_bean, and the text from
                            // the panel.
                            JSONObject j = new JSONObject();
                            j.put("post_id", reply_bean.comment_bean.pid);
                            j.put("content", data.content);
                            j.put("comment_id", reply_bean.comment_bean.id);
                            j.put("univ_id", reply_bean.comment_bean.univ_id);
                            j.put("to_user_id", reply_bean.comment_bean.user_id);
                            return j.toString();
                        }

                        @Override
                        public String getURL() {
                            return "rpc/forum/post-comment-replies";
                        }

                        @Override
                        protected void onOk() {
                            // Hides the panel before confirming, so it closes only after the
                            // server accepted the reply.
                            hide();
                            Utils.toast("回复成功！");
                        }
                    });
                }
            }
        };
    }

    private AbsPVFastReply fast_reply;

    @Override
    protected void onClick(int id, View v) {
        if (R.id.tv_fast_reply == id) {
            // The button's tag is the row's MyJoinPostBean; a row with neither a post nor a reply
            // does nothing.
            MyJoinPostBean join_bean = (MyJoinPostBean) v.getTag();
            if (join_bean.post_bean != null) {
                fast_reply.update(join_bean.post_bean, join_bean.post_bean.univ_id, fast_cb);
            } else if (join_bean.reply_bean != null) {
                fast_reply.update(join_bean.reply_bean, fast_cb);
                // The input is cleared only when the target is a reply.
                if (fast_reply != null && fast_reply.et_input != null) {
                    fast_reply.et_input.setText(null);
                }
            }
        }
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);
        if (firstShow) {
            // Only the first show loads data; later shows keep the current list.
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    private void loadData(boolean refresh) {
        // A call while a load is in flight is dropped, so a pull-to-refresh and a load-more cannot
        // overlap; runFront clears the flag.
        if (!is_refreshing) {
            is_refreshing = true;
            swipe_refresh.setRefreshing(true);
            // refresh is passed straight to PageBackTask: true from onRefresh, false from the
            // adapter's onLoadMore.
            BackTask.post(new PageBackTask<ItemBean>(null, adapter, ItemBean.class, refresh) {
                @Override
                protected String getBaseURL() {
                    return "rpc/forum/me/responses";
                }

                @Override
                public void runFront() {
                    // The flag and spinner are reset before the base runFront runs.
                    is_refreshing = false;
                    swipe_refresh.setRefreshing(false);
                    super.runFront();
                }
            });
        }
    }

    public static class ItemBean extends MyJoinPostBean {

        @Override
        public View getRealView(int position, View convertView, Context ctx, View.OnClickListener listener) {
            // Whether convertView was null has to be read before super.getRealView, which returns
            // a non-null view.
            boolean is_new = convertView == null;
            View view = super.getRealView(position, convertView, ctx, listener);
            // The label is set up only when a row view is first created; recycled views already
            // carry it.
            if (is_new) {
                // Relies on the base getRealView having stored a PVPostDetail.CommentViewHolder as
                // the view's tag.
                PVPostDetail.CommentViewHolder vh = (PVPostDetail.CommentViewHolder) view.getTag();
                vh.tv_identi.setText("回复了你");
                vh.tv_identi.setVisibility(View.VISIBLE);
                vh.tv_identi.setPadding(0, 0, 0, 0);
                vh.tv_identi.setBackgroundDrawable(null);

            }
            return view;
        }
    }
    /**
     * Completion callback given to every fast-reply update; it does nothing on success.
     */
    private final ResultCallback fast_cb = new ResultCallback() {
        @Override
        public void onOk() {
        }
    };
}

package com.cybetix;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cybetix.ui.PTRListView;

import java.util.ArrayList;
import java.util.List;

import mylib.ui.list.AbstractAdapter;

import org.json.JSONObject;

/**
 * Adapter of a paged list that PageBackTask fills. Binding the last row asks onLoadMore for the
 * next page while the server holds more items than were loaded.
 */
public abstract class PageAdapter<T> extends AbstractAdapter<T> implements AdapterView.OnItemClickListener {
    /**
     * The count of all items on the server (the answer's "total"); -1 until a page was loaded.
     */
    public int cnt_total = -1;
    /**
     * Pages loaded since the last refresh; the next page asks for this index.
     */
    int page_cnt = 0;

    protected abstract View getRealView(int position, View convertView, Context ctx);

    protected abstract void onLoadMore();

    /**
     * pos counts the adapter's items only, without the list's header views.
     */
    protected abstract void onItem(int pos, long id);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = getRealView(position, convertView, parent.getContext());
        // Counting pages as well as items stops asking once every page was fetched, even when
        // invalid beans were dropped from them.
        if (position == getCount() - 1 && getCount() < cnt_total
                && page_cnt * PageBackTask.PAGE_SIZE < cnt_total) {
            onLoadMore();
        }
        return v;
    }

    /**
     * Sets this adapter on the list (only when another one is set, so a load-more keeps the scroll
     * position) and takes the list's item clicks.
     */
    public void attach(PTRListView list_view) {
        ListAdapter a = list_view.getAdapter();
        if (a instanceof HeaderViewListAdapter) {
            a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        }
        if (a != this) {
            list_view.setAdapter(this);
        }
        list_view.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int pos = position - ((ListView) parent).getHeaderViewsCount();
        if (pos >= 0 && pos < getCount()) {
            onItem(pos, id);
        }
    }

    /**
     * Reads the answer's top-level "total".
     */
    public void getPageInfo(JSONObject j) {
        cnt_total = j.optInt("total", 0);
    }

    /**
     * A refresh replaces the data, a further page is appended.
     */
    void setPage(List<T> page, boolean refresh) {
        if (refresh || getData() == null) {
            page_cnt = 1;
            setData(page);
        } else {
            page_cnt++;
            List<T> all = new ArrayList<>(getData());
            all.addAll(page);
            setData(all);
        }
    }
}

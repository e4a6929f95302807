package com.cybetix;

import com.cybetix.beans.IBaseBeans;

import java.util.LinkedList;
import java.util.List;

import mylib.app.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of a list into its PageAdapter: the first page on a refresh, else the next one.
 * The answer's "data" items become beans of clz; only valid ones reach the adapter.
 */
public abstract class PageBackTask<T extends IBaseBeans> extends AppBackTask {
    public static final int PAGE_SIZE = 20;

    protected final PageAdapter<T> adapter;
    /**
     * The valid beans of this page, handed to the adapter in onOk.
     */
    protected final List<T> tmp_list = new LinkedList<>();
    private final Class<T> clz;
    private final boolean refresh;
    private final int page_idx;

    public PageBackTask(BaseActivity act, PageAdapter<T> adapter, Class<T> clz, boolean refresh) {
        super(act);
        this.adapter = adapter;
        this.clz = clz;
        this.refresh = refresh;
        page_idx = refresh ? 0 : adapter.page_cnt;
    }

    /**
     * The list's path, with or without a query; the paging parameters are appended to it.
     */
    protected abstract String getBaseURL();

    @Override
    public String getURL() {
        String base = getBaseURL();
        return base + (base.contains("?") ? "&" : "?") + "pagination.idx=" + page_idx
                + "&pagination.size=" + PAGE_SIZE;
    }

    @Override
    public String getHttpMethod() {
        return "get";
    }

    /**
     * Each bean resolves its side maps from the whole answer before valid() is asked.
     */
    @Override
    public void parseJson(JSONObject j) throws Exception {
        adapter.getPageInfo(j);
        JSONArray ja = j.optJSONArray("data");
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                T b = Constant.gson.fromJson(ja.getJSONObject(i).toString(), clz);
                b.getExtraData(j);
                if (b.valid()) {
                    tmp_list.add(b);
                }
            }
        }
    }

    @Override
    protected void onOk() {
        adapter.setPage(tmp_list, refresh);
    }
}

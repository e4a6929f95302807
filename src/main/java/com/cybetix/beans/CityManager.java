/*
 * Keeps a two-level region list as a process-wide singleton that FileUtils persists: top entries,
 * each with its children in sub_list. get() restores the instance from file or creates an empty
 * one, and calls loadData on every call. loadData refetches in the background when the list is
 * empty or more than a week old. A finished fetch replaces city_list, stamps last_update_time,
 * writes the file and raises onCityChanged. getProv and CityBean.getCity search this tree by id.
 */
package com.cybetix.beans;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cybetix.AppEventHandler;
import com.cybetix.AppNetUtils;
import com.cybetix.Constant;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import mylib.app.BackFrontTask;
import mylib.app.BackTask;
import mylib.app.EventHandler;
import mylib.app.MyLog;
import mylib.utils.FileUtils;

import org.json.JSONArray;

public class CityManager implements Serializable {

    public static final String file_name = "CityManager";

    private transient static CityManager sInst;

    public List<CityBean> city_list;

    /**
     * Transient, so an instance read back from file starts with no fetch marked as running. It is
     * set before a fetch is posted and cleared in runFront.
     */
    private transient boolean is_loading = false;
    public long last_update_time = 0;

    private CityManager() {
    }

    /**
     * The timestamp is set before the write, so the saved copy holds the time of this fetch, which
     * loadData checks on the next start.
     */
    private void save() {
        last_update_time = System.currentTimeMillis();
        FileUtils.saveObject(file_name, this);

        EventHandler.notifyEvent(AppEventHandler.AppEvent.onCityChanged);
    }

    public static CityManager get() {
        if (null == sInst) {
            sInst = FileUtils.getObject(file_name, CityManager.class);
        }
        if (null == sInst) {
            sInst = new CityManager();
        }
        sInst.loadData();
        return sInst;
    }

    /**
     * Checks each top-level entry and then its direct children, and returns the first id match.
     * Deeper levels are not searched, and a null id or null list gives null.
     */
    public CityBean getProv(String id) {
        if (null == city_list) {
            return null;
        }
        if (null == id) {
            return null;
        }
        for (CityBean cb : city_list) {
            if (TextUtils.equals(cb.id, id)) {
                return cb;
            }
            if (null != cb.sub_list) {
                for (CityBean ss : cb.sub_list) {
                    if (TextUtils.equals(ss.id, id)) {
                        return ss;
                    }
                }
            }
        }
        return null;
    }

    public static class CityBean extends IBaseBeans implements Comparable<CityBean> {

        public String code;

        public String name;
        public String pid;
        public String status;
        public List<CityBean> sub_list;

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int compareTo(@NonNull CityBean o) {
            if (o == this) {
                return 0;
            }
            if (null != o) {
                if (hashCode() <= o.hashCode()) {
                    return -1;
                }
            }
            return 1;
        }


        /**
         * Searches this entry's own children first, then falls back to the whole tree through
         * CityManager.get(), which also runs loadData's freshness check.
         */
        public CityBean getCity(String id) {
            if (null == sub_list) {
                return null;
            }
            if (null == id) {
                return null;
            }
            for (CityBean ss : sub_list) {
                if (TextUtils.equals(ss.id, id)) {
                    return ss;
                }
            }
            return CityManager.get().getProv(id);
        }
    }

    public void loadData() {
        if (is_loading) {
            return;
        }
        long now = System.currentTimeMillis();
        // The fetch is skipped only when the list is non-empty, last_update_time is in the past
        // and less than 604,800,000 ms (7 days) old. Data saved 3 days ago is kept; data saved 8
        // days ago, or a timestamp later than now, triggers a reload.
        if (last_update_time < now) {
            if (null != city_list) {
                if (!city_list.isEmpty()) {
                    if (now - last_update_time < 1000 * 3600 * 24 * 7) {
                        MyLog.LOGD("no need to load data");
                        return;
                    }
                }
            }
        }
        is_loading = true;
        BackTask.post(new BackFrontTask() {
            @Override
            public void runFront() {
                is_loading = false;
            }

            @Override
            public void runBack() {
                try {
                    // One request gets the top-level entries under a fixed parent id, then one
                    // more request per entry gets its children, so N top entries cost N+1
                    // requests.
                    JSONArray ja = AppNetUtils.doGet("/rpc/dictionary?pagination.idx=0&pagination.size=10000&pid=1001")
                            .getJSONArray("data");
                    List<CityBean> top = new LinkedList<>();
                    for (int i = 0; i < ja.length(); ++i) {
                        CityBean cb = Constant.gson.fromJson(ja.getJSONObject(i).toString(), CityBean.class);
                        top.add(cb);
                        cb.sub_list = new LinkedList<>();
                        JSONArray jja = AppNetUtils.doGet("/rpc/dictionary?pagination.idx=0&pagination.size=10000&pid=" + cb.id)
                                .getJSONArray("data");
                        for (int ii = 0; ii < jja.length(); ++ii) {
                            CityBean ccb = Constant.gson.fromJson(jja.getJSONObject(ii).toString(), CityBean.class);
                            cb.sub_list.add(ccb);
                        }
                    }
                    // city_list is replaced only after every request succeeds. Any exception is
                    // logged and leaves the old list and timestamp as they were.
                    city_list = top;
                    save();
                } catch (Throwable t) {
                    MyLog.LOGW(t);
                }
            }
        });
    }
}

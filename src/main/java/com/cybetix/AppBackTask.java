package com.cybetix;

import mylib.app.BackFrontTask;
import mylib.app.BaseActivity;
import mylib.app.MyLog;
import mylib.utils.Utils;

import org.json.JSONObject;

/**
 * One backend request: runBack sends it and hands the answer to parseJson on the pool thread, then
 * runFront reports onOk or onError on the UI thread. Callers show the activity's progress before
 * posting; runFront hides it when the task was built with an activity.
 */
public abstract class AppBackTask extends BackFrontTask {
    /**
     * Private, so that subclasses written inside a page still see the page's own act.
     */
    private final BaseActivity task_act;
    /**
     * What runBack caught; null after a successful request and parse.
     */
    public Throwable err;

    public AppBackTask(BaseActivity act) {
        task_act = act;
    }

    /**
     * The path, joined to the server base by AppNetUtils.
     */
    public abstract String getURL();

    public String getHttpMethod() {
        return "post";
    }

    /**
     * The JSON body, or null for none.
     */
    public String getParam() throws Exception {
        return null;
    }

    /**
     * Runs on the pool thread with the answer's JSON object.
     */
    public abstract void parseJson(JSONObject j) throws Exception;

    protected abstract void onOk();

    public void onError() {
        Utils.toast(err.toString());
    }

    @Override
    public void runBack() {
        try {
            parseJson(AppNetUtils.doHttp(getURL(), getParam(), getHttpMethod()));
        } catch (Throwable t) {
            MyLog.LOGW(t);
            err = t;
        }
    }

    @Override
    public void runFront() {
        if (task_act != null) {
            task_act.hideProgress();
        }
        if (err != null) {
            onError();
        } else {
            onOk();
        }
    }
}

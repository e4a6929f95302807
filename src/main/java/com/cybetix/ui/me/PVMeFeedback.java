/*
 * Sends free-text user feedback. The entered text is trimmed, and empty input is refused with a
 * prompt. Otherwise the user is thanked, the page is closed, and the text is posted to
 * rpc/feedback in the background without waiting for the result.
 */
package com.cybetix.ui.me;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cybetix.AppBackTask;
import com.cybetix.android.bshd.R;
import com.cybetix.ui.AbsPageView;

import mylib.app.BackTask;
import mylib.app.BaseActivity;
import mylib.utils.Utils;

import org.json.JSONObject;

public class PVMeFeedback extends AbsPageView {
    EditText et_input;

    public PVMeFeedback(BaseActivity activity) {
        super(activity);
    }

    @Override
    protected void createMainView(Context ctx) {
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_me_feedback, null);
        et_input = (EditText) mMainView.findViewById(R.id.et_input);

        mMainView.findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);

        // The keyboard is shown on every attach, so the user can type at once.
        Utils.showIME(et_input);
    }

    @Override
    protected void onClick(int id, View v) {
        if (R.id.btn_ok == id) {
            final String txt = et_input.getText().toString().trim();
            if (TextUtils.isEmpty(txt)) {
                Utils.toast("请输入内容");
                et_input.requestFocus();
            } else {
                // Thanks and closing happen before the request is sent, so the user sees no error
                // if the post fails.
                Utils.toast("感谢您的反馈！");

                act.getPVC().pop();

                // txt is final so the background task can read it; getParam wraps it as the
                // content field of a JSON object.
                BackTask.post(new AppBackTask(null) {
                    @Override
                    public void parseJson(JSONObject j) throws Exception {

                    }

                    @Override
                    public String getParam() throws Exception {
                        JSONObject j = new JSONObject();
                        j.put("content", txt);
                        return j.toString();
                    }

                    @Override
                    public String getURL() {
                        return "rpc/feedback";
                    }

                    @Override
                    protected void onOk() {

                    }
                });

            }
        }
    }
}

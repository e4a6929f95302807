/*
 * Lets the user enter one text value and hands it back through a ResultCallback. The keyboard
 * opens each time the page attaches. Pressing ok writes the trimmed text into callback.ret, calls
 * onOk and then pops this page.
 */
package com.cybetix.ui.me;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cybetix.ResultCallback;
import com.cybetix.android.bshd.R;
import com.cybetix.beans.SchoolBean;
import com.cybetix.ui.AbsPageView;

import mylib.app.BaseActivity;
import mylib.utils.Utils;

public class PVMeAddSchool extends AbsPageView {
    /**
     * Receives the result: ret is written right before onOk is called.
     */
    final ResultCallback callback;

    final SchoolBean school;
    EditText et_input;

    public PVMeAddSchool(BaseActivity activity, ResultCallback cb, SchoolBean sb) {
        super(activity);
        this.callback = cb;
        this.school = sb;
    }

    @Override
    protected void createMainView(Context ctx) {

        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_me_add_school, null);


        et_input = (EditText) mMainView.findViewById(R.id.et_input);

        mMainView.findViewById(R.id.btn_ok).setOnClickListener(this);
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);
        Utils.showIME(et_input);
    }

    protected void onClick(int id, View v) {
        if (R.id.btn_ok == id) {
            // The text is trimmed, so input made only of spaces reaches the callback as an empty
            // string; nothing rejects it.
            String content = et_input.getText().toString().trim();
            callback.ret = content;
            callback.onOk();
            // The pop comes after onOk, so the callback runs while this page is still on the
            // stack.
            act.getPVC().pop();
        }
    }

}

/*
 * Shows a multi-line text editor prefilled with an initial string and returns the edited text
 * through a ResultCallback. The keyboard opens on each attach. Ok writes the trimmed text into
 * callback.ret, calls onOk and then pops this page.
 */
package com.cybetix.ui.me;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.cybetix.ResultCallback;
import com.cybetix.android.bshd.R;
import com.cybetix.ui.AbsPageView;

import mylib.app.BaseActivity;
import mylib.utils.Utils;

public class PVMeDesp extends AbsPageView {
    final String str;
    final ResultCallback callback;

    EditText et_input;

    public PVMeDesp(BaseActivity activity, String init_str, ResultCallback cb) {
        super(activity);
        this.callback = cb;
        this.str = init_str;
    }

    @Override
    protected void createMainView(Context ctx) {
        mMainView = LayoutInflater.from(ctx).inflate(R.layout.pv_me_desp, null);

        et_input = (EditText) mMainView.findViewById(R.id.et_input);
        // Multi-line input lets line breaks stay inside the text; trimming on ok removes only
        // leading and trailing whitespace.
        et_input.setSingleLine(false);
        mMainView.findViewById(R.id.btn_ok).setOnClickListener(this);
        // The text is set after the view lookups, so the editor opens showing init_str; a null
        // value gives an empty field.
        et_input.setText(str);
    }

    @Override
    public void onAttach(boolean firstShow) {
        super.onAttach(firstShow);
        Utils.showIME(et_input);
    }

    protected void onClick(int id, View v) {
        if (R.id.btn_ok == id) {
            String content = et_input.getText().toString().trim();
            callback.ret = content;
            callback.onOk();
            // The callback runs before the pop, while this page is still on the stack.
            act.getPVC().pop();
        }
    }

}

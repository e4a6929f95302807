/*
 * Chooses the entry flow at launch. A valid login needing no further detail goes straight to
 * MainActivity and this activity finishes. Otherwise a MainPVC hosts PVRegDetail for a logged-in
 * user missing detail, or PVLogin for anyone else.
 */
package com.cybetix.ui.login;

import android.content.Intent;
import android.os.Bundle;

import com.cybetix.beans.LoginUser;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.MainPVC;

import mylib.app.BaseActivity;
import mylib.ui.PageViewContainer;

public class LoginActivity extends BaseActivity {
    private MainPVC main_pvc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginUser lu = LoginUser.get();
        if (lu.valid() && (! lu.needDetail())) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        else {
            main_pvc = new MainPVC(this);
            setContentView(main_pvc);
            main_pvc.push(lu.valid() ? new PVRegDetail(this) : new PVLogin(this));
        }
    }

    @Override
    public PageViewContainer getPVC() {
        // Stays null on the redirect path, where no container is created.
        return main_pvc;
    }
}

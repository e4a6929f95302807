/*
 * Drives LoginActivity's pages end to end against the server that the tests reach through server
 * and call: registering a new phone number, logging in with a wrong and then the right password
 * and logging out from the account page, resetting a password, and the input checks that refuse at
 * once. Shared helpers type into fields, turn wheel pickers and call their listener, make unique
 * phone numbers, and fill the phone, SMS code and password form. Each test then waits on a toast,
 * the top page or the activity finishing.
 */
package com.cybetix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.cybetix.android.bshd.R;
import com.cybetix.beans.CityManager;
import com.cybetix.beans.LoginUser;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.PVMain;
import com.cybetix.ui.login.LoginActivity;
import com.cybetix.ui.login.PVForget;
import com.cybetix.ui.login.PVReg;
import com.cybetix.ui.login.PVRegDetail;
import com.cybetix.ui.me.PVAccount;
import com.cybetix.ui.me.PVMeMore;
import com.cybetix.ui.me.PVUserInfo;
import com.contrarywind.view.WheelView;

import mylib.app.BaseActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Register, log in and out, and reset a forgotten password, through LoginActivity's pages.
 */
public class AccountTest extends AppTestBase {
    /**
     * Added to the clock in newPhone, so two numbers made within the same microsecond still
     * differ.
     */
    private static int seq = 0;

    // type and turn serve ProfileTest too.
    static void type(View root, int id, String s) {
        ((EditText) root.findViewById(id)).setText(s);
    }

    /** Turns a wheel to item i, as a person does. */
    static void turn(NumberPicker w, int i) {
        // The old value is read before the wheel moves, so the listener gets both the from and the
        // to value of the turn.
        int old = w.getValue();
        ((WheelView) w).setCurrentItem(i);
        // After the item is set, the registered value-change listener, if there is one, is called
        // directly with the old and new index.
        NumberPicker.OnValueChangeListener l = shadowOf(w).getOnValueChangeListener();
        if (l != null) {
            l.onValueChange(w, old, i);
        }
    }

    /**
     * Keeps the microsecond clock plus seq to 8 digits after 137. With 123456789012 microseconds
     * and seq 0 it gives 13756789012.
     */
    private static String newPhone() {
        return String.format("137%08d", (System.nanoTime() / 1000 + seq++) % 100000000);
    }

    /** On PVReg or PVForget: phone, the SMS code it asks for, password, then OK. */
    private static void fillReg(BaseActivity la, String phone, String pass) {
        // Works on whichever page is on top, so the caller must first wait for PVReg or PVForget.
        View v = top(la);
        type(v, R.id.et_phone, phone);
        v.findViewById(R.id.tv_checkcode).performClick();
        // The code is typed only after the sent toast appears. It is read back from the server
        // under the number with its +86- prefix.
        waitUntil("the SMS code", () -> "验证码已发送".equals(lastToast()));
        type(v, R.id.et_checkcode, server.lastSmsCode("+86-" + phone));
        type(v, R.id.et_pass, pass);
        v.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void register() throws Exception {
        // Writes a small 40x30 PNG into the public Pictures folder before the activity starts. The
        // head picture step below expects iv_head's tag to become a String.
        File pics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pics.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pics, "me.png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LoginActivity la = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The provinces have not come yet, as on a first start whose load still runs.
        settleTasks();
        // settleTasks lets start-up work end first. Then the city list is dropped and the private
        // is_loading flag is set by reflection, so CityManager looks mid-load until loadData runs
        // below.
        CityManager cm = CityManager.get();
        cm.city_list = null;
        Field loading = CityManager.class.getDeclaredField("is_loading");
        loading.setAccessible(true);
        loading.setBoolean(cm, true);
        top(la).findViewById(R.id.tv_reg).performClick();
        waitTop(la, PVReg.class);
        String phone = newPhone();
        fillReg(la, phone, "reg-secret");
        // Registered, then logged in by PVLogin (EventBus); no nick name yet, so the profile page.
        waitTop(la, PVRegDetail.class);
        View v = top(la);
        type(v, R.id.et_nickname, "新岛民");
        ((RadioButton) v.findViewById(R.id.rb_male)).setChecked(true);
        // The head picture is picked as the first item of the latest alert dialog.
        v.findViewById(R.id.iv_head).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(0);
        assertTrue(v.findViewById(R.id.iv_head).getTag() instanceof String);
        // This first OK comes while the provinces are still missing, so it must be refused with
        // the location toast.
        v.findViewById(R.id.btn_ok).performClick();
        assertEquals("请选择所在地", lastToast());
        // The flag is cleared before loadData so the load can start. The server's data then fills
        // the province wheel with three entries.
        loading.setBoolean(cm, false);
        cm.loadData();
        NumberPicker prov = v.findViewById(R.id.wheel_loc_city);
        waitUntil("the provinces", () -> prov.getDisplayedValues().length == 3);
        // Item 1 of both wheels is the choice that the server check below expects as
        // location_city_id 330200.
        turn(prov, 1);
        turn(v.findViewById(R.id.wheel_loc_dist), 1);
        v.findViewById(R.id.btn_ok).performClick();
        // Saving finishes LoginActivity and starts MainActivity.
        waitUntil("the main screen", la::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(la).getNextStartedActivity().getComponent().getClassName());
        // The saved profile is read straight from the server with the stored refresh token.
        JSONObject me = call("GET", "rpc/forum/me/info", null, LoginUser.get().refresh_token);
        assertEquals("新岛民", me.getString("nick_name"));
        assertEquals("GENDER_TYPE_MALE", me.getString("gender_type"));
        assertTrue(me.getString("profile_url").contains("oss/"));
        assertEquals("330200", me.getString("location_city_id"));
    }

    @Test
    public void loginAndLogout() throws Exception {
        User u = newUser("小李");
        LoginActivity la = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View v = top(la);
        type(v, R.id.et_phone, u.phone);
        // The wrong password is the right one plus x. The error toast must come and LoginUser must
        // stay invalid.
        type(v, R.id.et_pass, u.pass + "x");
        v.findViewById(R.id.btn_ok).performClick();
        waitUntil("the error", () -> "手机号或密码错误".equals(lastToast()));
        assertFalse(LoginUser.get().valid());
        type(v, R.id.et_pass, u.pass);
        v.findViewById(R.id.btn_ok).performClick();
        waitUntil("the login", la::isFinishing);
        assertEquals("登录成功！", lastToast());
        assertEquals(MainActivity.class.getName(), shadowOf(la).getNextStartedActivity().getComponent().getClassName());
        assertEquals(u.id, LoginUser.get().id);
        assertEquals("+86-" + u.phone, LoginUser.get().phone);

        // Logout path: the me tab, the more icon, the first row for PVAccount, the second row
        // there, then the confirm dialog's positive button.
        MainActivity act = startMain();
        act.findViewById(R.id.tab_me).performClick();
        waitTop(act, PVUserInfo.class);
        top(act).findViewById(R.id.iv_more).performClick();
        waitTop(act, PVMeMore.class);
        top(act).findViewById(R.id.more_container1).performClick();
        waitTop(act, PVAccount.class);
        top(act).findViewById(R.id.more_container2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After logout only PVMain is left on the stack.
        waitTop(act, PVMain.class);
        assertFalse(LoginUser.get().valid());
        assertEquals(1, act.getPVC().getViewCount());
    }

    @Test
    public void resetPassword() throws Exception {
        User u = newUser("忘了");
        LoginActivity la = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The reset uses the same form as registration, with the new password.
        top(la).findViewById(R.id.tv_forget).performClick();
        waitTop(la, PVForget.class);
        fillReg(la, u.phone, "brand-new");
        // PVForget leaves and PVLogin logs in with the new password.
        waitUntil("the login", la::isFinishing);
        assertEquals(u.id, LoginUser.get().id);
    }

    /** The client checks refuse before anything is sent (no progress shown). */
    @Test
    public void clientChecks() {
        // Each toast is asserted right after its click, with no waiting, because these checks
        // refuse at once.
        LoginActivity la = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View v = top(la);
        // No phone is set yet, so the phone check fires first.
        type(v, R.id.et_pass, "long-enough");
        v.findViewById(R.id.btn_ok).performClick();
        assertEquals("手机号不符合规范", lastToast());
        type(v, R.id.et_phone, "13700000001");
        // A five-character password is refused.
        type(v, R.id.et_pass, "12345");
        v.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入密码", lastToast());

        // The register page repeats the checks: the code button with no phone, then a
        // five-character password, then a four-digit code once the password has six.
        v.findViewById(R.id.tv_reg).performClick();
        View r = top(la);
        r.findViewById(R.id.tv_checkcode).performClick();
        assertEquals("手机号不符合规范", lastToast());
        type(r, R.id.et_phone, "13700000001");
        type(r, R.id.et_checkcode, "123456");
        type(r, R.id.et_pass, "12345");
        r.findViewById(R.id.btn_ok).performClick();
        assertEquals("请设置密码", lastToast());
        type(r, R.id.et_pass, "123456");
        type(r, R.id.et_checkcode, "1234");
        r.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入验证码", lastToast());
        // No dialog was shown, and the server never made a code for that number.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(server.lastSmsCode("+86-13700000001"));
    }
}

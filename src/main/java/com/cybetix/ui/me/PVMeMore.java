/*
 * Builds the "more" page: it inflates a layout and makes itself the click listener for seven rows.
 * A click either pushes a new page onto the activity's page stack via act.getPVC().push, or asks
 * the host activity to check for updates. Three rows open PVPrivacy, each with the same URL but
 * its own title and a body string built by the text methods at the end.
 */
package com.cybetix.ui.me;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.cybetix.android.bshd.R;
import com.cybetix.ui.AbsPageView;
import com.cybetix.ui.MainActivity;
import com.cybetix.ui.PVPrivacy;

import mylib.app.BaseActivity;

public class PVMeMore extends AbsPageView {

    public PVMeMore(BaseActivity act) {
        super(act);
    }

    @Override
    protected void createMainView(Context context) {
        // The layout is inflated without a parent, and the result is stored in the inherited
        // mMainView field.
        mMainView = LayoutInflater.from(context).inflate(R.layout.pv_me_more, null);
        mMainView.findViewById(R.id.more_container1).setOnClickListener(this);
        mMainView.findViewById(R.id.more_container2).setOnClickListener(this);
        mMainView.findViewById(R.id.more_container3).setOnClickListener(this);
        mMainView.findViewById(R.id.more_container4).setOnClickListener(this);
        mMainView.findViewById(R.id.more_container5).setOnClickListener(this);
        mMainView.findViewById(R.id.more_container6).setOnClickListener(this);
        // Each row needs a listener registered here, or its branch in onClick is never reached.
        mMainView.findViewById(R.id.more_container_new).setOnClickListener(this);
    }

    @Override
    protected void onClick(int id, View v) {
        // An id that matches none of the branches is ignored.
        if (R.id.more_container1 == id) {
            act.getPVC().push(new PVAccount(act));
        } else if (R.id.more_container2 == id) {
            act.getPVC().push(new PVMeFeedback(act));
        } else if (R.id.more_container3 == id) {
            act.getPVC().push(new PVMeBlackList(act));
        } else if (R.id.more_container4 == id) {
            // The title here is a literal, while the other two PVPrivacy rows take their titles
            // from string resources.
            act.getPVC().push(new PVPrivacy(act, "http://www.site.example/yhxy.html", "关于我们", aboutUs()));
        } else if (R.id.more_container5 == id) {
            act.getPVC().push(new PVPrivacy(act, "http://www.site.example/yhxy.html", act.getString(R.string.tip_agree), getUserText()));
        } else if (R.id.more_container6 == id) {
            // checkUpdate exists only on MainActivity, so under any other host activity this row
            // does nothing.
            if (act instanceof MainActivity) {
                ((MainActivity) act).checkUpdate();
            }
        } else if (R.id.more_container_new == id) {
            act.getPVC().push(new PVPrivacy(act, "http://www.site.example/yhxy.html", act.getString(R.string.tip_private), getPrivate()));
        }
    }
    private String aboutUs(){
        // The text is a heading line, one paragraph, a blank line, and a contact line, and it
        // always ends with a newline.
        String text="";
        text+="关于我们\n";
        text+="本硕岛App，安卓版上线于2020年4月底，属于示例集团旗下品牌。本硕岛，作为一个本硕博的社区，致力于服务高校的同学们，以及走上工作岗位的曾经的同学们，为大家提供一个网络交流的精神家园。我们是一个开放的平台，提供的交流区包括：交流互助，交友寻友，失物招领，考研交流，二手交易，求职租房，休闲灌水等等。我们这里是一个文明的交流社区，好的社区环境需要大家共同维护，欢迎您的光临！\n\n";
        text+="联系我们：contact@mail.example\n";
        return text;
    }
    /**
     * Fixed text of the privacy policy page.
     */
    public static String getPrivate(){
        // These are static, so other classes can get the policy text without a page instance.
        String text="";
        text+="隐私政策\n";
        text+="我们只收集为您提供服务所需的信息：手机号、昵称、头像、学校与身份，以及您发布的内容。这些信息仅用于本App的功能，不会出售或提供给第三方，法律法规另有规定的除外。您可以随时修改或删除自己的资料和发布的内容。\n\n";
        text+="联系我们：contact@mail.example\n";
        return text;
    }
    /**
     * Fixed text of the user agreement page.
     */
    public static String getUserText(){
        // This has the same four-part layout as getPrivate.
        String text="";
        text+="用户协议\n";
        text+="使用本App即表示您同意本协议。请遵守法律法规和社区规范，文明交流，不发布违法、侵权、广告或骚扰内容。违反者的内容可能被删除，账号可能被限制使用。您对自己发布的内容负责。\n\n";
        text+="联系我们：contact@mail.example\n";
        return text;
    }
}

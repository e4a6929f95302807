package mylib.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import mylib.ui.BaseInOutAnimPageView;
import mylib.ui.PageViewContainer;

/**
 * Activity hosting a stack of pages. Back and activity results go to the top page first.
 */
public abstract class BaseActivity extends FragmentActivity {
    private ProgressDialog mProgress;

    public abstract PageViewContainer getPVC();

    /**
     * Events and the handler they go to, as a page registers them.
     */
    public static class EventTypes {
        public final Enum[] mEvts;
        public final EventHandler mHandler;

        public EventTypes(Enum[] evts, EventHandler handler) {
            mEvts = evts;
            mHandler = handler;
        }
    }

    /**
     * The pages leave for good with the activity, so the listeners they registered go too.
     */
    @Override
    protected void onDestroy() {
        if (getPVC() != null) {
            getPVC().clear();
        }
        super.onDestroy();
    }

    /**
     * The top page may consume back. Otherwise the top page is popped while more than one page
     * stands, and with the last page the activity finishes.
     */
    @Override
    public void onBackPressed() {
        PageViewContainer pvc = getPVC();
        BaseInOutAnimPageView top = pvc == null ? null : pvc.getTopPV();
        if (top != null && top.doBackPressed()) {
            return;
        }
        if (pvc != null && pvc.getViewCount() > 1) {
            pvc.pop();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PageViewContainer pvc = getPVC();
        BaseInOutAnimPageView top = pvc == null ? null : pvc.getTopPV();
        if (top == null || !top.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the one progress dialog of this activity. Showing it again while shown does nothing.
     */
    public void showProgress() {
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
        }
        if (!mProgress.isShowing()) {
            mProgress.show();
        }
    }

    public void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }
}

package mylib.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import mylib.app.BaseActivity;

/**
 * A page of a PageViewContainer. Its view is built once, on the first getView. The container
 * plays the page's in-animation each time the page shows.
 */
public abstract class BaseInOutAnimPageView {
    protected View mMainView;

    /**
     * Builds the page's view into mMainView.
     */
    protected abstract void createMainView(Context ctx);

    public View getView(Context ctx) {
        if (mMainView == null) {
            createMainView(ctx);
        }
        return mMainView;
    }

    /**
     * firstShow is true when the page is pushed, false when it shows again after the page above
     * it left.
     */
    public void onAttach(boolean firstShow) {
    }

    /**
     * lastShow is true when the page leaves the stack for good, false when another page covers
     * it.
     */
    public void onDetach(boolean lastShow) {
    }

    /**
     * Returns true when the page consumed the back key.
     */
    public boolean doBackPressed() {
        return false;
    }

    /**
     * Returns true when the page consumed the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Events registered by the container from the first attach to the last detach, or null.
     */
    protected BaseActivity.EventTypes getEventTypes() {
        return null;
    }

    /**
     * A short slide in: from the right when the page is pushed, from the left when it shows again.
     */
    protected Animation getInAnim(boolean firstShow) {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, firstShow ? 1f : -1f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        a.setDuration(200);
        return a;
    }
}

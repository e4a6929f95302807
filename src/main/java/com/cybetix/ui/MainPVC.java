package com.cybetix.ui;

import mylib.app.BaseActivity;
import mylib.ui.PageViewContainer;

/**
 * The page container of the app's activities.
 */
public class MainPVC extends PageViewContainer {
    public MainPVC(BaseActivity act) {
        super(act);
    }
}

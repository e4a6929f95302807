package com.cybetix;

import mylib.app.EventHandler;

/**
 * The app's events. EventHandler delivers each one to the method of the same name; a handler
 * overrides the ones it cares about.
 */
public class AppEventHandler extends EventHandler {
    public enum AppEvent {
        onCityChanged, onLoginUserChanged, onMySchoolInfoChanged
    }

    public void onCityChanged() {
    }

    public void onLoginUserChanged() {
    }

    public void onMySchoolInfoChanged(Object src) {
    }
}

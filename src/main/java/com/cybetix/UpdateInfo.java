/*
 * Contract for checking for an app update and receiving the result as an Update that holds a
 * message, a new version number and a url.
 */
package com.cybetix;

public interface UpdateInfo {

    static class Update {
        public final String msg;
        public final int new_ver;
        public final String url;

        public Update(String msg, int new_ver, String url) {
            this.msg = msg;
            this.new_ver = new_ver;
            this.url = url;
        }
    }

    void checkUpdate();
    void onUpdate(Update ui);
}

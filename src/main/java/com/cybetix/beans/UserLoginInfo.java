package com.cybetix.beans;

/**
 * Phone and password that PVReg posts on the event bus after registering, so PVLogin logs in.
 */
public class UserLoginInfo {
    private String phone;
    private String password;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}

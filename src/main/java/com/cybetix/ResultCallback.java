package com.cybetix;

/**
 * Tells the page that opened another one how it ended. ret carries the result (or the error)
 * and is set before onOk or onErr.
 */
public abstract class ResultCallback {
    public Object ret;

    public abstract void onOk();

    public void onErr() {
    }
}

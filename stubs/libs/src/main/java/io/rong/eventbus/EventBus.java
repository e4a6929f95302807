package io.rong.eventbus;

// Stand-in for Rong IM's io.rong.eventbus.EventBus (Rong IM can't be had): hands everything on to the
// default de.greenrobot.event.EventBus (onEvent / onEventMainThread subscribers).

public class EventBus {
    private static final EventBus sInst = new EventBus();

    public static EventBus getDefault() {
        return sInst;
    }

    public void register(Object subscriber) {
        de.greenrobot.event.EventBus.getDefault().register(subscriber);
    }

    public void unregister(Object subscriber) {
        de.greenrobot.event.EventBus.getDefault().unregister(subscriber);
    }

    public void post(Object event) {
        de.greenrobot.event.EventBus.getDefault().post(event);
    }
}

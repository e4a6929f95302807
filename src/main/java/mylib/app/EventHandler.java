package mylib.app;

import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Event hub. Subclasses declare one public method per event, named like the event, taking no
 * parameter or one Object (the notified argument). Handlers always run on the main thread: a
 * notify from the main thread delivers at once, from any other thread it is posted there.
 */
public class EventHandler {
    private static final Map<Enum, List<EventHandler>> sHandlers = new HashMap<Enum, List<EventHandler>>();

    /**
     * Registers the handler for each event. A handler is held once per event.
     */
    public static void addEventHandler(Enum[] evts, EventHandler handler) {
        synchronized (sHandlers) {
            for (Enum e : evts) {
                List<EventHandler> l = sHandlers.get(e);
                if (l == null) {
                    l = new ArrayList<EventHandler>();
                    sHandlers.put(e, l);
                }
                if (!l.contains(handler)) {
                    l.add(handler);
                }
            }
        }
    }

    public static void removeEventHandler(Enum[] evts, EventHandler handler) {
        synchronized (sHandlers) {
            for (Enum e : evts) {
                List<EventHandler> l = sHandlers.get(e);
                if (l != null) {
                    l.remove(handler);
                }
            }
        }
    }

    public static void notifyEvent(Enum evt) {
        notifyEvent(evt, null);
    }

    public static void notifyEvent(final Enum evt, final Object arg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(evt, arg);
        } else {
            AndroidApp.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(evt, arg);
                }
            });
        }
    }

    /**
     * Calls the handlers registered when delivery starts, so a handler may add or remove
     * handlers.
     */
    private static void deliver(Enum evt, Object arg) {
        final EventHandler[] handlers;
        synchronized (sHandlers) {
            List<EventHandler> l = sHandlers.get(evt);
            if (l == null) {
                return;
            }
            handlers = l.toArray(new EventHandler[l.size()]);
        }
        for (EventHandler h : handlers) {
            h.invoke(evt.name(), arg);
        }
    }

    private void invoke(String name, Object arg) {
        try {
            Method m;
            Object[] args;
            try {
                m = getClass().getMethod(name, Object.class);
                args = new Object[] {arg};
            } catch (NoSuchMethodException e) {
                m = getClass().getMethod(name);
                args = new Object[0];
            }
            // Handlers are often anonymous classes, whose methods reflection can't reach without
            // this.
            m.setAccessible(true);
            m.invoke(this, args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            MyLog.LOGW(TAG + " 无事件方法 " + name + " in " + getClass().getName());
        }
    }

    public final static String TAG = EventHandler.class.getSimpleName();
}

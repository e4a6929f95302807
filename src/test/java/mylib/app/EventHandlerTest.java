package mylib.app;

import android.os.Looper;

import com.cybetix.AppEventHandler.AppEvent;
import com.cybetix.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class EventHandlerTest extends AppTestBase {
    /** Records each call as name:arg, and whether it ran on the main thread. */
    static class H extends EventHandler {
        final List<String> got = new ArrayList<>();

        public void onCityChanged() {
            got.add("onCityChanged" + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
        }

        public void onMySchoolInfoChanged(Object o) {
            got.add("onMySchoolInfoChanged:" + o + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
        }
    }

    @Test
    public void delivery() throws Exception {
        // The app's own start (CityManager's load) notifies onCityChanged too: let it end first.
        settleTasks();
        H h = new H(), gone = new H();
        Enum[] evts = {AppEvent.onCityChanged, AppEvent.onMySchoolInfoChanged, AppEvent.onLoginUserChanged};
        EventHandler.addEventHandler(evts, h);
        EventHandler.addEventHandler(evts, h);
        EventHandler.addEventHandler(evts, gone);
        EventHandler.removeEventHandler(evts, gone);

        Thread t = new Thread(() -> {
            EventHandler.notifyEvent(AppEvent.onCityChanged);
            EventHandler.notifyEvent(AppEvent.onMySchoolInfoChanged, "arg");
            // No method of that name: nothing is called.
            EventHandler.notifyEvent(AppEvent.onLoginUserChanged);
        });
        t.start();
        t.join();
        assertTrue(h.got.isEmpty());
        waitUntil("the delivery", () -> h.got.size() >= 2);
        assertEquals(Arrays.asList("onCityChanged@main", "onMySchoolInfoChanged:arg@main"), h.got);

        // From the main thread: at once, once per handler, with a null argument when none is given.
        h.got.clear();
        EventHandler.notifyEvent(AppEvent.onMySchoolInfoChanged);
        assertEquals(Arrays.asList("onMySchoolInfoChanged:null@main"), h.got);
        assertTrue(gone.got.isEmpty());
    }
}

package com.cybetix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cybetix.android.bshd.R;
import com.cybetix.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: `mvn test -Dtest=Launcher`. Starts the backend stand-in
 * (unless -Dserver.url is given), opens MainActivity as Android does, waits until the university
 * list is loaded, prints the shown texts and writes a screenshot (-Dscreenshot=, default
 * target/screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil("the university list", () -> texts(act).contains("加入"));
        // The university page of the campus tab, as a person taps 大学.
        act.findViewById(R.id.title_tab2).performClick();
        // Lets the pager's scroll finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> shown = texts(act);
        System.out.println("== First screen ==");
        for (String s : shown) {
            if (!s.isEmpty()) {
                System.out.println(s);
            }
        }
        View root = act.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File(System.getProperty("screenshot", "target/screen.png"));
        f.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + f.getAbsolutePath());
    }
}

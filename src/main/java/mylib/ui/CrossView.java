/*
 * Draws a plus-shaped cross centred in the view, sized from the shorter side, with a paint created
 * on the first draw and reused afterwards.
 */
package mylib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CrossView extends View {
    private int color = Color.WHITE;
    private float pad = 0.3f;
    private Paint paint;

    public CrossView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CrossView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrossView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas c) {
        int w = getWidth();
        int h = getHeight();
        int s = w > h ? h : w;

        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
        }

        paint.setColor(color);
        paint.setStrokeWidth(s / 20);

        // Each arm is inset by half of pad times the shorter side. For example, 100x60 gives s=60,
        // an integer stroke of 60/20=3 and an inset of 9, so the lines span x 9..91 and y 9..51.
        float p2 = s * pad / 2;
        c.drawLine(p2, h / 2, w - p2, h / 2, paint);
        c.drawLine(w / 2, p2, w / 2, h - p2, paint);
    }
}

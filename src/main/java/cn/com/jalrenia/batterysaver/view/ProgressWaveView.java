/*
 * Draws a light circle, then a darker region clipped to that circle, bounded above by one sine
 * period whose baseline rises with progress.
 */
package cn.com.jalrenia.batterysaver.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** A circle filled from the bottom up to the percent, its surface a wave. */
public class ProgressWaveView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int progress;

    public ProgressWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.parseColor("#e3eefe"));
        wavePaint.setColor(Color.parseColor("#65a1fb"));
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, so 150 draws the circle full and -5 draws it empty.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle fits the smaller side and is centered, so its top is cy - radius and its
        // bottom is cy + radius.
        float size = Math.min(getWidth(), getHeight());
        float radius = size / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        canvas.save();
        path.reset();
        path.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.clipPath(path);
        // The baseline is measured up from the circle's bottom: with size 200 and progress 25 it
        // sits at cy + 100 - 50, halfway between the bottom and the center.
        float level = cy + radius - size * progress / 100f;
        // No wave at 0 or 100, so the empty and full states show no ripple at the edge.
        float amplitude = progress == 0 || progress == 100 ? 0 : size / 30f;
        path.reset();
        path.moveTo(cx - radius, level);
        // x steps by 4 px across one sine period; the closing segments drop to the bottom corners,
        // and the clip trims the shape to the circle.
        for (float x = 0; x <= size; x += 4) {
            path.lineTo(cx - radius + x, level + amplitude * (float) Math.sin(2 * Math.PI * x / size));
        }
        path.lineTo(cx + radius, cy + radius);
        path.lineTo(cx - radius, cy + radius);
        path.close();
        canvas.drawPath(path, wavePaint);
        canvas.restore();
    }
}

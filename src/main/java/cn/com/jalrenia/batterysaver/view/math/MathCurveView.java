/*
 * Draws a line graph of a list of BigDecimal values scaled against a chosen maximum, with an
 * optional bottom and left axis. Each setter stores its value and calls invalidate, and onDraw
 * reads the stored fields on the next frame. The values become points spread evenly across the
 * width, with heights clamped to the view.
 */
package cn.com.jalrenia.batterysaver.view.math;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A curve: the primary points as a polyline spread over the width, each at its share of the
 * maximum point up the height (clamped), optionally with the axes.
 */
public class MathCurveView extends View {

    private final Paint curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint();
    private final Path path = new Path();
    /**
     * Must stay non-null, since onDraw calls signum on it. When it is zero or negative, only the
     * axes are drawn.
     */
    private BigDecimal maxPoint = BigDecimal.ONE;
    private boolean showAxis = true;
    private ArrayList<BigDecimal> primaryPoints = new ArrayList<>();

    public MathCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        curvePaint.setColor(0xFF1B7F46);
        axisPaint.setColor(0xFF9E9E9E);
    }

    public void setMaxPoint(BigDecimal maxPoint) {
        this.maxPoint = maxPoint;
        invalidate();
    }

    public void setShowAxis(boolean showAxis) {
        this.showAxis = showAxis;
        invalidate();
    }

    public void setShowSecondary(boolean showSecondary) {
        // no secondary curve is ever set
    }

    /**
     * Keeps the caller's list itself. Later changes to that list show at the next redraw, but they
     * do not request one.
     */
    public void setPrimaryPoints(ArrayList<BigDecimal> primaryPoints) {
        this.primaryPoints = primaryPoints;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (showAxis) {
            canvas.drawLine(0, h - 1, w, h - 1, axisPaint);
            canvas.drawLine(0, 0, 0, h, axisPaint);
        }
        int n = primaryPoints.size();
        // Fewer than two points leave no line to draw.
        if (n < 2 || maxPoint.signum() <= 0) {
            return;
        }
        float max = maxPoint.floatValue();
        path.reset();
        for (int i = 0; i < n; i++) {
            // With a maximum of 100, a point of 50 gives share 0.5. A point of 150 is clamped to 1
            // and -10 to 0, so no point leaves the view vertically.
            float share = Math.max(0f, Math.min(1f, primaryPoints.get(i).floatValue() / max));
            // With n = 3 and w = 300 the points fall at x = 0, 150 and 300, so the first and last
            // sit on the edges.
            float x = w * i / (n - 1);
            // Canvas y grows downward, so share 1 maps to the top (y = 0) and share 0 to the
            // bottom (y = h).
            float y = h - h * share;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, curvePaint);
    }
}

/*
 * Draws a fixed circle, bubbles that wrap from the bottom edge back to it, and a size label
 * counting from junkSize down to zero. A ValueAnimator drives progress from 0 to 1 in a straight
 * line, and each update redraws. onDraw reads every field afresh, so the setters take effect on
 * the next frame. With no setBubbleNum call, only the circle and label are drawn.
 */
package cn.com.jalrenia.batterysaver.screen.junkclean.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.com.jalrenia.batterysaver.screen.junkclean.bean.StorageSize;
import cn.com.jalrenia.batterysaver.screen.junkclean.util.FormatUtil;

import java.util.Random;

/**
 * The cleaning animation: a circle showing the junk size counting down to zero while bubbles rise
 * through it. The listener is called when the animation has run to its end.
 */
public class CleanView extends View {

    public interface OnCleanAnimationListener {
        void onFinish();
    }

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long junkSize;
    /**
     * Parallel arrays of length bubbleNum: each value is a fraction from 0 to 1, of the width and
     * of the height cycle.
     */
    private float[] bubbleX = new float[0];
    private float[] bubbleStart = new float[0];
    /**
     * With the default 1, each bubble makes one full pass over the height during the animation.
     */
    private float rate = 1f;
    /**
     * Animated fraction from 0 to 1, written on each update and read by onDraw.
     */
    private float progress;
    private ValueAnimator animator;
    private OnCleanAnimationListener onCleanAnimationListener;

    public CleanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.parseColor("#20a94b"));
        bubblePaint.setColor(Color.parseColor("#80ffffff"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getResources().getDisplayMetrics().density * 28);
    }

    public void setJunkSize(long junkSize) {
        this.junkSize = junkSize;
    }

    /** Places the bubbles at random across the width, each starting at its own height. */
    public void setBubbleNum(int bubbleNum) {
        Random random = new Random();
        bubbleX = new float[bubbleNum];
        bubbleStart = new float[bubbleNum];
        for (int i = 0; i < bubbleNum; i++) {
            bubbleX[i] = random.nextFloat();
            bubbleStart[i] = random.nextFloat();
        }
    }

    /** How many times the bubbles cross the view during the animation. */
    public void setRate(float rate) {
        this.rate = rate;
    }

    public void setOnCleanAnimationListener(OnCleanAnimationListener listener) {
        this.onCleanAnimationListener = listener;
    }

    /**
     * Runs the animation for duration ms after delay ms.
     */
    public void startAnimation(long duration, long delay) {
        // Cancelling first leaves only one animator driving progress; the old one's cancelled flag
        // keeps its listener from reporting a finish.
        cancelAnimation();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progress = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Kept per animator because ValueAnimator also calls onAnimationEnd after
            // onAnimationCancel, so without it a cancelled run would still report a finish.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && onCleanAnimationListener != null) {
                    onCleanAnimationListener.onFinish();
                }
            }
        });
        animator.start();
    }

    /** Stops the animation without calling the listener. */
    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // The radius is a third of the smaller side, so a 300 by 600 view gets radius 100.
        float radius = Math.min(width, height) / 3;
        canvas.drawCircle(width / 2, height / 2, radius, circlePaint);
        for (int i = 0; i < bubbleX.length; i++) {
            // The height fraction wraps at 1: with start 0.8, rate 2 and progress 0.25, (0.8 +
            // 0.5) % 1 gives 0.3, drawn 30% of the height up from the bottom.
            float y = (bubbleStart[i] + progress * rate) % 1f;
            canvas.drawCircle(bubbleX[i] * width, height - y * height, radius / 12, bubblePaint);
        }
        // The remaining size shrinks in step with progress: junkSize 2048 at progress 0.5 gives
        // 1024, shown as 1.0 KB, and progress 1 shows 0.0 B.
        StorageSize left = FormatUtil.convertStorageSize((long) (junkSize * (1 - progress)));
        canvas.drawText(left.value + " " + left.suffix, width / 2, height / 2, textPaint);
    }
}

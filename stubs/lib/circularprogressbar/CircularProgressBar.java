// Stand-in for the CircularProgressBar view (package circularprogressbar): a background ring, a
// progress arc drawn over it from the top clockwise, and a hint text in the middle. startAnimation
// sweeps the arc round a number of times and then tells its listener; stopAnimation ends it early
// (the listener is told then too).
package circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.realsil.android.keepband.R;

public class CircularProgressBar extends View {

    public interface AnimationFinishListener {
        void onAnimationFinish();
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;                             // 0..100
    private String textHint = "";
    private static final long FRAME_MS = 16;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable ticker;
    private AnimationFinishListener finishListener;

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(getResources().getColor(R.color.backgroundProgressBarColor));
        arcPaint.setColor(getResources().getColor(R.color.progressBarColor));
        ringPaint.setStrokeWidth(getResources().getDimension(R.dimen.default_background_stroke_width));
        arcPaint.setStrokeWidth(getResources().getDimension(R.dimen.default_stroke_width));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(arcPaint.getColor());
        textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** The progress arc's colour (and the hint's). */
    public void setColor(int color) {
        arcPaint.setColor(color);
        textPaint.setColor(color);
        invalidate();
    }

    /** The background ring's colour. */
    @Override
    public void setBackgroundColor(int color) {
        ringPaint.setColor(color);
        invalidate();
    }

    public void setProgressBarWidth(float width) {
        arcPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBackgroundProgressBarWidth(float width) {
        ringPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setTextHint(String text) {
        textHint = text == null ? "" : text;
        invalidate();
    }

    /**
     * Sweeps the arc from empty to full in duration ms, times times over, then clears it and tells
     * the listener. A running animation is stopped first.
     */
    public void startAnimation(final int duration, int times, AnimationFinishListener listener) {
        stopAnimation();
        final long start = SystemClock.uptimeMillis();
        final long end = start + (long) duration * Math.max(times, 1);
        finishListener = listener;
        ticker = new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                if (now >= end) {
                    stopAnimation();
                    return;
                }
                progress = (now - start) % duration * 100f / duration;
                invalidate();
                handler.postDelayed(this, FRAME_MS);
            }
        };
        handler.post(ticker);
    }

    /** Ends a running animation now; its listener is told as at a normal end. */
    public void stopAnimation() {
        if (ticker == null) {
            return;
        }
        handler.removeCallbacks(ticker);
        ticker = null;
        progress = 0f;
        invalidate();
        AnimationFinishListener listener = finishListener;
        finishListener = null;
        if (listener != null) {
            listener.onAnimationFinish();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(ringPaint.getStrokeWidth(), arcPaint.getStrokeWidth());
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - stroke;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        oval.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        canvas.drawOval(oval, ringPaint);
        canvas.drawArc(oval, -90f, progress * 3.6f, false, arcPaint);
        canvas.drawText(textHint, cx, cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}

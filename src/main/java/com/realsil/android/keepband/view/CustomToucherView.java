/*
 * Draws a centred image that works as a press-and-hold button with a ring that fills over two
 * seconds. A press sets the processing flag, records the start time and posts message 0 to the
 * handler. The handler recomputes the percentage and redraws about every 200 ms until 2000 ms have
 * passed, then reports completion. A release or cancel resets the percentage, reports a cancel and
 * posts message 1, which redraws and drops pending messages. The callback is invoked without a
 * null check, so it must be set before the first touch.
 */
package com.realsil.android.keepband.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.realsil.android.keepband.R;

public class CustomToucherView extends View {
    private int imgId = R.drawable.start;
    private int width;
    private int height;
    private Paint paint;
    private TouchCallback touchCallback;
    private long startTime;
    private boolean isProcessing = false;
    private float percent = 0;

    public void setTouchCallback(TouchCallback touchCallback) {
        this.touchCallback = touchCallback;
    }

    public void setImgId(int imgId) {
        this.imgId = imgId;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        // Any mode other than EXACTLY, including AT_MOST, falls back to 100 dp, so the parent's
        // upper bound is not applied.
        if (wMode == MeasureSpec.EXACTLY) {
            width = w;
        } else {
            width = dip2px(100);
        }
        if (hMode == MeasureSpec.EXACTLY) {
            height = h;
        } else {
            height = dip2px(100);
        }
        setMeasuredDimension(width, height);
    }

    public CustomToucherView(Context context) {
        super(context);
        initPaint();
    }

    public CustomToucherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        this.paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(dip2px(5));
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isProcessing) {
            // The image is decoded from resources on every frame. Integer division centres it, so
            // odd leftovers round toward the top-left.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imgId);
            canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2, (height - bitmap.getHeight()) / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.save();
            // From here the origin is the view's centre, so the oval below is given in coordinates
            // around that centre.
            canvas.translate((float) width / 2, (float) height / 2);
            RectF oval;
            int radius = bitmap.getWidth() / 2;
            paint.setColor(Color.parseColor("#66ff359a"));
            // The ring's radius is half the bitmap width, inset by 10 px on each side to sit
            // inside the image edge.
            oval = new RectF(-radius + 10, -radius + 10, radius - 10, radius - 10);
            // A start angle of -90 degrees is the top of the ring; this full sweep draws the faint
            // background track.
            canvas.drawArc(oval, -90, 360, false, paint);
            paint.setColor(Color.parseColor("#ff359a"));
            Log.e("dev_log", "data:" + (percent * 361) / 100 + " percent:" + percent);
            // Percent maps to degrees with a factor of 361/100, so 50 percent gives a sweep of
            // 180.5 degrees.
            canvas.drawArc(oval, -90, (percent * 361) / 100, false, paint);
            canvas.restore();

        } else {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imgId);
            canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2, (height - bitmap.getHeight()) / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
    }

    public int dip2px(float dpValue) {
        // The result is rounded to the nearest pixel; at density 2.0, 100 dp becomes 200 px.
        final float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isProcessing = true;
                startTime = System.currentTimeMillis();
                // The press is reported before the first progress tick runs.
                touchCallback.touchStart();
                handler.sendEmptyMessage(0);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                percent = 0;
                touchCallback.touchCancel();
                isProcessing = false;
                handler.sendEmptyMessage(1);
                break;
            case MotionEvent.ACTION_CANCEL:
                percent = 0;
                touchCallback.touchCancel();
                isProcessing = false;
                handler.sendEmptyMessage(1);
                break;
        }
        // Returning true for every action keeps this view receiving the move, up and cancel events
        // that follow a press.
        return true;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    long d = System.currentTimeMillis() - startTime;
                    // Elapsed time is scaled against 2000 ms; after 1000 ms the percentage is 50.
                    percent = (((float) d) / (2 * 1000)) * 100;
                    if (d >= 2000) {
                        touchCallback.touchComplete();
                        isProcessing = false;
                        // Clearing the queue stops the tick loop, so releasing after completion
                        // does not restart it.
                        handler.removeCallbacksAndMessages(null);
                        invalidate();
                        return;
                    }
                    invalidate();
                    // Each tick schedules the next one, which keeps the loop running while the
                    // finger stays down.
                    handler.sendEmptyMessageDelayed(0, 200);
                    break;
                case 1:
                    invalidate();
                    handler.removeCallbacksAndMessages(null);
                    break;
            }
        }
    };

    public interface TouchCallback {

        void touchStart();

        void touchCancel();

        void touchComplete();
    }
}

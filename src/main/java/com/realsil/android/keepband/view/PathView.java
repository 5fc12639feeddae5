/*
 * Draws a scrolling line built from 200 px spike segments and advances the scroll by 1 px every 10
 * ms while started. Setting the START state restarts the line at the right edge and resets the
 * scroll. Only START redraws itself continuously; IDEL draws nothing.
 */
package com.realsil.android.keepband.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;

import com.realsil.android.keepband.utility.WristbandManager;

import java.util.ArrayList;
import java.util.List;

public class PathView extends CardiographView {

    private List<Path> pathList = new ArrayList<Path>();

    public static final int STOP = 0;
    public static final int START = 1;
    public static final int IDEL = -1;

    private int statue = IDEL;

    public PathView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint();
        mPath = new Path();
    }

    public PathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PathView(Context context) {
        this(context, null);
    }

    private void drawPath(Canvas canvas){

        // A new segment is added only once the last one has scrolled fully into view.
        if(tmp <= getScrollX() + mWidth){
            Path path = new Path();
            path.moveTo(tmp, mHeight/2);
            // The first three segments use a spike offset between 0 and half the height; later
            // ones use a smaller range of 50 to 99.
            int r = pathList.size()<3?getRadam1():getRadam();
            Log.e("dev_log","offset:"+r);
            path.lineTo(tmp+20, r+100);
            path.lineTo(tmp+70, mHeight/2+50+r);
            path.lineTo(tmp+80, mHeight/2+r);
            path.lineTo(tmp+200, mHeight/2);
            // Advancing the position by 200 keeps each new segment directly after the previous
            // one.
            tmp+=200;
            pathList.add(path);
            // The first segment is dropped once it has scrolled out at the left.
            if(tmp - 200 * (pathList.size() - 1) <= getScrollX()){
                pathList.remove(0);
            }
        }

        //设置画笔颜色
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mLineColor);
        //设置画笔宽度
        mPaint.setStrokeWidth(5);
        for(Path p:pathList){
            canvas.drawPath(p,mPaint);
        }
    }

    /**
     * 计算出不同于参考线的坐标值
     */
    private int getRadam(){
        // Math.random is in [0, 1), so this yields 50 to 99.
        return (int)((1+Math.random())*50);
    }

    private int   getRadam1(){
        // This yields 0 up to, but excluding, half the view height.
        return (int)(Math.random()*mHeight/2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(statue == IDEL){
            return;
        }
        // A lost wristband connection stops the scrolling once. The current frame is still drawn.
        if(statue == START && !WristbandManager.getInstance().isConnect()){
            setStatue(STOP);
        }
        drawPath(canvas);
        if(statue == START){
            // Each frame shifts the content 1 px left and requests another frame 10 ms later.
            scrollBy(1,0);
            postInvalidateDelayed(10);
        }
    }

    public void setStatue(int statue){
        this.statue = statue;
        if(statue == START){
            // New segments start at the view's right edge, so the line enters from the right after
            // the scroll reset.
            tmp = mWidth;
            pathList.clear();
            scrollTo(0, 0);
            postInvalidate();
        }else{
            postInvalidate();
        }
    }
}

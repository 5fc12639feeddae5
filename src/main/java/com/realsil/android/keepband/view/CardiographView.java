/*
 * Gives the heartbeat line views the drawing state they share; the view records its own size, and
 * subclasses draw with the paint, path and colour.
 */
package com.realsil.android.keepband.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the heartbeat line views: holds the paint, path, line colour, the view's size (kept up
 * to date on every size change) and tmp, the x where the next line segment starts.
 */
public class CardiographView extends View {
    protected Paint mPaint;
    protected Path mPath;
    protected int mWidth;
    protected int mHeight;
    protected int mLineColor = Color.RED;
    protected int tmp;

    public CardiographView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // mWidth and mHeight stay 0 until the first size change, and mPaint and mPath are never
        // set here, so a subclass must create them before it draws.
        mWidth = w;
        mHeight = h;
    }
}

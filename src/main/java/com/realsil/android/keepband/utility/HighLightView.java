/*
 * Dims the activity window around one target view by adding a full-size overlay to the decor view.
 * showTipForView builds an Overlay, keeps it in mOverlay so a later call can replace it, and
 * attaches a click handler that removes it. Overlay lays out the tip TextView as its only child.
 * On every layout and every draw it works out the target's bounds again from window coordinates,
 * so the hole, the frame and the tip all track where the target is now.
 */
package com.realsil.android.keepband.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Guide overlay: dims the activity's window except for one view, frames that view and shows a
 * tip above or below it. A tap anywhere removes the overlay and hands the highlighted view to the
 * listener.
 */
public class HighLightView {
    /**
     * Any tipPosition other than TIP_BELOW places the tip above, because only TIP_BELOW is ever
     * compared.
     */
    private static final int TIP_ABOVE = 1;
    private static final int TIP_BELOW = 2;

    private final Activity mActivity;
    /**
     * The overlay now on screen, or null once it has been tapped away; one instance shows at most
     * one overlay at a time.
     */
    private View mOverlay;

    public HighLightView(Activity activity) {
        mActivity = activity;
    }

    /**
     * @param tipPosition TIP_ABOVE or TIP_BELOW the view
     */
    public void showTipForView(final View view, String tip, int tipPosition, final View.OnClickListener listener) {
        final ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        // A second call replaces the overlay rather than stacking a second dim layer over the
        // first.
        if (mOverlay != null) {
            decor.removeView(mOverlay);
        }
        final View overlay = new Overlay(mActivity, view, tip, tipPosition == TIP_BELOW);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is removed before the listener runs, so the listener can call
                // showTipForView again straight away.
                decor.removeView(overlay);
                // The check leaves mOverlay alone when it already points to an overlay shown by a
                // later call.
                if (mOverlay == overlay) {
                    mOverlay = null;
                }
                if (listener != null) {
                    listener.onClick(view);
                }
            }
        });
        mOverlay = overlay;
        // MATCH_PARENT on the decor view makes the overlay cover the whole window, and its click
        // listener makes it take every tap meant for the views beneath.
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Draws the dim layer and the frame itself, and holds the tip as its only child.
     */
    private static class Overlay extends FrameLayout {
        private final View mTarget;
        private final TextView mTip;
        private final boolean mTipBelow;
        private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect mRect = new Rect();
        /**
         * A 12dp spacing in pixels, used both as padding around the tip text and as the distance
         * between the target and the tip.
         */
        private final int mGap;

        Overlay(Context context, View target, String tip, boolean tipBelow) {
            super(context);
            mTarget = target;
            mTipBelow = tipBelow;
            setWillNotDraw(false);
            float density = context.getResources().getDisplayMetrics().density;
            mGap = (int) (12 * density);
            mFramePaint.setStyle(Paint.Style.STROKE);
            mFramePaint.setColor(Color.WHITE);
            mFramePaint.setStrokeWidth(2 * density);
            mTip = new TextView(context);
            mTip.setText(tip);
            mTip.setTextColor(Color.WHITE);
            mTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mTip.setGravity(Gravity.CENTER);
            mTip.setPadding(mGap, mGap, mGap, mGap);
            addView(mTip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        /** The target's bounds in this overlay's coordinates. */
        private Rect targetRect() {
            // Both positions are read in window coordinates and subtracted, so the result is
            // correct even when the overlay does not start at the window origin.
            int[] target = new int[2];
            int[] self = new int[2];
            mTarget.getLocationInWindow(target);
            getLocationInWindow(self);
            int left = target[0] - self[0];
            int top = target[1] - self[1];
            // The same Rect is filled on every call, so a caller must finish with it before
            // calling again.
            mRect.set(left, top, left + mTarget.getWidth(), top + mTarget.getHeight());
            return mRect;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // super.onLayout places the tip by FrameLayout's rules, and the lines below then move
            // it.
            super.onLayout(changed, left, top, right, bottom);
            Rect rect = targetRect();
            int w = mTip.getMeasuredWidth();
            int h = mTip.getMeasuredHeight();
            // Centres the tip on the target and clamps it into the overlay's width. A 300 px tip
            // over a target centred at x=100 gives 100-150=-50, which is clamped to 0.
            int x = Math.max(0, Math.min(rect.centerX() - w / 2, getWidth() - w));
            // Below, the tip starts one gap under the target's bottom edge; above, the tip's
            // bottom edge ends one gap over the target's top.
            int y = mTipBelow ? rect.bottom + mGap : rect.top - mGap - h;
            mTip.layout(x, y, x + w, y + h);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            Rect rect = targetRect();
            // Clipping out the target before drawColor leaves the target undimmed; save and
            // restore limit that clip to the dimming, so the frame and the tip draw normally.
            canvas.save();
            // The Region.Op form of clipRect is deprecated from API 26, so it is used only below
            // that level.
            if (Build.VERSION.SDK_INT >= 26) {
                canvas.clipOutRect(rect);
            } else {
                canvas.clipRect(rect, Region.Op.DIFFERENCE);
            }
            canvas.drawColor(0xB3000000);
            canvas.restore();
            // The frame is drawn on the target's edge after the restore, so half its stroke falls
            // inside the hole.
            canvas.drawRect(rect, mFramePaint);
            // Children are drawn last, so the tip text sits on top of the dim layer.
            super.dispatchDraw(canvas);
        }
    }
}

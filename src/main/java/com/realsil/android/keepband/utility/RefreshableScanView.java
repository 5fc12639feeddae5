/*
 * Drives the header only through its top margin. onInterceptTouchEvent takes the gesture from the
 * content once a downward drag passes the touch slop and nothing above can scroll. onTouchEvent
 * then turns the drag into a margin and a status, and on ACTION_UP either starts a refresh or
 * resets. While mStatus is STATUS_REFRESHING, touches go to the content, and only finishRefreshing
 * leaves that state.
 */
package com.realsil.android.keepband.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A pull-to-refresh container for one content child. It puts a header with a spinner above the
 * content, hidden by a negative top margin. Pulling down while the content is at its top shows the
 * header; letting go once the header is fully out starts a refresh (the listener's onRefresh), and
 * the header stays until finishRefreshing. A shorter pull springs back.
 */
public class RefreshableScanView extends LinearLayout {
    /**
     * STATUS_DONE and STATUS_PULL_TO_REFRESH behave alike here; only STATUS_RELEASE_TO_REFRESH
     * starts a refresh on release, and STATUS_REFRESHING blocks pulling.
     */
    private static final int STATUS_PULL_TO_REFRESH = 0;
    private static final int STATUS_RELEASE_TO_REFRESH = 1;
    private static final int STATUS_REFRESHING = 2;
    private static final int STATUS_DONE = 3;

    public interface PullToRefreshListener {
        void onRefresh();
    }

    private final ProgressBar mHeader;
    private final int mHeaderHeight;
    private final int mTouchSlop;
    private PullToRefreshListener mListener;
    private int mStatus = STATUS_DONE;
    /**
     * Raw screen y of the last ACTION_DOWN, set by whichever of the two touch methods sees it
     * first; the drag distance is measured from it.
     */
    private float mDownY;

    public RefreshableScanView(Context context) {
        this(context, null);
    }

    public RefreshableScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The header is 60dp tall, and a sixth of that is left empty above and below the spinner.
        mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
        mHeader = new ProgressBar(context);
        int padding = mHeaderHeight / 6;
        mHeader.setPadding(0, padding, 0, padding);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // A margin of minus the height pushes the header above the view's top edge, so
        // LinearLayout still lays it out but it is out of sight.
        lp.topMargin = -mHeaderHeight;
        // Index 0 keeps the header above content children that are added later from XML.
        addView(mHeader, 0, lp);
    }

    /**
     * @param id names this refresh view among others; this view keeps no state per id.
     */
    public void setOnRefreshListener(PullToRefreshListener listener, int id) {
        mListener = listener;
    }

    /** Ends a refresh and hides the header. */
    public void finishRefreshing() {
        mStatus = STATUS_DONE;
        setHeaderTopMargin(-mHeaderHeight);
    }

    private void setHeaderTopMargin(int margin) {
        LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
        lp.topMargin = margin;
        // setLayoutParams requests a new layout, which moves the header and the content under it.
        mHeader.setLayoutParams(lp);
    }

    /**
     * Any descendant that can still scroll up counts, so a nested list that is not yet at its top
     * blocks the pull.
     */
    private static boolean canScrollUp(View view) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollUp(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isContentAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeader && canScrollUp(child)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mStatus == STATUS_REFRESHING) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepting here sends the rest of the gesture to onTouchEvent, and the
                // distance there still counts from the ACTION_DOWN seen here, slop included.
                return ev.getRawY() - mDownY > mTouchSlop && isContentAtTop();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mStatus == STATUS_REFRESHING) {
            // While a refresh runs, touches that reach this view get default handling, so the
            // header stays where it is.
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getRawY();
                // Taking ACTION_DOWN means later events of a gesture that no child consumed keep
                // coming here.
                return true;
            case MotionEvent.ACTION_MOVE:
                int distance = (int) (event.getRawY() - mDownY);
                // Dragging back above the start point hides the header again without ending the
                // gesture.
                if (distance <= 0) {
                    mStatus = STATUS_DONE;
                    setHeaderTopMargin(-mHeaderHeight);
                    return true;
                }
                // The header follows the finger at half its speed.
                int margin = distance / 2 - mHeaderHeight;
                // Take a 120 px header (60dp at density 2). A 100 px drag gives 50-120=-70, which
                // is still a pull; a 240 px drag gives 0, the header is fully out, and release
                // refreshes.
                mStatus = margin >= 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
                setHeaderTopMargin(margin);
                return true;
            case MotionEvent.ACTION_UP:
                if (mStatus == STATUS_RELEASE_TO_REFRESH) {
                    mStatus = STATUS_REFRESHING;
                    // A zero margin keeps the header fully in view for the whole refresh.
                    setHeaderTopMargin(0);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else {
                    // A short pull springs back through the same reset that finishRefreshing uses.
                    finishRefreshing();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture, such as one a parent takes over, never refreshes.
                finishRefreshing();
                return true;
        }
        return super.onTouchEvent(event);
    }
}

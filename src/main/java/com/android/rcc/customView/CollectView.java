/*
 * Builds a horizontal row of five image views, each with a 3-pixel margin on every side and the
 * un_collection drawable, then lets callers switch the first count of them to the collection
 * drawable. Both constructors build the row, so changeIcon can be called right after construction.
 */
package com.android.rcc.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.realsil.android.keepband.R;

public class CollectView extends LinearLayout {
    /**
     * Sets how many children initSubView creates and how many changeIcon walks, so the two loops
     * stay in step.
     */
    private int SUN_VIEW_COUNT = 5;

    public CollectView(Context context) {
        super(context);
        initSubView();
    }

    public CollectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSubView();
    }

    private void initSubView() {
        setOrientation(LinearLayout.HORIZONTAL);
        // Clearing first keeps the row at exactly SUN_VIEW_COUNT children, even if initSubView
        // runs again.
        removeAllViews();
        for (int i = 0; i < SUN_VIEW_COUNT; i++) {
            ImageView child = new ImageView(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = 3;
            params.rightMargin = 3;
            params.topMargin = 3;
            params.bottomMargin = 3;
            child.setLayoutParams(params);
            child.setImageResource(R.drawable.un_collection);
            addView(child);
        }
    }

    /**
     * For example, count 3 gives children 0 to 2 the collection drawable and children 3 and 4
     * un_collection. Count 0 or less clears all five, and 5 or more fills all five.
     */
    public void changeIcon(int count) {
        for (int i = 0; i < SUN_VIEW_COUNT; i++) {
            // This cast needs every child to be an ImageView and at least SUN_VIEW_COUNT children
            // to exist. Otherwise getChildAt returns null and the next line throws.
            ImageView child = (ImageView) getChildAt(i);
            child.setImageResource(i < count ? R.drawable.collection : R.drawable.un_collection);
        }
    }
}

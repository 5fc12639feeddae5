/*
 * Makes a RecyclerView that arrives with a vertical list layout, so its users need not set a
 * layout manager.
 */
package com.realsil.android.keepband.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that lays its items out in a vertical list by itself.
 */
public class RRecyclerView extends RecyclerView {

    public RRecyclerView(Context context) {
        this(context, null);
    }

    public RRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Set after super, so it replaces any layout manager named in the XML attributes; false
        // keeps the first item at the top.
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }
}

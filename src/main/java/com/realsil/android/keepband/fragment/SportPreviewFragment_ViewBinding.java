/*
 * Binds SportPreviewFragment's four annotated views from the inflated layout and sends clicks on
 * month_count and go to onViewClicked. The constructor finds each view and fails if it is missing
 * or has the wrong type. It keeps the two clickable views so that unbind can detach their
 * listeners and clear every field.
 */
package com.realsil.android.keepband.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.realsil.android.keepband.R;

public class SportPreviewFragment_ViewBinding implements Unbinder
{
  private SportPreviewFragment target;

  private View monthCountView;
  private View goView;

  public SportPreviewFragment_ViewBinding(final SportPreviewFragment target, View source) {
    this.target = target;

    target.lastTv = Utils.findRequiredViewAsType(source, R.id.last_tv, "field 'lastTv'", TextView.class);
    target.lastNum = Utils.findRequiredViewAsType(source, R.id.last_num, "field 'lastNum'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.month_count, "field 'monthCount' and method 'onViewClicked'");
    target.monthCount = Utils.castView(view, R.id.month_count, "field 'monthCount'", TextView.class);
    monthCountView = view;
    // The debouncing listener drops a click that arrives while an earlier one is still being
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.go, "field 'go' and method 'onViewClicked'");
    target.go = Utils.castView(view, R.id.go, "field 'go'", ImageView.class);
    goView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    SportPreviewFragment target = this.target;
    // target is nulled below, so a second unbind call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lastTv = null;
    target.lastNum = null;
    target.monthCount = null;
    target.go = null;

    // Removing the listeners stops them holding the fragment after unbind.
    monthCountView.setOnClickListener(null);
    monthCountView = null;
    goView.setOnClickListener(null);
    goView = null;
  }
}

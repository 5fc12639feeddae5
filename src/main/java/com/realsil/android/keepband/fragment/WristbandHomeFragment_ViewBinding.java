/*
 * Binds WristbandHomeFragment's annotated fields to the views in its layout by id and routes
 * share-button clicks, passed through a debouncing listener, to onViewClicked. Lookups fail at
 * binding time if a required view is missing. unbind clears the fields and the click listener.
 */
package com.realsil.android.keepband.fragment;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.realsil.android.keepband.R;

public class WristbandHomeFragment_ViewBinding implements Unbinder {
  private WristbandHomeFragment target;

  private View ivShareView;

  public WristbandHomeFragment_ViewBinding(final WristbandHomeFragment target, View source) {
    this.target = target;

    View view;
    target.tabMenu = Utils.findRequiredViewAsType(source, R.id.tab_menu, "field 'tabMenu'", TabLayout.class);
    target.vpContainer = Utils.findRequiredViewAsType(source, R.id.vp_container, "field 'vpContainer'", ViewPager.class);
    target.ivIcon = Utils.findRequiredViewAsType(source, R.id.iv_icon, "field 'ivIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.ivShare, "method 'onViewClicked'");
    ivShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    WristbandHomeFragment target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabMenu = null;
    target.vpContainer = null;
    target.ivIcon = null;

    ivShareView.setOnClickListener(null);
    ivShareView = null;
  }
}

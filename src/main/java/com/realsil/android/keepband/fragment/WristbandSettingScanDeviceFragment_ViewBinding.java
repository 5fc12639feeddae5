/*
 * Binds views from an inflated layout onto fields of a WristbandSettingScanDeviceFragment and
 * releases them later. The constructor looks up each required view by id, casts it to its field's
 * type, and wires a debounced click on the scan hint to the fragment's onViewClicked. unbind must
 * then be called once to null those fields and detach the listener.
 */
package com.realsil.android.keepband.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.utility.RefreshableScanView;

public class WristbandSettingScanDeviceFragment_ViewBinding implements Unbinder {
  private WristbandSettingScanDeviceFragment target;

  /**
   * Kept so unbind can remove the click listener from the hint view even after the target's field
   * has been cleared.
   */
  private View scanHintView;

  public WristbandSettingScanDeviceFragment_ViewBinding(final WristbandSettingScanDeviceFragment target,
      View view) {
    this.target = target;

    target.mivScanIcon = Utils.findRequiredViewAsType(view, R.id.ivScanIcon, "field 'mivScanIcon'", ImageView.class);
    target.mtvScanInfo = Utils.findRequiredViewAsType(view, R.id.tvScanInfo, "field 'mtvScanInfo'", TextView.class);
    // Found untyped first because the same view is both stored as a TextView field and given the
    // click listener.
    View hintView = Utils.findRequiredView(view, R.id.tvScanHint, "field 'mtvScanHint' and method 'onViewClicked'");
    target.mtvScanHint = Utils.castView(hintView, R.id.tvScanHint, "field 'mtvScanHint'", TextView.class);
    scanHintView = hintView;
    hintView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
    target.mrlScanInfo = Utils.findRequiredViewAsType(view, R.id.rlScanInfo, "field 'mrlScanInfo'", RelativeLayout.class);
    target.mList = Utils.findRequiredViewAsType(view, R.id.lvWristbandDevice, "field 'mList'", ListView.class);
    target.refreshableView = Utils.findRequiredViewAsType(view, R.id.refreshable_view, "field 'refreshableView'", RefreshableScanView.class);
  }

  @Override
  public void unbind() {
    WristbandSettingScanDeviceFragment target = this.target;
    // A second unbind finds target already null and throws rather than silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mivScanIcon = null;
    target.mtvScanInfo = null;
    target.mtvScanHint = null;
    target.mrlScanInfo = null;
    target.mList = null;
    target.refreshableView = null;

    // scanHintView is set in the constructor, so it is non-null on the first unbind.
    scanHintView.setOnClickListener(null);
    scanHintView = null;
  }
}

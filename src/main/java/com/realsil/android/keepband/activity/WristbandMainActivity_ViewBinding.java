/*
 * Fills WristbandMainActivity's @BindView fields from its view tree and clears them again on
 * unbind.
 */
package com.realsil.android.keepband.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.realsil.android.keepband.R;

public class WristbandMainActivity_ViewBinding implements Unbinder {
  private WristbandMainActivity target;

  public WristbandMainActivity_ViewBinding(WristbandMainActivity target) {
    // Uses the window's decor view as the root, so the ids are looked up in the content set by
    // setContentView, which must run before binding.
    this(target, target.getWindow().getDecorView());
  }

  public WristbandMainActivity_ViewBinding(WristbandMainActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type, naming the field in
    // the message.
    target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", FrameLayout.class);
    target.home = Utils.findRequiredViewAsType(source, R.id.home, "field 'home'", RadioButton.class);
    target.sport = Utils.findRequiredViewAsType(source, R.id.sport, "field 'sport'", RadioButton.class);
    target.device = Utils.findRequiredViewAsType(source, R.id.device, "field 'device'", RadioButton.class);
    target.mine = Utils.findRequiredViewAsType(source, R.id.mine, "field 'mine'", RadioButton.class);
    target.tabMenu = Utils.findRequiredViewAsType(source, R.id.tab_menu, "field 'tabMenu'", RadioGroup.class);
  }

  @Override
  public void unbind() {
    WristbandMainActivity target = this.target;
    // A second unbind throws because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainContent = null;
    target.home = null;
    target.sport = null;
    target.device = null;
    target.mine = null;
    target.tabMenu = null;
  }
}

/*
 * Binds the views of CustomScreenActivity by id, routes clicks on four of them to its
 * onViewClicked method, and clears all of it again in unbind. The constructor must run after the
 * content view is set, because every lookup is required and fails if its id is absent from the
 * layout.
 */
package com.realsil.android.keepband.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.realsil.android.keepband.R;

public class CustomScreenActivity_ViewBinding implements Unbinder {
  private CustomScreenActivity target;

  private View ivAlarmBackView;

  private View albumBtnView;

  private View cameraBtnView;

  private View sentBtnView;

  /**
   * Uses the window's decor view as the search root, so any view in the activity's layout can be
   * found.
   */
  @UiThread
  public CustomScreenActivity_ViewBinding(CustomScreenActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CustomScreenActivity_ViewBinding(final CustomScreenActivity target, View source) {
    this.target = target;

    View view;
    // The same View is cast into the activity field and also kept in a private field here, so
    // unbind can detach its click listener later.
    view = Utils.findRequiredView(source, R.id.ivAlarmBack, "field 'ivAlarmBack' and method 'onViewClicked'");
    target.ivAlarmBack = Utils.castView(view, R.id.ivAlarmBack, "field 'ivAlarmBack'", ImageView.class);
    ivAlarmBackView = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a quick double tap reaches
    // onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    // The list and the preview have no click handler, so only their fields are set.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
    target.prevImgtop = Utils.findRequiredViewAsType(source, R.id.preview_top, "field 'prevImgtop'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.cus_from_album, "field 'albumBtn' and method 'onViewClicked'");
    target.albumBtn = Utils.castView(view, R.id.cus_from_album, "field 'albumBtn'", RelativeLayout.class);
    albumBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.cus_from_camera, "field 'cameraBtn' and method 'onViewClicked'");
    target.cameraBtn = Utils.castView(view, R.id.cus_from_camera, "field 'cameraBtn'", RelativeLayout.class);
    cameraBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.send_dv_btn, "field 'sentBtn' and method 'onViewClicked'");
    target.sentBtn = Utils.castView(view, R.id.send_dv_btn, "field 'sentBtn'", Button.class);
    sentBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomScreenActivity target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every bound field and detaches every listener, releasing the activity's views. After
    // this the activity must not touch them.
    target.ivAlarmBack = null;
    target.recyclerView = null;
    target.prevImgtop = null;
    target.albumBtn = null;
    target.cameraBtn = null;
    target.sentBtn = null;

    ivAlarmBackView.setOnClickListener(null);
    ivAlarmBackView = null;
    albumBtnView.setOnClickListener(null);
    albumBtnView = null;
    cameraBtnView.setOnClickListener(null);
    cameraBtnView = null;
    sentBtnView.setOnClickListener(null);
    sentBtnView = null;
  }
}

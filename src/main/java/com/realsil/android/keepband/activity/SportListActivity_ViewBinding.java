/*
 * Butter Knife binding for SportListActivity. The constructor looks up the back image and the list
 * inside the source view, stores them into the activity's fields, and gives the back image a
 * debouncing click listener that calls onViewClicked. unbind reverses this by clearing those
 * fields and the listener. It may run only once, since a second call finds target already null and
 * throws.
 */
package com.realsil.android.keepband.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.realsil.android.keepband.R;

public class SportListActivity_ViewBinding implements Unbinder {
    private SportListActivity target;

    private View ivAlarmBackView;

    public SportListActivity_ViewBinding(SportListActivity target) {
        // Uses the activity window's decor view as the root to search for views.
        this(target, target.getWindow().getDecorView());
    }

    public SportListActivity_ViewBinding(final SportListActivity target, View source) {
        this.target = target;

        View view;
        // The description string is only used in the exception that is thrown when the id is not
        // found.
        view = Utils.findRequiredView(source, R.id.ivAlarmBack, "field 'ivAlarmBack' and method 'onViewClicked'");
        target.ivAlarmBack = Utils.castView(view, R.id.ivAlarmBack, "field 'ivAlarmBack'", ImageView.class);
        // The view is kept so that unbind can detach its click listener.
        ivAlarmBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked();
            }
        });
        target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
    }

    @Override
    public void unbind() {
        SportListActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.ivAlarmBack = null;
        target.list = null;

        // Removing the listener drops the anonymous listener's reference to the activity.
        ivAlarmBackView.setOnClickListener(null);
        ivAlarmBackView = null;
    }
}

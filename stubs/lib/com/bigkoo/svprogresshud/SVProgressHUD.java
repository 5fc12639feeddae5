// Stand-in for SVProgressHUD (com.bigkoo.svprogresshud): a progress overlay laid over the whole
// activity (added to its decor view): a mask that takes the touches, and a box in the middle with
// a 0..100 progress bar and a status text.
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SVProgressHUD {

    public enum SVProgressHUDMaskType {
        /**
         * Black is the only mask type in this stub, while the library also has others, such as
         * None and Clear.
         */
        Black
    }

    private final Activity activity;
    private final FrameLayout overlay;
    private final ProgressBar progressBar;
    private final TextView textView;

    /** context must be the activity the overlay covers. */
    public SVProgressHUD(Context context) {
        activity = (Activity) context;
        float density = context.getResources().getDisplayMetrics().density;
        overlay = new FrameLayout(context);
        overlay.setClickable(true);                     // the mask keeps touches from the screen below

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (16 * density);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(230, 255, 255, 255));
        background.setCornerRadius(8 * density);
        box.setBackground(background);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        box.addView(progressBar, new LinearLayout.LayoutParams((int) (160 * density), ViewGroup.LayoutParams.WRAP_CONTENT));
        textView = new TextView(context);
        textView.setTextColor(Color.DKGRAY);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, pad / 2, 0, 0);
        box.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        overlay.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public boolean isShowing() {
        return overlay.getParent() != null;
    }

    /** Shows the overlay with the status text; the mask type picks the mask's colour. */
    public void showWithProgress(String status, SVProgressHUDMaskType maskType) {
        textView.setText(status);
        if (maskType == SVProgressHUDMaskType.Black) {
            overlay.setBackgroundColor(Color.argb(128, 0, 0, 0));
        }
        if (!isShowing()) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Removes the overlay on the UI thread (at once when called there). */
    public void dismiss() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    ((ViewGroup) overlay.getParent()).removeView(overlay);
                }
            }
        });
    }
}

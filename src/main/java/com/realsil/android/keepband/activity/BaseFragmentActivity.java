/*
 * Base activity that, on creation, makes the status bar transparent and the navigation bar white,
 * and offers toast helpers plus a lazily built loading dialog. showLoading and dismissLoading only
 * post messages. The actual show or dismiss happens when the handler processes the message on the
 * thread that created the activity, in posting order.
 */
package com.realsil.android.keepband.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.realsil.android.keepband.R;

public class BaseFragmentActivity extends FragmentActivity {

    private Dialog dialogLoading;

    private TextView loadingTextView;

    public Context mContext;

    /**
     * Message 1000 shows the dialog with optional text and 1001 dismisses it. Both are ignored
     * until the dialog has been built.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (dialogLoading == null) return;
            switch (msg.what) {
                case 1000:
                    if (loadingTextView != null) {
                        // A null text hides the label, so showLoading(null) shows the dialog
                        // without any text.
                        if (msg.obj == null) {
                            loadingTextView.setVisibility(View.GONE);
                        } else {
                            loadingTextView.setVisibility(View.VISIBLE);
                            loadingTextView.setText((String) msg.obj);
                        }
                    }

                    // The isShowing checks here and under 1001 make repeated show or dismiss
                    // messages harmless.
                    if (!dialogLoading.isShowing())
                        dialogLoading.show();
                    break;

                case 1001:
                    if (dialogLoading.isShowing())
                        dialogLoading.dismiss();
                    break;
            }
        }
    };

    /**
     * Builds the dialog on first use. While it is already showing, the call is ignored, so new
     * text does not replace the text on screen.
     */
    protected void showLoading(String msg) {
        if (dialogLoading == null) {
            initLoadDialog();
        }
        if (dialogLoading.isShowing()) {
            return;
        }
        handler.sendMessage(handler.obtainMessage(1000, msg));
    }

    protected void dismissLoading() {
        if (dialogLoading == null) return;
        // Queued even before a queued show has run; the handler checks showing state.
        handler.sendMessage(handler.obtainMessage(1001, ""));
    }

    /**
     * Keeps the inflated text view so message 1000 can set or hide it. The window is not dimmed
     * behind the dialog, and a touch outside does not close it, but the back key does.
     */
    private void initLoadDialog() {
        View dialogLoadingView =
                LayoutInflater.from(this).inflate(R.layout.dialog_loading_proess, null);
        loadingTextView = dialogLoadingView.findViewById(R.id.load_text);
        dialogLoading = new Dialog(this, R.style.CustomDialogStyle);
        dialogLoading.setContentView(dialogLoadingView);
        dialogLoading.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogLoading.setCanceledOnTouchOutside(false);
        dialogLoading.setCancelable(true);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before initStatueBar, so an override of that method can already use it.
        mContext = this;
        initStatueBar();
    }

    protected void initStatueBar() {
        ImmersionBar.with(this).transparentStatusBar().navigationBarColor(android.R.color.white).init();
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Resolves the string resource id before showing it.
     */
    public void showToast(int id) {
        Toast.makeText(this, getString(id), Toast.LENGTH_LONG).show();
    }
}

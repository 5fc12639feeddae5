/*
 * Gives fragments a loading dialog that is built on first use, plus long toast helpers.
 * showLoading builds the dialog only when a context is attached, then posts message 1000 carrying
 * the label text to the handler. dismissLoading posts message 1001. The handler applies both
 * messages on its looper in the order they were posted: it sets or hides the label and shows or
 * dismisses the dialog.
 */
package com.realsil.android.keepband.fragment;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.realsil.android.keepband.R;

public class BaseFragment extends Fragment
{
    /**
     * Message 1000 shows the dialog and message 1001 dismisses it. Nothing happens until
     * initLoadDialog has created the dialog.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (dialogLoading == null) {
                return;
            }
            switch (msg.what) {
                case 1000:
                    if (loadingTextView != null) {
                        // A null text hides the label, so the dialog shows without a caption
                        // instead of with an empty line.
                        if (msg.obj == null) {
                            loadingTextView.setVisibility(View.GONE);
                        } else {
                            loadingTextView.setVisibility(View.VISIBLE);
                            loadingTextView.setText((String) msg.obj);
                        }
                    }
                    // showLoading checks isShowing before its message runs, so two quick calls can
                    // queue two shows. This guard stops the second one.
                    if (!dialogLoading.isShowing()) {
                        dialogLoading.show();
                    }
                    break;
                case 1001:
                    if (dialogLoading.isShowing()) {
                        dialogLoading.dismiss();
                    }
                    break;
            }
        }
    };

    private Dialog dialogLoading;
    private TextView loadingTextView;

    protected void showLoading(String text) {
        if (dialogLoading == null) {
            initLoadDialog();
        }
        // No dialog when the fragment has no context
        if (dialogLoading == null || dialogLoading.isShowing()) {
            return;
        }
        // The text goes to the handler as msg.obj and is read there as the label.
        handler.sendMessage(handler.obtainMessage(1000, text));
    }

    protected void dismissLoading() {
        // A dismiss is queued even before a queued show has run, and the handler checks showing state.
        if (dialogLoading != null) {
            handler.sendMessage(handler.obtainMessage(1001, ""));
        }
    }

    private void initLoadDialog()
    {
        // Without a context the dialog stays null. showLoading then returns early and
        // dismissLoading posts nothing.
        if(getContext() == null){
            return;
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading_proess, null);
        loadingTextView = (TextView) view.findViewById(R.id.load_text);
        dialogLoading = new Dialog(getContext(), R.style.CustomDialogStyle);
        dialogLoading.setContentView(view);
        // Removes the default dimming, so the screen behind the dialog stays at full brightness.
        dialogLoading.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogLoading.setCanceledOnTouchOutside(false);//设置点击屏幕Dialog不消失
        dialogLoading.setCancelable(true);//用户可以点击返回按钮关闭dialog
    }

    public void showToast(String text){
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * The int is a string resource id, resolved through getString.
     */
    public void showToast(int text){
        Toast.makeText(getContext(), getString(text), Toast.LENGTH_LONG).show();
    }

}

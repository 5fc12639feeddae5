/*
 * Shows a short toast from a string resource id in a single call.
 */
package com.realsil.android.keepband.utility;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}

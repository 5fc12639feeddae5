// Stand-in for MPAndroidChart's ColorTemplate (com.github.mikephil.charting.utils): a ready-made
// palette of pastel colours.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(190, 230, 160), Color.rgb(255, 245, 160), Color.rgb(255, 210, 150),
            Color.rgb(160, 215, 245), Color.rgb(255, 160, 165)
    };
}

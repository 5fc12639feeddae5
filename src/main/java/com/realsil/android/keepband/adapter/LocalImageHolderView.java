/*
 * Banner page holder that shows one local drawable, whose resource id is the page's data.
 */
package com.realsil.android.keepband.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;

/**
 * A banner page showing one local drawable.
 */
public class LocalImageHolderView implements Holder<Integer> {
    /**
     * Set in createView and used in updateUI, so each holder shows its own view and createView has
     * to run first.
     */
    private ImageView imageView;

    @Override
    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    @Override
    public void updateUI(Context context, int position, Integer data) {
        // data is a drawable resource id.
        imageView.setImageResource(data);
    }
}

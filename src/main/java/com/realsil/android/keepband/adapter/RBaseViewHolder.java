/*
 * Row holder that looks views up by id and keeps them in a SparseArray, so repeated v() calls skip
 * findViewById. fillView uses reflection to copy a bean's field values into the TextViews whose id
 * names match the field names.
 */
package com.realsil.android.keepband.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A view holder that finds (and caches) the views of its row by id.
 */
public class RBaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();

    public RBaseViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T v(int resId) {
        // SparseArray.get gives null for a missing key and for a stored null alike, so an id not
        // in the row is searched again on every call.
        View view = mViews.get(resId);
        if (view == null) {
            view = itemView.findViewById(resId);
            mViews.put(resId, view);
        }
        // Unchecked: asking for the wrong view type fails with ClassCastException where the result
        // is used.
        return (T) view;
    }

    /**
     * Same lookup, typed as CompoundButton.
     */
    public CompoundButton cV(int resId) {
        return v(resId);
    }

    /**
     * Sets the text of each TextView in the row whose id name equals the name of a field of the
     * bean, e.g. a field "name" fills R.id.name.
     */
    public void fillView(Object bean) {
        String packageName = itemView.getContext().getPackageName();
        // getDeclaredFields covers only the bean's own class, not inherited fields.
        for (Field field : bean.getClass().getDeclaredFields()) {
            // Skips static fields and compiler-made ones such as an inner class's reference to its
            // outer instance.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            // getIdentifier returns 0 when there is no id resource of that name, and such fields
            // are skipped.
            int id = itemView.getResources().getIdentifier(field.getName(), "id", packageName);
            if (id == 0) {
                continue;
            }
            View view = v(id);
            // A matching id on a view that is not a TextView (Button counts as one) is left alone.
            if (view instanceof TextView) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(bean);
                    ((TextView) view).setText(value == null ? "" : String.valueOf(value));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

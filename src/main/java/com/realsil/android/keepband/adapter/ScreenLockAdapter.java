/*
 * Keeps a string array and one selected index. setArrayData replaces both and changeSelect moves
 * only the index. Each then calls notifyDataSetChanged, so getView redraws every row with its
 * radio button checked only where the position equals the index. getSelectPos reads the index back
 * for the owner.
 */
package com.realsil.android.keepband.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.realsil.android.keepband.R;

/**
 * A list of texts with one selected row, marked by a radio button. Clicks are handled by the
 * list's owner, which calls changeSelect.
 */
public class ScreenLockAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private String[] mData = new String[0];
    /**
     * Not checked against the array: a value outside 0 to length minus one, such as -1, leaves
     * every radio button unchecked.
     */
    private int mSelectPos;

    public ScreenLockAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setArrayData(String[] data, int selectPos) {
        mData = data;
        mSelectPos = selectPos;
        notifyDataSetChanged();
    }

    public void changeSelect(int position) {
        mSelectPos = position;
        notifyDataSetChanged();
    }

    public int getSelectPos() {
        return mSelectPos;
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public Object getItem(int position) {
        return mData[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they come, so the text and the check state are both set on
        // every call and never left over from an earlier row.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_screen_lock, parent, false);
        }
        TextView text = convertView.findViewById(R.id.tv_item_text);
        RadioButton check = convertView.findViewById(R.id.rb_item_select);
        text.setText(mData[position]);
        check.setChecked(position == mSelectPos);
        return convertView;
    }
}

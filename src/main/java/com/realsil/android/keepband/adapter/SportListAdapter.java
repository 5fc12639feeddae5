/*
 * Lists sport records from a list that setData swaps in, with a null list taken as empty. Each row
 * shows the start time as date and minutes, the distance through StringUtil.formatDouble with a km
 * suffix, and the duration as hours, minutes and seconds. The row id comes from the record's own
 * id rather than its position.
 */
package com.realsil.android.keepband.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.realsil.android.commmon.bean.SportMotionRecord;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.utility.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One row per sport record: start time, distance and duration.
 */
public class SportListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private List<SportMotionRecord> mData = new ArrayList<>();

    public SportListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setData(List<SportMotionRecord> data) {
        mData = data == null ? new ArrayList<SportMotionRecord>() : data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mData.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_sport_list, parent, false);
        }
        SportMotionRecord record = mData.get(position);
        // Duration is taken as seconds: 3725 gives 3725/3600 = 1, 3725/60 % 60 = 2 and 3725 % 60 =
        // 5, shown as 01:02:05. Hours are not wrapped, so 360000 seconds shows 100:00:00.
        // Locale.US keeps the digits ASCII in any user locale.
        long seconds = record.getDuration();
        ((TextView) convertView.findViewById(R.id.tv_sport_time)).setText(mDateFormat.format(new Date(record.getmStartTime())));
        ((TextView) convertView.findViewById(R.id.tv_sport_distance)).setText(StringUtil.formatDouble(record.getDistance()) + " km");
        ((TextView) convertView.findViewById(R.id.tv_sport_duration)).setText(String.format(Locale.US, "%02d:%02d:%02d",
                seconds / 3600, seconds / 60 % 60, seconds % 60));
        return convertView;
    }
}

/*
 * Shows a list of Bluetooth devices as rows with name and address, and tracks at most one selected
 * row by its index. The caller passes in the list itself, so rows follow the caller's later
 * changes once notifyDataSetChanged is called. A null selection means nothing is picked, and
 * getView shows the marker icon only on the row whose index matches the selection.
 */
package com.android.rcc.activities;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.realsil.android.keepband.R;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    Context mContext;
    List<BluetoothDevice> mDevices;
    /**
     * Index into mDevices of the chosen row, or null when none. It is not shifted or cleared when
     * the list changes, so the owner must reset it whenever it refills the list.
     */
    Integer mSelectPosition;

    public DeviceListAdapter(Context context, List<BluetoothDevice> devices) {
        mContext = context;
        mDevices = devices;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView draws no rows instead of failing.
        return mDevices == null ? 0 : mDevices.size();
    }

    public void setSelectPosition(Integer position) {
        mSelectPosition = position;
    }

    public Integer getSelectPosition() {
        return mSelectPosition;
    }

    public BluetoothDevice getSelectDevice() {
        if (mSelectPosition == null) return null;
        // The index is used as stored: with a selection of 2 and three devices, this returns the
        // third device.
        return mDevices.get(mSelectPosition);
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row already carries its ViewHolder as its tag, so the findViewById lookups
        // run only when a new row is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device_list,  null);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_mac = (TextView)convertView.findViewById(R.id.tv_mac);
            holder.iv_select = (ImageView)convertView.findViewById(R.id.iv_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_name.setText(mDevices.get(position).getName());
        holder.tv_mac.setText(mDevices.get(position).getAddress());
        // The null check has to come first, because comparing with an int unboxes mSelectPosition
        // and would throw on null.
        if (mSelectPosition != null && mSelectPosition == position) {
            holder.iv_select.setVisibility(View.VISIBLE);
        } else {
            holder.iv_select.setVisibility(View.GONE);
        }
        return convertView;
    }

    private String getBondStateDesc(int state) {
        switch (state) {
            case BluetoothDevice.BOND_BONDED:
                return "已配对";
            case BluetoothDevice.BOND_BONDING:
                return "正在配对";
            case BluetoothDevice.BOND_NONE:
                return "未配对";
            default:
                return "配对状态未知";
        }
    }

    class ViewHolder {
        public TextView tv_mac;
        public TextView tv_name;
        public ImageView iv_select;
    }
}

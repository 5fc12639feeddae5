/*
 * Backs a device list with two sections, bonded devices and other scanned devices, each headed by
 * a title row. The adapter maps flat list positions onto those sections: getCount, getItem and
 * getItemViewType must agree on the layout, and getView chooses a title, device row or empty row
 * from the type. Devices that addBondedDevice accepts move from the scanned list to the bonded
 * list, and later updates go to whichever list holds them. Tapping a row's remove-bond control
 * calls back with the row position.
 */
package com.realsil.android.keepband.utility;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.realsil.android.keepband.R;

import java.util.ArrayList;
import java.util.Collections;

public class DeviceListAdapter extends BaseAdapter {
  private static final int TYPE_TITLE = 0;
  private static final int TYPE_ITEM = 1;
  private static final int TYPE_EMPTY = 2;

  /**
   * Bonded devices, in insertion order; a device is kept in only one of the two lists.
   */
  private final ArrayList<ExtendedBluetoothDevice> mListBondedValues = new ArrayList<ExtendedBluetoothDevice>();
  private final ArrayList<ExtendedBluetoothDevice> mListValues = new ArrayList<ExtendedBluetoothDevice>();
  /**
   * Reused for address lookups: its address is set, then it is passed to indexOf, which calls this
   * object's equals against each element.
   */
  private final ExtendedBluetoothDevice.AddressComparator comparator = new ExtendedBluetoothDevice.AddressComparator();
  private final Context mContext;

  private DeviceListCallback mCallback;

  public DeviceListAdapter(Context context, DeviceListCallback callback) {
    super();
    this.mCallback = callback;
    mContext = context;
  }

  /**
   * Accepts only devices of unknown or LE type; a device already bonded is updated in place
   * instead of being added twice.
   */
  public void addBondedDevice(ExtendedBluetoothDevice bluetoothDevice) {

    if (bluetoothDevice != null && bluetoothDevice.device != null
        && (bluetoothDevice.device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN
        || bluetoothDevice.device.getType() == BluetoothDevice.DEVICE_TYPE_LE)) {

      if (mListValues.contains(bluetoothDevice))
        mListValues.remove(bluetoothDevice);

      if (!mListBondedValues.contains(bluetoothDevice)) {
        mListBondedValues.add(bluetoothDevice);
        notifyDataSetChanged();
      } else {
        updateRssiOfBondedDevice(bluetoothDevice.device.getAddress(), bluetoothDevice.name, bluetoothDevice.rssi,
            bluetoothDevice.isConnect);
      }
    }
  }

  /**
   * Throws ClassCastException for a title position and NullPointerException for the empty row, so
   * callers must pass a device row.
   */
  public boolean getConnectState(int i) {
    ExtendedBluetoothDevice item = (ExtendedBluetoothDevice) getItem(i);
    return item.isConnect;
  }

  /**
   * Does nothing when no bonded device matches the address.
   */
  public void updateRssiOfBondedDevice(String address, String name, int rssi, boolean isConnect) {
    comparator.address = address;
    int position = mListBondedValues.indexOf(comparator);

    if (position >= 0) {
      Log.d("123", "updateRssiOfBondedDevice");
      ExtendedBluetoothDevice device = mListBondedValues.get(position);
      device.rssi = rssi;
      device.name = name;
      device.isConnect = isConnect;
      notifyDataSetChanged();
    }
  }

  /**
   * A scanned device already in the list gets its rssi and name updated, but not its connection
   * state; a new one is added and the list is re-sorted by the element type's natural order.
   */
  public void addOrUpdateDevice(ExtendedBluetoothDevice device) {
    if (mListBondedValues.contains(device)) {
      updateRssiOfBondedDevice(device.device.getAddress(), device.name, device.rssi, device.isConnect);
    } else {
      int index = mListValues.indexOf(device);
      if (index >= 0) {
        ExtendedBluetoothDevice previousDevice = mListValues.get(index);
        previousDevice.rssi = device.rssi;
        previousDevice.name = device.name;
        notifyDataSetChanged();
      } else {
        mListValues.add(device);
        Collections.sort(mListValues);
        notifyDataSetChanged();
      }
    }
  }

  public void clearDevices() {
    mListBondedValues.clear();
    mListValues.clear();
    notifyDataSetChanged();
  }

  /**
   * With bonded devices, one title row plus the bonded devices, plus another title and the scanned
   * devices if any; e.g. 2 bonded and 3 scanned gives 3 + 4 = 7. With no bonded devices, the
   * scanned section alone, or 2 (title plus empty row) when both lists are empty.
   */
  @Override
  public int getCount() {
    int bonded = mListBondedValues.size() + 1;
    int others = mListValues.isEmpty() ? 0 : mListValues.size() + 1;
    if (bonded == 1) {
      return (others == 0) ? 2 : others;
    }
    return bonded + others;
  }

  @Override
  public Object getItem(int position) {
    int bondedItems = mListBondedValues.size();
    int bondedHeader = bondedItems + 1;

    if (mListBondedValues.isEmpty()) {
      // No bonded list
      if (position == 0)
        return mContext.getString(R.string.scanner_subtitle_not_bonded);
      // With no bonded devices, row n is scanned device n - 1; when both lists are empty this
      // would fail at position 1, but that row is TYPE_EMPTY and getView never asks for its item.
      return mListValues.get(position - 1);
    } else {
      if (position == 0)
        return mContext.getString(R.string.scanner_subtitle_bonded);

      if (position < bondedHeader) {
        return mListBondedValues.get(position - 1);
      } else if (!mListValues.isEmpty()) {
        if (position == bondedHeader) {
          return mContext.getString(R.string.scanner_subtitle_not_bonded);
        }
        // With 2 bonded devices the second title is position 3, so position 4 maps to scanned
        // index 0.
        return mListValues.get(position - bondedHeader - 1);
      }
      // Only reached for positions beyond getCount when the scanned list is empty.
      return null;

    }

  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public BluetoothDevice getDevice(int position) {
    return ((ExtendedBluetoothDevice) getItem(position)).device;
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  /**
   * Only device rows can be clicked, not titles or the empty row.
   */
  @Override
  public boolean isEnabled(int position) {
    return getItemViewType(position) == TYPE_ITEM;
  }

  @Override
  public int getViewTypeCount() {
    return 3;
  }

  @Override
  public int getItemViewType(int position) {
    if (position == 0)
      return TYPE_TITLE;

    // The second title row directly follows the last bonded device.
    if (!mListBondedValues.isEmpty() && position == mListBondedValues.size() + 1) {
      return TYPE_TITLE;
    }

    // The empty row appears only when both lists are empty, as position 1 of the two rows getCount
    // reports then.
    if ((position == getCount() - 1) && mListValues.isEmpty() && mListBondedValues.isEmpty()) {
      return TYPE_EMPTY;
    }
    return TYPE_ITEM;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    final LayoutInflater inflater = LayoutInflater.from(mContext);
    final int type = getItemViewType(position);
    // type is used to inflate different layouts and cast them
    switch (type) {
      case TYPE_TITLE:
        if (convertView == null)
          convertView = inflater.inflate(R.layout.device_list_title, parent, false);
        ((TextView) convertView).setText((String) getItem(position));
        break;
      case TYPE_ITEM:
        if (convertView == null) {
          convertView = inflater.inflate(R.layout.device_list_row, parent, false);

          final ViewHolder holder = new ViewHolder();
          holder.name = (TextView) convertView.findViewById(R.id.name);
          holder.address = (TextView) convertView.findViewById(R.id.address);
          holder.state = (TextView) convertView.findViewById(R.id.connect_state);
          holder.removeBond = (TextView) convertView.findViewById(R.id.removeBond);
          holder.removeBond.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              mCallback.removeBond(position);
            }
          });
          holder.rssi = (ImageView) convertView.findViewById(R.id.rssi);
          convertView.setTag(holder);
        }
        // Recycled views keep the holder set at inflation, so only the data below is refreshed for
        // each position.
        final ExtendedBluetoothDevice item = (ExtendedBluetoothDevice) getItem(position);
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final String name = item.name;
        if (name != null && name.length() > 0)
          holder.name.setText(name);
        else
          holder.name.setText(mContext.getString(R.string.unknown_device));
        holder.address.setText(item.device.getAddress());
        if (item.isConnect) {
          holder.state.setText("Connected");
          holder.state.setTextColor(mContext.getResources().getColor(R.color.light_blue));
        } else {
          holder.state.setText("Disconnected");
          holder.state.setTextColor(mContext.getResources().getColor(R.color.darkgrey));
        }
        // Bonded devices whose rssi is -1000 show the remove-bond control instead of the signal
        // icon.
        if (item.isBonded && item.rssi == -1000) {
          holder.rssi.setVisibility(View.GONE);
          holder.removeBond.setVisibility(View.VISIBLE);
        } else {
          // Maps rssi from the range -127 to 20 onto 0 to 100 for the image level, e.g. -60 gives
          // 100 × 67 / 147 = 45.
          final int rssiPercent = (int) (100.0f * (127.0f + item.rssi) / (127.0f + 20.0f));
          holder.rssi.setImageLevel(rssiPercent);
          holder.rssi.setVisibility(View.VISIBLE);
          holder.removeBond.setVisibility(View.GONE);
        }
        break;
      case TYPE_EMPTY:
        if (convertView == null)
          convertView = inflater.inflate(R.layout.device_list_empty, parent, false);
        break;
    }
    return convertView;
  }

  private class ViewHolder {
    private TextView name;
    private TextView address;
    private ImageView rssi;
    private TextView removeBond;
    private TextView state;
  }

  /**
   * Implemented by the owner of the list to carry out bond removal for the tapped row position.
   */
  public interface DeviceListCallback {
    public void removeBond(int position);
  }

}

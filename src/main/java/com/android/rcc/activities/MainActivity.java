/*
 * Scans for BLE devices, lists them, and runs a firmware update (OTA) on either the chosen device
 * or on the address GattLayer already holds. Pressing start sets the shared isOTAing flag, asks
 * DataSend for the band type, loads the matching raw firmware and then connects. From there,
 * Device callbacks carry the flow: service discovery starts the OTA, and state changes report
 * progress or end it. Callback text goes through mTipsHandler, so the views are updated on the
 * main thread. A scan starts on each resume and on each refresh, and stops after ten seconds.
 */
package com.android.rcc.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.rcc.ble.HidProfileService;
import com.android.rcc.ble.LeBluetooth;
import com.android.rcc.ble.TelinkLog;
import com.android.rcc.ble.controller.Device;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.gattlayer.GattLayer;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.utility.GlobalGatt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends LifeCyclePrintActivity
        implements View.OnClickListener, BluetoothAdapter.LeScanCallback {
    private static final String TAG = "MainActivity";
    private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

    /**
     * Request code sent with the FileSelectActivity intent; onActivityResult reads the returned
     * path only when this code comes back.
     */
    private static final int REQUEST_CODE_GET_FILE = 1;
    /**
     * The "what" codes handled by mTipsHandler: 1 appends a line to the tip log, 2 replaces the
     * progress text.
     */
    private static final int MESSAGE_UPDATE_TIP = 1;
    private static final int MESSAGE_UPDATE_PROGRESS = 2;
    /**
     * Static, so the flag is shared by every instance. The terminal OTA states clear it, and so do
     * a lost link and every start that fails before connecting.
     */
    private static boolean isOTAing = false;
    private static final int FILE_SELECT_CODE = 1;

    private static final int TYPE_FROM_LIST = 0;
    private static final int TYPE_DIRECT_CONNECT = 1;

    private int type_get_device = TYPE_FROM_LIST;

    /**
     * Set by the bond-type callback before executeUpdate runs, and read in onServicesDiscovered
     * when the OTA starts.
     */
    private byte[] mFirmware;
    /**
     * The same list object is handed to mListAdapter, so clearing or adding here changes what the
     * ListView shows after the next notify.
     */
    private List<BluetoothDevice> mDeviceList = new ArrayList<>();

    private TextView tip;
    private TextView progress;
    private Button chooseFile;
    private Button startOta;
    private String mPath;
    private BluetoothAdapter mAdapter;
    /**
     * Device of the latest connect attempt; each startConnect replaces it, and onDisconnected
     * compares against it.
     */
    private Device mDevice;
    private HidProfileService mHidService;
    private ListView lv_devices;
    private DeviceListAdapter mListAdapter;
    private final Handler mScanHandler = new Handler();

    /**
     * Created together with the activity on the main thread, so handleMessage runs there. A
     * progress value of 42 is shown as "42%".
     */
    private Handler mTipsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_UPDATE_TIP:
                    tip.append(msg.obj + "\n");
                    break;
                case MESSAGE_UPDATE_PROGRESS:
                    progress.setText(msg.obj + "%");
                    break;
            }
        }
    };

    private Device.Callback mDeviceCallback = new Device.Callback() {
        @Override
        public void onConnected(Device device) {
            mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "connected").sendToTarget();
        }

        @Override
        public void onDisconnected(Device device) {
            mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "disconnected").sendToTarget();
            // no OTA runs without its link (a replaced device's link is closed on purpose)
            if (device == mDevice) {
                isOTAing = false;
            }
        }

        @Override
        public void onServicesDiscovered(Device device) {
            mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "start ota").sendToTarget();
            device.startOta(mFirmware);
        }

        @Override
        public void onOtaStateChanged(Device device, int state) {
            // 0: failure, 1: success, 2: in progress
            switch (state) {
                case 1:
                    Log.d(TAG, "ota success : ");
                    mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "ota success").sendToTarget();
                    isOTAing = false;
                    break;
                case 0:
                    Log.d(TAG, "ota failure : ");
                    mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "ota failure").sendToTarget();
                    isOTAing = false;
                    break;
                case 2:
                    // The progress text gets a "%" suffix from the handler, so the value is
                    // displayed as a percentage.
                    Log.d(TAG, "ota progress : " + device.getOtaProgress());
                    mTipsHandler.obtainMessage(MESSAGE_UPDATE_PROGRESS, device.getOtaProgress())
                            .sendToTarget();
                    break;
            }
        }
    };
    private ProgressBar refreshing;
    /**
     * Posted by startScan ten seconds after each scan starts; it also hides the spinner that
     * startScan showed.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAdapter != null) {
                refreshing.setVisibility(View.GONE);
                mAdapter.stopLeScan(MainActivity.this);
            }
        }
    };
    /**
     * Posted from onLeScan after a new device is added, so the list redraws with the new row.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            mListAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        chooseFile = (Button) findViewById(R.id.choose_file);
        chooseFile.setOnClickListener(this);
        startOta = (Button) findViewById(R.id.start_ota);
        startOta.setOnClickListener(this);
        tip = (TextView) findViewById(R.id.tip);
        tip.setMovementMethod(new ScrollingMovementMethod());
        progress = (TextView) findViewById(R.id.progress);

        if (!LeBluetooth.getInstance().isSupport(getApplicationContext())
                || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "ble not support", Toast.LENGTH_SHORT).show();
            finish();
        }
        mAdapter = LeBluetooth.getInstance().getAdapter(this);

        mHidService = new HidProfileService(getApplicationContext());

        initListView();

        findViewById(R.id.btn_refresh).setOnClickListener(this);
        findViewById(R.id.setting).setOnClickListener(this);
        refreshing = (ProgressBar) findViewById(R.id.refreshing);

        // set default firmware
        setPathFile("raw");
        chooseFile.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground clears the list and scans again from empty.
        startScan();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the flag is set, so the activity cannot be left in the middle of
        // an update.
        if (isOTAing) {
            Toast.makeText(getBaseContext(), "OTA in progress, please wait.", Toast.LENGTH_SHORT)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    private void startScan() {
        // Cancels the pending stop so a restarted scan gets the full window: a refresh at 7
        // seconds then stops at 17 seconds, not at 10.
        mScanHandler.removeCallbacks(stopScanRunnable);
        refreshing.setVisibility(View.VISIBLE);
        mDeviceList.clear();
        // The old index would point into the rebuilt list, so the selection is dropped along with
        // the devices.
        mListAdapter.setSelectPosition(null);
        mListAdapter.notifyDataSetChanged();
        mAdapter.startLeScan(MainActivity.this);
        mScanHandler.postDelayed(stopScanRunnable, 10000);
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results may come on a binder thread: the list the adapter reads is changed on the UI
        // thread only.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isExist = false;
                // Devices are matched by address, so repeated advertisements from the same device
                // add only one row.
                for (BluetoothDevice d : mDeviceList) {
                    if (device.getAddress().equals(d.getAddress())) {
                        isExist = true;
                        break;
                    }
                }
                if (isExist) return;
                mDeviceList.add(device);
                runOnUiThread(refreshRunnable);
            }
        });
    }

    private void initListView() {
        lv_devices = (ListView) findViewById(R.id.lv_devices);
        mListAdapter = new DeviceListAdapter(this, mDeviceList);
        lv_devices.setAdapter(mListAdapter);
        lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the selected row again clears the selection, so start falls back to the
                // band already connected; the button label changes to match.
                if (mListAdapter.getSelectPosition() != null
                        && mListAdapter.getSelectPosition() == position) {
                    mListAdapter.setSelectPosition(null);
                    startOta.setText("升级已连接手环设备");
                } else {
                    mListAdapter.setSelectPosition(position);
                    startOta.setText("升级选择的设备");
                }
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the link of the latest Device; earlier ones were already closed in startConnect.
        if (mDevice != null) {
            mDevice.disconnect();
        }
        if (mAdapter != null) {
            mAdapter.stopLeScan(this);
        }
        mScanHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored; an OK result must carry the "path" extra.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_GET_FILE:
                    setPathFile(data.getStringExtra("path"));
                    break;
            }
        }
    }

    private void setPathFile(String filePath) {
        mPath = filePath;
        TelinkLog.d(mPath);
        File file = new File(mPath);
        chooseFile.setText(file.toString());
    }

    private void executeUpdate() {
        tip.setText("");
        progress.setText("");
        makeToast("Start OTA");
        // A device picked in the list takes precedence over the address of the existing GATT link.
        if (mListAdapter != null && mListAdapter.getSelectDevice() != null) {
            startConnect(mListAdapter.getSelectDevice());
        } else {
            boolean startUp = false;
            GlobalGatt globalGatt = GlobalGatt.getInstance();
            if (globalGatt != null) {
                BluetoothAdapter adapter = globalGatt.getBluetoothAdapter();
                // Fallback: rebuilds a BluetoothDevice from the address GattLayer holds, if the
                // global adapter exists.
                if (adapter != null && GattLayer.mBluetoothDeviceAddress != null) {
                    BluetoothDevice device = adapter.getRemoteDevice(GattLayer.mBluetoothDeviceAddress);
                    if (device != null) {
                        startUp = true;
                        startConnect(device);
                    }
                }
            }
            // No target was found, so the flag is cleared and start can be pressed again.
            if (!startUp) {
                Toast.makeText(this, "设备还没有连接", Toast.LENGTH_SHORT).show();
                isOTAing = false;
            }
        }
    }

    private void makeToast(final String str) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == chooseFile) {
            showFileChooser();
        } else if (v == startOta) {
            if (isOTAing) {
                Toast.makeText(getBaseContext(), "OTA in progress, please wait.", Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // The flag is set before the checks and the async bond query, so a second tap in the
            // meantime is refused; each failure path below clears it again.
            isOTAing = true;
            if (mPath == null || mPath.equals("")) {
                Toast.makeText(this, "请先选择bin文件!", Toast.LENGTH_SHORT).show();
                isOTAing = false;
                return;
            }
            // A false return means the query could not start, and the user is asked to connect the
            // band. Otherwise the result arrives later through the callback, which wraps its UI
            // work in runOnUiThread.
            if (!DataSend.getBondType(5000, new DataSend.BondTypeResult() {
                @Override
                public void onBondTypeResult(boolean result, final DataSend.BOND_TYPE type) {
                    if (result) {
                        // Only this band type has a firmware image to load; any other type is
                        // rejected and the flag is cleared.
                        if (type == DataSend.BOND_TYPE.NORMAL_SHILANWEI) {
                            mFirmware = readFirmware(R.raw.normalshilanwei);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeUpdate();
                                }
                            });
                        } else {
                            makeToast("该手环不支持OTA升级");
                            isOTAing = false;
                        }
                    } else {
                        makeToast("获取手环类型失败");
                        isOTAing = false;
                    }
                }
            })) {
                makeToast("请连接手环");
                isOTAing = false;
            }
        } else if (v.getId() == R.id.btn_refresh) {
            // Stops the running scan before starting a new one, and startScan resets the
            // ten-second timer.
            if (mAdapter != null) {
                mAdapter.stopLeScan(this);
                startScan();
            }
        } else if (v.getId() == R.id.setting) {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }

    private void showFileChooser() {
        startActivityForResult(new Intent(this, FileSelectActivity.class),
                REQUEST_CODE_GET_FILE);
    }

    private void startConnect(BluetoothDevice d) {
        // Each connect builds a new Device and closes the link of the one it replaces, so
        // onDestroy() has only the most recent one to disconnect.
        Device previous = mDevice;
        mDevice = new Device(d, null, 0);
        // The old Device is disconnected only after mDevice is replaced, so its onDisconnected
        // sees device != mDevice and leaves isOTAing as it is.
        if (previous != null) {
            previous.disconnect();
        }
        // The callback is set before connect, so early connect and discovery events reach it.
        mDevice.setCallback(mDeviceCallback);
        mDevice.connect(getApplicationContext());
        mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "send connect request to " +
                d.getAddress()).sendToTarget();
    }

    private byte[] readFirmware(String path) {
        try {
            InputStream is = getResources().openRawResource(R.raw.normalshilanwei);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sizes the buffer from available() and reads the raw resource into it. On IOException it
     * returns null, and mFirmware then holds null.
     */
    private byte[] readFirmware(int resId) {
        try {
            InputStream is = getResources().openRawResource(resId);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Lets the user pick a firmware file, scan for nearby Bluetooth LE devices, select one from a list
 * and send the firmware to it over the air. Each resume or refresh starts a ten-second scan, and
 * results are added by unique address to a list that backs the adapter. Starting an update reads
 * the file once and builds a Device for the selected row, then connects. When its services are
 * discovered, the callback starts the transfer with the cached bytes. Device events reach the
 * screen only as messages posted to a main-thread handler.
 */
package com.android.rcc.activities;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivityOri extends LifeCyclePrintActivity implements View.OnClickListener, BluetoothAdapter.LeScanCallback {
    private static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code for the file picker, matched in onActivityResult.
     */
    private static final int FILE_SELECT_CODE = 1;
    /**
     * Device of the current or most recent connection attempt. It is replaced on each start and
     * disconnected on destroy.
     */
    private Device mDevice;

    private Button chooseFile;
    private Button startOta;
    private TextView tip, progress;
    private ListView lv_devices;
    private BluetoothAdapter mAdapter;
    private HidProfileService mHidService;
    /**
     * Path returned by the file picker, null until a file has been chosen.
     */
    private String mPath;
    /**
     * Bytes of the file at mPath. They are read on the first update start and set back to null
     * when another file is chosen.
     */
    private byte[] mFirmware;

    private DeviceListAdapter mListAdapter;

    private static final int REQUEST_CODE_GET_FILE = 1;
    /**
     * Message codes for mTipsHandler: a tip appends one line to the log view, while a progress
     * message replaces the percent text.
     */
    private static final int MESSAGE_UPDATE_TIP = 1;
    private static final int MESSAGE_UPDATE_PROGRESS = 2;

    private static final int TYPE_FROM_LIST = 0;
    private static final int TYPE_DIRECT_CONNECT = 1;
    private int type_get_device = TYPE_FROM_LIST;

    /**
     * Scan results in order of discovery, one per address. The list adapter reads this same
     * instance, so each change is made on the UI thread and followed by notifyDataSetChanged.
     */
    private List<BluetoothDevice> mDeviceList = new ArrayList<>();
    /**
     * Used only to schedule and cancel the timed scan stop.
     */
    private final Handler mScanHandler = new Handler();

    /**
     * Built during activity construction on the main thread, so handleMessage runs there and may
     * touch views. msg.obj becomes text by string concatenation, so a progress value of 42 shows
     * as "42%".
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
                default:
            }
        }
    };
    /**
     * Each event is turned into a message for mTipsHandler instead of changing views directly.
     */
    private Device.Callback mDeviceCallback = new Device.Callback() {
        @Override
        public void onConnected(Device device) {
            mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "connected").sendToTarget();
        }

        @Override
        public void onDisconnected(Device device) {
            mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "disconnected").sendToTarget();
        }

        @Override
        public void onServicesDiscovered(Device device) {
            mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "start ota").sendToTarget();
            // The transfer starts only after service discovery, using mFirmware, which onClick has
            // already filled before it connects.
            device.startOta(mFirmware);
        }

        @Override
        public void onOtaStateChanged(Device device, int state) {
            // 0: failure, 1: success, 2: progress
            switch (state) {
                case 0:
                    Log.d(TAG, "ota failure : ");
                    mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "ota failure").sendToTarget();
                    break;
                case 1:
                    Log.d(TAG, "ota success : ");
                    mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "ota success").sendToTarget();
                    break;
                case 2:
                    Log.d(TAG, "ota progress : " + device.getOtaProgress());
                    // The progress value read from the device travels as msg.obj and is displayed
                    // with a percent sign.
                    mTipsHandler.obtainMessage(MESSAGE_UPDATE_PROGRESS, device.getOtaProgress()).sendToTarget();
                    break;
            }
        }
    };
    /**
     * Spinner shown while a scan runs.
     */
    private ProgressBar refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        chooseFile = (Button) findViewById(R.id.choose_file);
        chooseFile.setOnClickListener(this);
        startOta = (Button) findViewById(R.id.start_ota);
        startOta.setText("升级选择的设备");
        startOta.setOnClickListener(this);
        tip = (TextView) findViewById(R.id.tip);
        tip.setMovementMethod(new ScrollingMovementMethod());
        progress = (TextView) findViewById(R.id.progress);
        // Both the helper's support check and the system BLE feature must pass; otherwise a toast
        // is shown and the activity finishes.
        if (!LeBluetooth.getInstance().isSupport(getApplicationContext()) || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "ble not support", Toast.LENGTH_SHORT).show();
            finish();
        }
        mAdapter = LeBluetooth.getInstance().getAdapter(this);
        mHidService = new HidProfileService(getApplicationContext());
        initListView();
        findViewById(R.id.btn_refresh).setOnClickListener(this);
        findViewById(R.id.setting).setOnClickListener(this);

        refreshing = (ProgressBar) findViewById(R.id.refreshing);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground starts a fresh scan.
        startScan();
    }

    private void startScan() {

        // Cancels any pending stop first, so a timer from an earlier scan cannot cut this one
        // short.
        mScanHandler.removeCallbacks(stopScanRunnable);
        refreshing.setVisibility(View.VISIBLE);
        mDeviceList.clear();
        // The selection is cleared along with the list, because an old position would otherwise
        // point at a different device.
        mListAdapter.setSelectPosition(null);
        mListAdapter.notifyDataSetChanged();
        mAdapter.startLeScan(this);
        // 10 * 1000 ms gives a ten-second scan.
        mScanHandler.postDelayed(stopScanRunnable, 10 * 1000);
    }

    /**
     * Hides the spinner and stops the scan. It does nothing when no adapter was obtained.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != mAdapter) {
                refreshing.setVisibility(View.GONE);
                mAdapter.stopLeScan(MainActivityOri.this);
            }
        }
    };


    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Results may come on a binder thread: the list the adapter reads is changed on the UI
        // thread only.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A device that is already known (linear search by address) is ignored. A device
                // that advertises ten times during a scan therefore adds only one row.
                boolean add = true;
                for (BluetoothDevice known : mDeviceList) {
                    if (device.getAddress().equals(known.getAddress())) {
                        add = false;
                        break;
                    }
                }
                if (add) {
                    mDeviceList.add(device);
                    runOnUiThread(refreshRunnable);
                }
            }
        });
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            mListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Binds the adapter to the shared mDeviceList and sets up tap-to-select on the rows.
     */
    private void initListView() {

        lv_devices = (ListView) findViewById(R.id.lv_devices);


        mListAdapter = new DeviceListAdapter(this, mDeviceList);

        lv_devices.setAdapter(mListAdapter);
        lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the selected row again clears the selection, and tapping any other row
                // selects it. The null check comes first, so the comparison never unboxes null.
                if (mListAdapter.getSelectPosition() != null && mListAdapter.getSelectPosition() == position) {
                    mListAdapter.setSelectPosition(null);
                } else {
                    mListAdapter.setSelectPosition(position);
                }
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the connection, if any, stops the scan this activity started and cancels the
        // pending scan stop so it cannot run after destroy. A null token removes every callback
        // and message.
        if (mDevice != null) {
            mDevice.disconnect();
        }
        if (null != mAdapter) {
            mAdapter.stopLeScan(this);
        }
        mScanHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the file picker is handled, and the chosen path arrives in the
        // "path" extra.
        if (resultCode == RESULT_OK && requestCode == FILE_SELECT_CODE) {

            mPath = data.getStringExtra("path");
            TelinkLog.d(mPath);
            // a newly chosen file must be read again
            mFirmware = null;

            final File file = new File(mPath);
            // The button label shows the chosen file so the user can see what will be sent.
            chooseFile.setText(file.toString());
        }
    }

    @Override
    public void onClick(View v) {
        // The two buttons are matched by reference and the other views by id.
        if (v == chooseFile) {
            showFileChooser();
        } else if (v == startOta) {
            // The file is read only when the cache is empty. The cache is emptied whenever a new
            // file is chosen, so repeated runs reuse the same bytes. A failed read leaves it null
            // and starts nothing.
            if (mPath == null || mPath.equals("")) {
                Toast.makeText(MainActivityOri.this, "请先选择bin文件!", Toast.LENGTH_SHORT).show();
                return;
            }
            if (mFirmware == null) {
                mFirmware = readFirmware(mPath);
            }
            if (mFirmware == null) {
                Toast.makeText(MainActivityOri.this, "无法读取bin文件!", Toast.LENGTH_SHORT).show();
                return;
            }
            // The device check comes after the file checks, so a missing or unreadable file is
            // reported even when no device is selected.
            if (mListAdapter == null || mListAdapter.getSelectDevice() == null) {
                Toast.makeText(MainActivityOri.this, "单击列表项选择目标设备 !", Toast.LENGTH_SHORT).show();
                return;
            }
            // Clears the log and progress left by the previous attempt.
            tip.setText("");
            progress.setText("");
            startConnect(mListAdapter.getSelectDevice());
        } else if (v.getId() == R.id.btn_refresh) {
            if (null != mAdapter) {
                // The running scan is stopped before startScan clears the list and begins a new
                // ten-second scan.
                mAdapter.stopLeScan(this);
                startScan();
            }
        } else if (v.getId() == R.id.setting) {

            startActivity(new Intent(MainActivityOri.this, SettingActivity.class));
        }
    }

    /**
     * Opens the app's own file picker, whose result arrives in onActivityResult under
     * FILE_SELECT_CODE.
     */
    private void showFileChooser() {
        Intent intent = new Intent(this, FileSelectActivity.class);
        startActivityForResult(intent, FILE_SELECT_CODE);
    }


    /**
     * Disconnects any previous device, then creates a fresh Device for the chosen one and
     * registers the callback. Only after that does it start the connection and log the request.
     */
    private void startConnect(BluetoothDevice device) {
        // A new Device is built for every attempt, after the previous one's link is closed. The
        // callback is set before connect() so the first connection events are delivered.
        if (mDevice != null) {
            mDevice.disconnect();
        }
        mDevice = new Device(device, null, 0);
        mDevice.setCallback(mDeviceCallback);
        mDevice.connect(getApplicationContext());
        mTipsHandler.obtainMessage(MESSAGE_UPDATE_TIP, "send connect request to " + device.getAddress()).sendToTarget();
    }

    /**
     * Sizes the array from available() and fills it with one read. Any IOException is printed and
     * null is returned, and onClick reports that to the user.
     */
    private byte[] readFirmware(String firmwarePath) {
        try {
            InputStream stream = new FileInputStream(firmwarePath);
            byte[] firmware = new byte[stream.available()];
            stream.read(firmware);
            stream.close();
            return firmware;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

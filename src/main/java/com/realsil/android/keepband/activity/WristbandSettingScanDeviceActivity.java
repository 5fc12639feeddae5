/*
 * Shows nearby and previously bonded wristbands in a pull-to-refresh list, connects to the one the
 * user picks, and tears down a bond on request. BLE scan results come through scanDeviceFilter: a
 * result whose address matches the device LinkLossHelper last saved is reconnected at once, and
 * every other result is added to the DeviceListAdapter. WristbandManager callbacks and bond-state
 * broadcasts may arrive off the main thread, so they are turned into mHandler messages. The
 * handler redraws through initialUI and starts the login after a connection. Each connection wait
 * shows a progress dialog that a 30-second task closes if nothing answers first.
 */
package com.realsil.android.keepband.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.gattlayer.GattLayer;
import com.realsil.android.keepband.linkloss.LinkLossHelper;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.util.AndroidUtil;
import com.realsil.android.keepband.utility.ClsUtils;
import com.realsil.android.keepband.utility.DeviceListAdapter;
import com.realsil.android.keepband.utility.ExtendedBluetoothDevice;
import com.realsil.android.keepband.utility.GlobalGatt;
import com.realsil.android.keepband.utility.GlobalGreenDAO;
import com.realsil.android.keepband.utility.HighLightView;
import com.realsil.android.keepband.utility.RefreshableScanView;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;
import com.realsil.android.keepband.utility.ScanBleManager;
import com.realsil.android.keepband.utility.ScanDeviceFilter;
import com.realsil.android.keepband.utility.WristbandManager;
import com.realsil.android.keepband.utility.WristbandManagerCallback;

import java.util.UUID;

/**
 * Scan Bluetooth Devices Activity
 *
 */
public class WristbandSettingScanDeviceActivity extends Activity implements DeviceListAdapter.DeviceListCallback{
    /** Debug */
    private static final String TAG = "ScanDeviceActivity";
    /**
     * Gates every if(D) logging branch; being a compile-time true, those logs always run.
     */
    private static final boolean D = true;

    /** Request Bluetooth Enable */
    private static final int REQUEST_ENABLE_BT = 1;

    /** Wristband service UUIDs */
    public static final UUID WRISTBAND_SERVICE_UUID =
            UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");
    public static final UUID WRISTBAND_SERVICE_UUID1 =
            UUID.fromString("0000FEE7-0000-1000-8000-00805f9b34fb");

    /**
     * Shared GATT singleton; onCreate only uses it to obtain the BluetoothAdapter.
     */
    GlobalGatt mGlobalGatt;
    private GlobalGreenDAO mGlobalGreenDAO;
    /**
     * Reassigned in disconnect after WristbandManager.initial, so code here always reads the field
     * rather than keeping its own copy.
     */
    private WristbandManager mWristbandManager;

    /** UI objects */
    private TextView mtvScanInfo, mtvScanHint;
    /**
     * mivScanBack finishes the activity when clicked; mivScanIcon shows connected or failed state.
     */
    private ImageView mivScanIcon, mivScanBack;
    private HomeBar homeBar;

    private RelativeLayout mrlScanInfo;

    /**
     * Draws the first-launch tip over the scan info area; see showGuide.
     */
    private HighLightView mHighLightView;
    /** Scanned Devices List */
    private ListView mList;
    private DeviceListAdapter mAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private ProgressBar mprgBar;
    /**
     * Last device chosen from the list or found connected; MSG_BOND_STATE_SUCCESS reconnects to it
     * after pairing completes.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Format pattern loaded by initialStringFormat and filled with a device name; it stays null
     * until onCreate has run that method.
     */
    private String mFormatConnectDevice;
    /**
     * Registered in onCreate and unregistered in onDestroy, so its lifetime matches the activity.
     */
    private BondStateReceiver mBondStateReceiver;

    /**
     * One Toast is reused so a new message replaces the visible text instead of queueing another
     * toast.
     */
    private Toast mToast;
    /**
     * Holds only the most recent dialog; each showProgressBar call overwrites the reference.
     */
    private ProgressDialog mProgressDialog=null;
    /**
     * Monitor that BondStateReceiver notifies when an ACTION_UUID broadcast arrives for the
     * wristband the manager holds.
     */
    private final Object mLock = new Object();
    /**
     * True from construction until the first onResume and again after every onPause;
     * MSG_STATE_CONNECTED shows the login dialog only while it is false.
     */
    private boolean isFinished = true;

    /**
     * Values for Message.what handled by mHandler; SendMessage carries any state code in arg1.
     */
    public final static int MSG_STATE_CONNECTED         = 0;
    public final static int MSG_STATE_DISCONNECTED      = 1;
    public final static int MSG_WRIST_STATE_CHANGED     = 2;
    public final static int MSG_BOND_STATE_ERROR        = 5;
    public final static int MSG_BOND_STATE_SUCCESS      = 6;
    public final static int MSG_ERROR                   = 10;

    /** User id sent in the login process */
    private final String USER_ID = "1495015811";
    /**
     * Set to this in onCreate, so getInstance returns the most recently created instance, or null
     * before any exists.
     */
    public static WristbandSettingScanDeviceActivity instance = null;

    public static synchronized WristbandSettingScanDeviceActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG,"onCreate");
        setContentView(R.layout.activity_wristband_scan_devices);
        instance = this;
        mGlobalGreenDAO = GlobalGreenDAO.getInstance();
        /** Get the Wristband Manager */
        mWristbandManager = WristbandManager.getInstance();
        /** Initialize bluetooth */
        mGlobalGatt = GlobalGatt.getInstance();
        mBluetoothAdapter = mGlobalGatt.getBluetoothAdapter();
        mHighLightView = new HighLightView(this);
        // Without the BLE feature a toast is shown and finish() is requested.
        if(!ensureBLEExists()){
            finish();
        }
        setUI();
        initialStringFormat();
        initialUI();
        // Listens for bond changes and service-UUID discovery; the receiver filters by the
        // manager's current address itself.
        mBondStateReceiver = new BondStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        registerReceiver(mBondStateReceiver, filter);
        // Shows the tip only on the first start of the app.
        showGuide(mrlScanInfo, R.string.pull_to_scan);
        homeBar = new HomeBar(this);
        homeBar.init(null);
    }

    @Override
    public void removeBond(int position) {
        if ( isRemovingBand )
            return;
        isRemovingBand = true;
        ScanBleManager.getInstance().stopScanDevices();
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.settings_remove_bond)
                .setMessage(R.string.settings_remove_bond_tip)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        disconnect();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                isRemovingBand = false;
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isRemovingBand = false;
            }
        }).show();
    }

    /**
     * Guard shared by removeBond's dialog listeners and disconnect; false whenever no unbind
     * dialog or teardown is in progress.
     */
    boolean isRemovingBand = false;

    /**
     * Full unbind. Link-loss handling is paused first and the unbind-request flag is raised around
     * the forced GATT close and bond removal, so those steps are not treated as a lost link.
     * Afterwards it wipes the stored bonded name and address, the list, the stored sport and sleep
     * data, and the saved link-loss device. It then redraws, restarts scanning, re-creates the
     * WristbandManager and lowers the unbind flag.
     */
    private void disconnect(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "remove bond");
                LinkLossHelper.pause();
                DataSend.unbindBand();
                // With no GATT address recorded, only the manager close and the local cleanup
                // below run.
                if (GattLayer.mBluetoothDeviceAddress != null) {
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(GattLayer.mBluetoothDeviceAddress);
                    try {
                        LinkLossHelper.setIsRequestUnbind(getBaseContext(), true);
                        GlobalGatt.getInstance().closeForce(device.getAddress());
                        ClsUtils.removeBond(device.getClass(), device);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
                if (mWristbandManager.isConnect()) {
                    mWristbandManager.close();
                }
                SPWristbandConfigInfo.setBondedDeviceName(WristbandSettingScanDeviceActivity.this, null);
                SPWristbandConfigInfo.setBondedDevice(WristbandSettingScanDeviceActivity.this, null);
                if (mAdapter != null) {
                    Log.d(TAG, "clearDevices");
                    mAdapter.clearDevices();
                }
                mGlobalGreenDAO.deleteAllSportData();
                mGlobalGreenDAO.deleteAllSleepData();
                LinkLossHelper.saveBluetoothDevice(getBaseContext(), null);
                // Nothing is bonded now, so the redraw shows the pull-to-scan text and the list
                // keeps no bonded entry.
                initialUI();
                ScanBleManager.getInstance().scanDevices(scanDeviceFilter);
                // Re-initializes the manager with the application, then reloads the field so later
                // calls use whatever getInstance now returns.
                WristbandManager.initial(WristbandDemoApplication.getInstance());
                mWristbandManager = WristbandManager.getInstance();
                LinkLossHelper.setIsRequestUnbind(getBaseContext(), false);
                isRemovingBand = false;
            }
        });
    }

    private boolean ensureBLEExists() {
        // Returns false when the platform does not report the BLE system feature, true otherwise.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast(R.string.bluetooth_not_support_ble);
            return false;
        }
        return true;
    }


    /**
     * Redraws the status area from the current state, then re-adds the bonded or connected entry
     * to the list. When disconnected, the text depends on whether a bonded address is stored. When
     * connected, the refresh animation is stopped through post, so it runs after the view's
     * pending work. It does nothing without a BluetoothAdapter.
     */
    public void initialUI() {
        if(D) Log.d(TAG,"initialUI");
        if(mBluetoothAdapter==null){
            return;
        }
        if(!mWristbandManager.isConnect()){
            if(SPWristbandConfigInfo.getBondedDevice(this)!=null){
                mtvScanInfo.setText(getResources().getString(R.string.disconnect_reconnect_it));
            } else{
                mtvScanInfo.setText(getResources().getString(R.string.pull_to_scan));
            }
            mivScanIcon.setImageResource(R.mipmap.connect_failure);
        } else {
            mtvScanInfo.setText(getResources().getString(R.string.connected));
            mivScanIcon.setImageResource(R.mipmap.connect_succeed);
            refreshableView.post(new Runnable() {
                @Override
                public void run() {
                    refreshableView.finishRefreshing();
                }
            });
        }
        /** Check if there are any devices that are already connected to the phone,
         * if so add them to the list.*/
        addConnectedAndBondDevices();
    }
    /**
     * Show cancel connection dialog
     */
    private void showDisconnectDialog() {
        // Offered when the user selects a different device while connected; confirming runs the
        // full unbind, not a switch, so the new device must be selected again afterwards.
        new AlertDialog.Builder(WristbandSettingScanDeviceActivity.this)
                .setTitle(getResources().getString(R.string.connect_unbind_title))
                .setMessage(getResources().getString(R.string.connect_unbind_hint))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disconnect();
                    }
                })
                .show();
    }

    /**
     * Connect to the selected device
     * @param device the device to connect to
     */
    private void connectAction(BluetoothDevice device) {
        // Sanity check
        if(device == null)
            return;
        /** Show dialog */
        showProgressBar(String.format(mFormatConnectDevice, device.getName()));
        /** Connect with the wristband */
        mWristbandManager.Connect(device, mWristbandManagerCallback);
    }

    /**
     * Called for each scan result and at scan end; UI work is posted with runOnUiThread because
     * these callbacks are not assumed to be on the main thread.
     */
    private ScanDeviceFilter scanDeviceFilter = new ScanDeviceFilter() {
        @Override
        public void scannedDevice(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Read for every result, so a device saved to LinkLossHelper after scanning started is
            // still matched.
            BluetoothDevice lastConnectedDevice = LinkLossHelper.getBluetoothDevice(getBaseContext());
            String lastConnectedDeviceMac = null;
            if (lastConnectedDevice == null) {
                lastConnectedDeviceMac = null;
            } else {
                lastConnectedDeviceMac = lastConnectedDevice.getAddress();
            }
            // With no saved device, every result goes into the list; a match stops the scan,
            // connects directly and is not listed.
            if(lastConnectedDeviceMac != null) {
                if(lastConnectedDeviceMac.equals(device.getAddress())) {
                    ScanBleManager.getInstance().stopScanDevices();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(D)
                                Log.d(TAG, "onLeScan() - Device name is: " + device.getName() + " - address is: " + device.getAddress());
                            showProgressBar(String.format(mFormatConnectDevice, device.getName()));
                            /** Reconnect with the last connected device */
                            mWristbandManager.Connect(device, mWristbandManagerCallback);
                        }
                    });
                    return;
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (D)
                        Log.d(TAG, "onLeScan() - Device name is: " + device.getName() + " - address is: " + device.getAddress());
                    // Scan entries carry the real RSSI and both flags false, unlike bonded
                    // entries.
                    addScannedDevice(device, rssi);
                }
            });
        }

        @Override
        public void scanEnd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshableView.finishRefreshing();
            }
        });
    }
    };

    /**
     * Must run before any showProgressBar(String) call that formats a device name.
     */
    private void initialStringFormat(){
        mFormatConnectDevice = getResources().getString(R.string.connect_with_device_name);
    }

    /**
     * Get device name by address
     *
     * @param device the device
     * @return name
     */
    private String getDeviceName(BluetoothDevice device) {
        // The name the device reports is preferred and is cached in SharedPreferences under its
        // address. When the reported name is empty, the cached value is returned, or null if none
        // was saved. For example, after a device is seen once with a name, a later lookup with an
        // empty name still returns that name.
        if (device == null)
            return null;

        if(!TextUtils.isEmpty(device.getName())){
            /** The device name is not null, save it */
            SPWristbandConfigInfo.saveStringValue(device.getAddress(), device.getName());
            return device.getName();
        } else{
            /** Fall back to the name saved in SharedPreferences */
            return SPWristbandConfigInfo.getStringValue(device.getAddress());
        }
    }

    /**
     * Read list of bonded devices and add Connected devices as Bonded devices.
     */
    private void addConnectedAndBondDevices() {
        // Puts the wristband this app is bound to at the top of the list. When connected, the
        // manager's address is used, falling back to the link-loss device; that device is saved
        // again and link-loss monitoring resumed. When disconnected, the stored bonded address is
        // used, falling back to the same link-loss device. RSSI -1000 marks entries that did not
        // come from a scan.
        if (mBluetoothAdapter == null) {
            Log.d(TAG,"addConnectedAndBondDevices: mBluetoothAdapter == NULL");
            return;
        }
        if(mWristbandManager.isConnect()){
            /** Add the extended device to the auto connect list. */
            String addr = mWristbandManager.getBluetoothAddress();
            BluetoothDevice lastConnectedDevice = LinkLossHelper.getBluetoothDevice(getBaseContext());

            if (addr == null && lastConnectedDevice != null) {
                addr = lastConnectedDevice.getAddress();
            }
            if(addr!=null){
                // Logs the manager's address, which may be null when the fallback address was
                // used.
                Log.d(TAG,"addConnectedAndBondDevices: mWristbandManager.getBluetoothAddress(): "+mWristbandManager.getBluetoothAddress());
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
                mBluetoothDevice = device;
                LinkLossHelper.saveBluetoothDevice(getBaseContext(), mBluetoothDevice);
                LinkLossHelper.resume();
                // Only requested when ready; the reply arrives in onNameRead, which replaces this
                // entry with the read name.
                if(mWristbandManager.isReady()) {
                    mWristbandManager.getDeviceName();
                }
                String name = getDeviceName(device);
                /** Register the WristbandManagerCallback to get callback */
                mWristbandManager.registerCallback(mWristbandManagerCallback);

                Log.e(TAG,"connect name:"+device.getName()
                        + " address:"+device.getAddress());
                // The final flag is true here and false in the disconnected branch;
                // getConnectState(position) is what onItemClick checks to skip connected entries.
                mAdapter.addBondedDevice(new ExtendedBluetoothDevice(device, name, -1000, true, true));
            }
        } else {
            // Registering the callback even while disconnected lets later connection and bond
            // events for this device reach mHandler.
            String mBondedDeviceAddress = SPWristbandConfigInfo.getBondedDevice(this);
            BluetoothDevice lastConnectedDevice = LinkLossHelper.getBluetoothDevice(getBaseContext());
            if (mBondedDeviceAddress == null && lastConnectedDevice != null) {
                mBondedDeviceAddress = lastConnectedDevice.getAddress();
            }
            /** Add the extended device to the auto connect list. */
            if(mBondedDeviceAddress!=null){
                /** Register the WristbandManagerCallback to get callback */
                mWristbandManager.registerCallback(mWristbandManagerCallback);
                Log.d(TAG,"addConnectedAndBondDevices: addr: "+mBondedDeviceAddress);
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mBondedDeviceAddress);
                String name = getDeviceName(device);
                /** Add the devices to the Bonded devices list */
                if(device!=null){
                    mAdapter.addBondedDevice(new ExtendedBluetoothDevice(device, name, -1000, true, false));
                }
            }
        }
    }

    /**
     * Scan results go through addOrUpdateDevice, while bonded entries use addBondedDevice; the
     * adapter is changed on the main thread.
     */
    public void addScannedDevice(final BluetoothDevice device, final int rssi) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.addOrUpdateDevice(new ExtendedBluetoothDevice(device, device.getName(), rssi, false, false));
            }
        });
    }

    /**
     * Public variant that lists the device as bonded and connected and switches the status area to
     * the connected look.
     */
    public void addScannedDevice(final BluetoothDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.addBondedDevice(new ExtendedBluetoothDevice(device, device.getName(), -1000, true, true));
                mtvScanInfo.setText(getResources().getString(R.string.connected));
                mivScanIcon.setImageResource(R.mipmap.connect_succeed);
            }
        });
    }

    /** Share callback to the service */
    public void registerCallBack(){
        // Lets other code put this activity's callback back on the shared manager; it does nothing
        // if either is null.
        if(mWristbandManagerCallback != null && mWristbandManager != null)
            mWristbandManager.registerCallback(mWristbandManagerCallback);
    }

    /**
     * Pull-to-refresh container; finishRefreshing is called on scan end and in initialUI when
     * connected.
     */
    RefreshableScanView refreshableView;
    /**
     * Setup UI and Listener
     */
    private void setUI(){
        /** Setup the activity label */
        mtvScanInfo = (TextView)findViewById(R.id.tvScanInfo);
        // Binds views and listeners; it must run before initialUI, which writes to these views and
        // to mAdapter.
        mtvScanHint = (TextView)findViewById(R.id.tvScanHint);
        mivScanIcon = (ImageView)findViewById(R.id.ivScanIcon);
        mrlScanInfo = (RelativeLayout) findViewById(R.id.rlScanInfo);
        mivScanBack = (ImageView)findViewById(R.id.ivScanBack);
        mivScanBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshableView = (RefreshableScanView) findViewById(R.id.refreshable_view);
        // A pull clears the list, re-adds the bonded entry through initialUI and starts a new scan
        // with the same filter.
        refreshableView.setOnRefreshListener(new RefreshableScanView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null) {
                            mAdapter.clearDevices();
                        }
                        initialUI();
                        ScanBleManager.getInstance().scanDevices(scanDeviceFilter);
                    }
                });
            }
        }, 0);

        /** Setup the Device list */
        mList = (ListView)findViewById(R.id.lvWristbandDevice);
        // Passing this as the callback routes the adapter's remove-bond action to removeBond.
        mAdapter = new DeviceListAdapter(this, this);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mListItemClickListener);
        /** Setup progress bar */
        mprgBar = (ProgressBar)findViewById(R.id.progress_bar);

        /** Remove the bonds of all paired devices except the connected one */
        mtvScanHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After confirmation, every system bond except the currently connected wristband
                // is closed and removed.
                new AlertDialog.Builder(WristbandSettingScanDeviceActivity.this)
                        .setTitle(getResources().getString(R.string.unbind_alert_title))
                        .setMessage(getResources().getString(R.string.unbind_alert_msg))
                        .setNegativeButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                        .setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stays null when not connected, and then no bond is skipped.
                                String remoteAddress = null;
                                if (mWristbandManager.isConnect()) {
                                    remoteAddress = mWristbandManager.getBluetoothAddress();
                                }

                                // Each device is handled on its own; an exception is logged and
                                // the loop moves on to the next bond.
                                for (final BluetoothDevice bonds : mBluetoothAdapter.getBondedDevices()) {
                                    try {
                                        if (remoteAddress != null) {
                                            if (remoteAddress.equals(bonds.getAddress())) {
                                                continue;
                                            }
                                        }
                                        // Closes any GATT link held for this address before its
                                        // bond is removed.
                                        GlobalGatt.getInstance().close(bonds.getAddress());
                                        ClsUtils.removeBond(bonds.getClass(), bonds);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                Toast.makeText(WristbandSettingScanDeviceActivity.this,
                                        getResources().getString(R.string.unbind_alert_fin), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            }
        });

    }

    /**
     * OnItemClickListener: connect to the selected device, or ask to unbind
     *                      the currently connected one first.
     **/
    AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        // Connected entries are ignored. When a bonded address is stored, only that device may be
        // picked; any other gets a toast asking the user to unpair first. Otherwise scanning
        // stops. If the manager is connected to a different address, the unbind dialog is shown;
        // if not, the device is saved for link loss and connected.
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, final long id) {
            // Do not connect to the connected device
            if(mAdapter.getConnectState(position)){
                Log.w(TAG,"Select a connected device, do nothing.");
                return;
            }
            String bonded_addr = SPWristbandConfigInfo.getBondedDevice(WristbandSettingScanDeviceActivity.this);
            if (bonded_addr != null && !mAdapter.getDevice(position).getAddress().equals(bonded_addr)) {
                showToast(R.string.bonded_unpair_first);
                return;
            }
            final BluetoothDevice device = mAdapter.getDevice(position);

            mBluetoothDevice = device;
            Log.i(TAG,
                    "select a device, the name is " + device.getName()
                            + ", addr is " + device.getAddress());
            if(device == null){
                return;
            }

            // Cleared before scanning stops, so a result arriving meanwhile cannot match an old
            // address and auto-connect.
            LinkLossHelper.saveBluetoothDevice(getBaseContext(), null);

            ScanBleManager.getInstance().stopScanDevices();
            if (mWristbandManager.getBluetoothAddress() != null &&
                    mWristbandManager.isConnect() &&
                    !mWristbandManager.getBluetoothAddress().equals(device.getAddress())) {
                // Nothing is saved here, so the link-loss logic has no target while the user
                // decides whether to unbind.
                LinkLossHelper.saveBluetoothDevice(getBaseContext(), null);
                showDisconnectDialog();
            } else {
                LinkLossHelper.saveBluetoothDevice(getBaseContext(), device);
                connectAction(device);
            }
        }
    };

    /**
     * Send message to Handler
     *
     * @param what   # int
     * @param obj    # Object
     * @param arg1   # int
     * @param arg2   # int
     */
    private void SendMessage(int what, Object obj, int arg1, int arg2) {
        // A value of -1 for arg1 or arg2 means not set, and the Message field keeps its default 0.
        // A real -1 therefore cannot be sent. For example, onError(3) becomes what=MSG_ERROR,
        // arg1=3, arg2=0.
        if(mHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            if(arg1 != -1)
                msg.arg1 = arg1;
            if(arg2 != -1)
                msg.arg2 = arg2;
            if(obj != null)
                msg.obj = obj;
            mHandler.sendMessage(msg);
        } else {
            if(D) Log.e(TAG,"handler is null, can't send message");
        }
    }

    /**
     * Handler
     */
    private final Handler mHandler = new Handler(){
        // Created with the no-argument Handler while the activity is built on the main thread, so
        // every message here is handled on the main thread.
        public void handleMessage(android.os.Message msg) {
            switch(msg.what){
                // Closes the connect dialog, then redraws, which registers the callback and lists
                // the connected device. It shows a login dialog only while the activity is
                // resumed. StartLoginProcess runs on a new thread; the login state comes back as
                // MSG_WRIST_STATE_CHANGED, which closes that dialog.
                case MSG_STATE_CONNECTED:
                    if(D) Log.d(TAG, "MSG_STATE_CONNECTED, connect");
                    if(mBluetoothAdapter!=null){
                        // Toasts are skipped while the app is in the background.
                        if (!AndroidUtil.isBackground(getApplicationContext())) {
                            showToast(R.string.connect_success);
                        }
                        cancelProgressBar();
                        initialUI();
                        if (!isFinished) {
                            showProgressBar(R.string.connect_band);
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if(mWristbandManager!=null){
                                    mWristbandManager.StartLoginProcess(USER_ID);
                                }
                            }
                        }).start();
                    }
                    break;
                // Closes the manager before the redraw, so initialUI sees the disconnected state.
                case MSG_STATE_DISCONNECTED:
                    /** Remove connect device */
                    if(D) Log.d(TAG,"MSG_STATE_DISCONNECTED, something is error");
                    if (!AndroidUtil.isBackground(getApplicationContext())) {
                        showToast(R.string.connect_disconnect);
                    }
                    cancelProgressBar();
                    mWristbandManager.close();
                    initialUI();
                    break;
                // Every login state closes the dialog; the state value in arg1 is only logged.
                case MSG_WRIST_STATE_CHANGED:
                    if(D) Log.d(TAG,"MSG_WRIST_STATE_CHANGED, current state: "+msg.arg1);
                    cancelProgressBar();
                    break;
                case MSG_ERROR:
                    showToast(R.string.something_error);
                    cancelProgressBar();
                    mWristbandManager.close();
                    initialUI();
                    break;
                // A lost or failed bond also clears the saved link-loss device and the unbind
                // flag, so the next scan will not auto-reconnect to it.
                case MSG_BOND_STATE_ERROR:
                    if(D)Log.d(TAG, "MSG_BOND_STATE_ERROR, bond failure, try again.");
                    showToast(R.string.bond_failure);
                    cancelProgressBar();
                    mWristbandManager.close();
                    LinkLossHelper.saveBluetoothDevice(getBaseContext(), null);
                    LinkLossHelper.setIsRequestUnbind(getBaseContext(), false);
                    initialUI();
                    break;
                // Pairing finished for the manager's device; connects again using the device last
                // chosen or found connected.
                case MSG_BOND_STATE_SUCCESS:
                    if(D)Log.d(TAG,"MSG_BOND_STATE_SUCCESS, bond success, start connect.");
                    showToast(R.string.bond_success);
                    initialUI();
                    if(mBluetoothDevice!=null){
                        mWristbandManager.Connect(mBluetoothDevice, mWristbandManagerCallback);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Use to receive all callback come from the WristbandManager
     */
    WristbandManagerCallback mWristbandManagerCallback = new WristbandManagerCallback() {
        // Every callback hands its work to the main thread through SendMessage or mHandler.post
        // before touching views.
        @Override
        public void onError(int state) {
            if(D) Log.d(TAG,"onError, error: "+state);
            SendMessage(MSG_ERROR, null, state, -1);
        }

        @Override
        public void onNameRead(final String name) {
            if(D) Log.d(TAG,"onNameRead");
            // The name is applied only while connected. The list entry and the stored bonded name
            // are both updated, on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mWristbandManager.isConnect()){
                        if(D) Log.d(TAG,"onNameRead, name: "+name);
                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mWristbandManager.getBluetoothAddress());
                        mAdapter.addBondedDevice(new ExtendedBluetoothDevice(device, name, -1000, true, true));
                        SPWristbandConfigInfo.setBondedDeviceName(WristbandSettingScanDeviceActivity.this, name);

                    }
                }
            });
        }

        @Override
        public void onConnectionStateChange(boolean status) {
            if(D) Log.d(TAG,"onConnectionStateChange, status: "+status);
            // True means connected, false means disconnected; both cases go through mHandler.
            if(status){
                /** Now can send command to the device */
                SendMessage(MSG_STATE_CONNECTED, null, -1, -1);
            } else{
                SendMessage(MSG_STATE_DISCONNECTED, null, -1, -1);
            }
        }

        @Override
        public void onLoginStateChange(int state) {
            if(D) Log.d(TAG,"onLoginStateChange, state: "+state);
            SendMessage(MSG_WRIST_STATE_CHANGED, null, state, -1);
        }
    };

    /**
     * Reuses mToast so only one toast is visible and its text is replaced.
     */
    private void showToast(String content) {
        if (mToast == null) {
            mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(content);
        }
        mToast.show();
    }

    private void showToast(int content) {
        if (mToast == null) {
            mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(content);
        }
        mToast.show();
    }

    /**
     * Does nothing while the activity is finishing. Otherwise it shows a dialog the user cannot
     * cancel and posts the 30000 ms timeout. Each call posts another timeout; cancelProgressBar
     * removes all of them.
     */
    private void showProgressBar(int id) {
        if(isFinishing()){
            return;
        }
        mProgressDialog = ProgressDialog.show(this, null, getResources().getString(id), true);
        mProgressDialog.setCancelable(false);
        mProgressBarSuperHandler.postDelayed(mProgressBarSuperTask, 30000);
    }

    /**
     * Same as the resource variant, but takes the message text directly, for example a formatted
     * connect message.
     */
    private void showProgressBar(String id) {
        if(isFinishing()){
            return;
        }
        mProgressDialog = ProgressDialog.show(this, null, id, true);
        mProgressDialog.setCancelable(false);
        mProgressBarSuperHandler.postDelayed(mProgressBarSuperTask, 30000);
    }

    /**
     * Closes the dialog on the main thread if it is showing, and always removes every pending post
     * of the timeout task, even when no dialog is up.
     */
    private void cancelProgressBar() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.cancel();
                }
            });
        }
        mProgressBarSuperHandler.removeCallbacks(mProgressBarSuperTask);
    }

    /**
     * Constructed during activity creation on the main thread, so the timeout task runs there.
     */
    Handler mProgressBarSuperHandler = new Handler();
    /**
     * Runs 30 s after a showProgressBar call unless cancelProgressBar ran first; it closes the
     * manager so the pending connection is abandoned.
     */
    Runnable mProgressBarSuperTask = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG,"Wait Progress Timeout");
            showToast(R.string.progress_bar_timeout);
            mWristbandManager.close();
            cancelProgressBar();
        }
    };

    /**
     * Scanning stops whenever the activity is no longer visible; onResume may start it again.
     */
    @Override
    protected void onStop() {
        if(D)Log.d(TAG,"onStop()");
        super.onStop();
        ScanBleManager.getInstance().stopScanDevices();
    }

    /**
     * Scans again only when not connected, and only if Bluetooth is enabled or the adapter is
     * null; the foreground flag is cleared here so login dialogs may show.
     */
    @Override
    protected void onResume() {
        if(D) Log.d(TAG,"onResume()");
        super.onResume();
        if((mBluetoothAdapter==null ||
                mBluetoothAdapter.isEnabled()) &&
                !mWristbandManager.isConnect()){
            ScanBleManager.getInstance().scanDevices(scanDeviceFilter);
        }
        isFinished=false;
        homeBar.setImage(1);
    }

    @Override
    protected void onPause() {
        if(D) Log.d(TAG,"onPause()");
        super.onPause();
        isFinished=true;
    }

    @Override
    protected void onDestroy() {
        if(D) Log.d(TAG,"onDestroy()");
        super.onDestroy();
        mAdapter.clearDevices();
        if(mBondStateReceiver != null){
            unregisterReceiver(mBondStateReceiver);
            Log.i(TAG, "unregisterReceiver");
        }
        mWristbandManager.unRegisterCallback(mWristbandManagerCallback);
        cancelProgressBar();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    ScanBleManager.getInstance().scanDevices(scanDeviceFilter);
                    showToast(R.string.bluetooth_enabled);
                } else {
                    Log.e(TAG, "BT not enabled");
                    showToast(R.string.bluetooth_not_enabled);
                    finish();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        WristbandHomeActivity.exitAlert(this);
    }

    /**
     * Bluetooth bond state receiver
     */
    public class BondStateReceiver extends BroadcastReceiver {
        /**
         * Acts only on broadcasts for the address the manager currently holds. BOND_BONDED leads
         * to MSG_BOND_STATE_SUCCESS and BOND_NONE to MSG_BOND_STATE_ERROR; BONDING is only logged.
         * A missing state extra reads as BluetoothDevice.ERROR and falls to default.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            /**
             * Get intent action
             */
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                /**
                 * INTENT_BOND_STATE_CHANGE
                 */
                BluetoothDevice bondState_device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if ((bondState_device!=null) && (bondState_device.getAddress().equals(mWristbandManager.getBluetoothAddress())) ) {

                    if(D) Log.d(TAG,"Receive, android.bluetooth.device.action.BOND_STATE_CHANGED broadcast, address: "+bondState_device.getAddress());
                    switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)) {
                        case BluetoothDevice.BOND_BONDING:
                            Log.i(TAG, " Braodcast: RCU BONDING!");
                            break;
                        case BluetoothDevice.BOND_BONDED:
                            Log.i(TAG, " Braodcast: RCU BONDED!");
                            /**
                             * MSG_BOND_STATE_SUCCESS
                             * message: none
                             */
                            SendMessage(MSG_BOND_STATE_SUCCESS, null, -1, -1);
                            break;
                        case BluetoothDevice.BOND_NONE:
                            Log.i(TAG, " Braodcast: RCU unpaired!");
                            /**
                             * MSG_BOND_STATE_ERROR
                             * message: none
                             */
                            SendMessage(MSG_BOND_STATE_ERROR, null, -1, -1);
                            break;
                        default:

                            break;
                    }
                }
                else
                    Log.d(TAG,"Receive other address broadcast");
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                // Service discovery for the current device wakes every thread waiting on mLock.
                BluetoothDevice uuid_device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if ((uuid_device!=null) && (uuid_device.getAddress().equals(mWristbandManager.getBluetoothAddress())) ) {
                if(D) Log.d(TAG,"Receive, android.bluetooth.device.action.UUID broadcast, address: "+uuid_device.getAddress());
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            }
            else if(D){
                Log.d(TAG,"Receive other address broadcast");
            }
            }
        }
    }

    private void showGuide(View view, int text_id) {
        showGuide(view, getResources().getString(text_id));
    }

    /**
     * Runs only on the first app start, and clears that flag at once so the tip appears once. The
     * screen orientation is locked while the tip is shown and the saved orientation is restored
     * when the tip is clicked.
     */
    private void showGuide(final View view, final String text_str) {
        if (!isFirstLoad()) {
            return;
        }
        final int default_value = this.getRequestedOrientation();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        SPWristbandConfigInfo.setFirstAppStartFlag(this, false);
        mHighLightView.showTipForView(view, text_str, 2, new View.OnClickListener() {
            @Override
            public void onClick(View finish_v) {
                WristbandSettingScanDeviceActivity.this.setRequestedOrientation(default_value);
                finish_v.callOnClick();
            }
        });
    }

    /**
     * Reads the first-start flag that showGuide clears.
     */
    private boolean isFirstLoad() {
        return SPWristbandConfigInfo.getFirstAppStartFlag(this);
    }
}

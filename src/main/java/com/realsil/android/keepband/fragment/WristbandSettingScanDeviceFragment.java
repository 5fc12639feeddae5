/*
 * Shows a pull-to-refresh list of wristbands found by BLE scanning, together with the one stored
 * or connected band, and lets the user connect, unbind it, or clear the phone's other bonds. Scan
 * results come in through scanDeviceFilter: a result that matches the device saved in
 * LinkLossHelper is connected at once, and any other result becomes a list row. WristbandManager
 * callbacks and bond broadcasts are turned into Handler messages, so view changes run on the
 * handler's thread, and most messages end in initialUI, which resets the status text and re-adds
 * the bonded row. While the progress dialog is up, a 30-second task is pending that closes the
 * connection unless a message cancels it first. The bond receiver is registered in init and
 * unregistered in onDestroy.
 */
package com.realsil.android.keepband.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.activity.WristbandDemoApplication;
import com.realsil.android.keepband.gattlayer.GattLayer;
import com.realsil.android.keepband.linkloss.LinkLossHelper;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.util.AndroidUtil;
import com.realsil.android.keepband.utility.ClsUtils;
import com.realsil.android.keepband.utility.DeviceListAdapter;
import com.realsil.android.keepband.utility.ExtendedBluetoothDevice;
import com.realsil.android.keepband.utility.GlobalGatt;
import com.realsil.android.keepband.utility.GlobalGreenDAO;
import com.realsil.android.keepband.utility.RefreshableScanView;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;
import com.realsil.android.keepband.utility.ScanBleManager;
import com.realsil.android.keepband.utility.ScanDeviceFilter;
import com.realsil.android.keepband.utility.WristbandManager;
import com.realsil.android.keepband.utility.WristbandManagerCallback;

import java.util.Iterator;

public class WristbandSettingScanDeviceFragment extends BaseFragment implements DeviceListAdapter.DeviceListCallback{

    /**
     * Message codes dispatched by mHandler's switch; a code only has to be distinct from the
     * others in this group.
     */
    public static final int MSG_STATE_CONNECTED         = 0x00;
    public static final int MSG_STATE_DISCONNECTED      = 0x01;
    public static final int MSG_WRIST_STATE_CHANGED     = 0x02;
    public static final int MSG_BOND_STATE_ERROR        = 0x05;
    public static final int MSG_BOND_STATE_SUCCESS      = 0x06;
    public static final int MSG_ERROR                   = 10;

    private static final String TAG = "ScanDeviceActivity";
    private static final boolean D = true;

    /**
     * Request code checked in onActivityResult; other request codes only reach the super call
     * there.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Passed unchanged to StartLoginProcess after every successful connection.
     */
    private final String USER_ID = "1495015811";

    GlobalGatt mGlobalGatt;
    private GlobalGreenDAO mGlobalGreenDAO;
    private WristbandManager mWristbandManager;

    private DeviceListAdapter mAdapter;

    @BindView(R.id.lvWristbandDevice)        ListView mList;
    @BindView(R.id.tvScanInfo)
    TextView mtvScanInfo;

    @BindView(R.id.rlScanInfo)
    RelativeLayout mrlScanInfo;

    @BindView(R.id.ivScanIcon)
    ImageView mivScanIcon;

    @BindView(R.id.tvScanHint)
    TextView mtvScanHint;

    /**
     * Device the user last tapped. MSG_BOND_STATE_SUCCESS reconnects to it, and
     * addConnectedAndBondDevices overwrites it with the connected device.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Format string loaded in initialStringFormat and filled with a device name. It must be loaded
     * before any scan result or tap can connect, because both paths format it.
     */
    private String mFormatConnectDevice;

    private BondStateReceiver mBondStateReceiver;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Monitor that is notified when an ACTION_UUID broadcast arrives for the managed address.
     */
    private Object mLock = new Object();
    /**
     * True while the fragment is paused and before its first resume. MSG_STATE_CONNECTED shows the
     * connect-band progress only when this is false.
     */
    private boolean isFinished = true;

    @BindView(R.id.refreshable_view)
    RefreshableScanView refreshableView;

    /**
     * Guard for removeBond, so a second tap is ignored while its dialog is open. The cancel
     * button, dismissal of the dialog or the end of disconnect resets it.
     */
    boolean isRemovingBand = false;

    AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping the row that is already shown as connected does nothing.
            if (mAdapter.getConnectState(position)){
                Log.w(TAG, "Select a connected device, do nothing.");
                return;
            }
            // When a bonded address is stored and it differs from the tapped device, the user must
            // unbind first. When none is stored, any device may be chosen.
            String addr = SPWristbandConfigInfo.getBondedDevice(getContext());
            if ((addr != null) && !(mAdapter.getDevice(position).getAddress().equals(addr))){
                showToast(R.string.bonded_unpair_first);
                return;
            }

            BluetoothDevice device = mAdapter.getDevice(position);
            mBluetoothDevice = device;
            Log.i(TAG, "select a device, the name is " + device.getName() + ", addr is " + device.getAddress());
            if (device == null) return;
            // Clears the saved link-loss device, so the scan filter cannot auto-connect while this
            // choice is handled. The device is saved again only in the connect branch below.
            LinkLossHelper.saveBluetoothDevice(getContext(), null);
            ScanBleManager.getInstance().stopScanDevices();

            // Example: the manager is connected to band A and the user taps band B, which passed
            // the check above. The user is asked to disconnect A, and B is not connected. In every
            // other case the tapped device is connected directly.
            if ((mWristbandManager.getBluetoothAddress() != null ) && mWristbandManager.isConnect() && !(mWristbandManager.getBluetoothAddress().equals(device.getAddress()))) {
                // 解绑
                LinkLossHelper.saveBluetoothDevice(getContext(), null);
                showDisconnectDialog();
            } else {
                LinkLossHelper.saveBluetoothDevice(getContext(), device);
                connectAction(device);
            }
        }
    };

    /**
     * Receives ScanBleManager results. Each branch posts its work to the UI thread before it
     * touches views or the adapter.
     */
    private ScanDeviceFilter scanDeviceFilter = new ScanDeviceFilter() {
        @Override
        public void scannedDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BluetoothDevice bondDevice = LinkLossHelper.getBluetoothDevice(getContext());
            String addr = (bondDevice == null) ? null : bondDevice.getAddress();
            // A result that matches the saved link-loss device stops the scan and connects
            // straight away. It is never added as a scanned row.
            if ((addr != null) && (addr.equals(device.getAddress()))) {
                ScanBleManager.getInstance().stopScanDevices();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Connect to the last bonded device of the local data record
                        Log.d(TAG, "onLeScan() - Device name is: " + device.getName() + " - address is: " + device.getAddress());
                        showProgressBar(String.format(mFormatConnectDevice, device.getName()));
                        mWristbandManager.Connect(device, mWristbandManagerCallback);
                    }
                });
            } else {
                // Any other result is listed. addScannedDevice posts to the UI thread again, so
                // the row is added one main-loop turn later.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onLeScan() - Device name is: " + device.getName() + " - address is: " + device.getAddress());
                        addScannedDevice(device, rssi);
                    }
                });
            }
        }

        @Override
        public void scanEnd() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshableView.finishRefreshing();
                }
            });
        }
    };

    public WristbandSettingScanDeviceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params from the container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_wristband_scan_devices, null);
        ButterKnife.bind(this,view);
        init();
        return view;
    }

    /**
     * Order matters here. The Bluetooth adapter and mAdapter must exist before initialUI, because
     * initialUI returns early without an adapter and adds rows to mAdapter.
     */
    private void init(){
        mGlobalGreenDAO = GlobalGreenDAO.getInstance();
        mWristbandManager = WristbandManager.getInstance();
        mGlobalGatt = GlobalGatt.getInstance();
        mBluetoothAdapter = mGlobalGatt.getBluetoothAdapter();

        // Pulling the list clears every row, rebuilds the connected or bonded row, and starts a
        // new scan.
        refreshableView.setOnRefreshListener(new RefreshableScanView.PullToRefreshListener() {
            @Override
            public void onRefresh() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null) mAdapter.clearDevices();
                        initialUI();
                        ScanBleManager.getInstance().scanDevices(scanDeviceFilter);
                    }
                });
            }
        },0);

        mAdapter = new DeviceListAdapter(getContext(), this);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mListItemClickListener);

        // Must run before any connect path, since those format mFormatConnectDevice.
        initialStringFormat();
        initialUI();

        // A view made again replaces the receiver registered for the one before.
        if (mBondStateReceiver != null) getContext().unregisterReceiver(mBondStateReceiver);
        mBondStateReceiver = new BondStateReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        // Listens for bond changes and UUID results; the receiver itself keeps only broadcasts for
        // the manager's current address.
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        getContext().registerReceiver(mBondStateReceiver, intentFilter);
    }

    /**
     * Full unbind of the current band, run on the UI thread. Link loss is paused first so it does
     * not reconnect. The unbind-requested flag is set before the GATT close and bond removal and
     * cleared at the end.
     */
    private void disconnect() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "remove bond");
                LinkLossHelper.pause();
                DataSend.unbindBand();
                // GattLayer keeps the address in a static field. When that address is null, no
                // GATT close or bond removal happens and only local state is reset.
                if (GattLayer.mBluetoothDeviceAddress != null) {
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(GattLayer.mBluetoothDeviceAddress);
                    // An exception from closing or from removing the bond is only printed, and the
                    // reset below still runs.
                    try {
                        LinkLossHelper.setIsRequestUnbind(getContext(), true);
                        GlobalGatt.getInstance().closeForce(device.getAddress());

                        ClsUtils.removeBond(device.getClass(), device);

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

                if (mWristbandManager.isConnect()) {
                    mWristbandManager.close();
                }
                // Clearing the stored bonded name and address lets a later list tap accept any
                // device.
                SPWristbandConfigInfo.setBondedDeviceName(getContext(), null);
                SPWristbandConfigInfo.setBondedDevice(getContext(), null);

                if (mAdapter != null) {
                    Log.d(TAG, "clearDevices");
                    mAdapter.clearDevices();
                }

                // Stored sport and sleep records are deleted together with the bond.
                mGlobalGreenDAO.deleteAllSportData();
                mGlobalGreenDAO.deleteAllSleepData();

                LinkLossHelper.saveBluetoothDevice(getContext(), null);
                initialUI();

                // Scanning restarts right away so nearby bands show up again after the unbind.
                ScanBleManager.getInstance().scanDevices(scanDeviceFilter);
                // WristbandManager.initial sets up the singleton again, so the field is read again
                // to make later calls go to the current instance.
                WristbandManager.initial(WristbandDemoApplication.getInstance());
                mWristbandManager = WristbandManager.getInstance();

                LinkLossHelper.setIsRequestUnbind(getContext(), false);

                // Releases the guard that removeBond set.
                isRemovingBand = false;

            }
        });
    }

    @Override
    public void removeBond(int position) {
        if (isRemovingBand) {
            return;
        }
        isRemovingBand = true;
        ScanBleManager.getInstance().stopScanDevices();
        new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.settings_remove_bond)
                .setMessage(R.string.settings_remove_bond_tip)
                .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disconnect();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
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

    @OnClick(R.id.tvRemoveBond)
    public void onViewClicked() {
        new AlertDialog.Builder(getContext()).setTitle(getResources().getString(R.string.unbind_alert_title))
                .setMessage(getResources().getString(R.string.unbind_alert_msg)).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String addr = null;
                if (mWristbandManager.isConnect()) {
                    addr = mWristbandManager.getBluetoothAddress();
                }
                // Remove every bonded device except the currently connected one
                Iterator<BluetoothDevice> iterator = mBluetoothAdapter.getBondedDevices().iterator();
                while (iterator.hasNext()) {
                    // Each device has its own try block, so one failed removal does not stop the
                    // loop.
                    try {
                        BluetoothDevice device = iterator.next();
                        if (addr != null && addr.equals(device.getAddress())) continue;
                        // Uses the plain close, not the forced close that disconnect uses.
                        GlobalGatt.getInstance().close(device.getAddress());
                        ClsUtils.removeBond(device.getClass(), device);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The toast appears after the loop, whatever each removal did.
                showToast(R.string.unbind_alert_fin);
            }
        }).show();
    }

    /**
     * Sets the status text and icon, then re-adds the bonded row. When connected, the status reads
     * as connected and the refresh animation stops. When not connected, a stored bonded address
     * shows the reconnect hint, and no stored address shows the pull-to-scan hint. Does nothing
     * without a Bluetooth adapter.
     */
    public void initialUI(){
        Log.d(TAG, "initialUI");

        if (mBluetoothAdapter == null) {
            return;
        }
        if (!mWristbandManager.isConnect()) {
            String address = SPWristbandConfigInfo.getBondedDevice(getContext());
            if (address != null) {
                mtvScanInfo.setText(getResources().getString(R.string.disconnect_reconnect_it));
            } else {
                mtvScanInfo.setText(getResources().getString(R.string.pull_to_scan));
            }
            mivScanIcon.setImageResource(R.mipmap.connect_failure);
        }else {
            mtvScanInfo.setText(getResources().getString(R.string.connected));
            mivScanIcon.setImageResource(R.mipmap.connect_succeed);

            // Posted to the view so finishRefreshing runs after the work already queued for it.
            refreshableView.post(new Runnable() {
                @Override
                public void run() {
                    refreshableView.finishRefreshing();
                }
            });
        }
        addConnectedAndBondDevices();
    }

    /**
     * Shown when the user taps a different device while connected. Confirming runs the full
     * disconnect; cancelling only closes the dialog, and the caller has already cleared the saved
     * link-loss device.
     */
    private void showDisconnectDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(getResources()
                        .getString(R.string.connect_unbind_title)).setMessage(getResources().getString(R.string.connect_unbind_hint))
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                disconnect();
            }
        }).show();
    }

    /**
     * Shows progress, which also starts the 30-second timeout, then asks the manager to connect.
     * The result arrives through mWristbandManagerCallback as a handler message.
     */
    private void connectAction(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return;
        }

        showProgressBar(String.format(mFormatConnectDevice, bluetoothDevice.getName()));
        mWristbandManager.Connect(bluetoothDevice, mWristbandManagerCallback);
    }

    private void initialStringFormat(){
        mFormatConnectDevice = getResources().getString(R.string.connect_with_device_name);
    }

    /**
     * Prefers the name the device reports now and caches it under the device's address. When that
     * name is empty, the cached one is used instead, which stays null for an address never seen
     * with a name. Example: a band first seen as "Band" keeps that label when a later lookup
     * returns an empty name.
     */
    private String getDeviceName(BluetoothDevice device) {
        if (device == null) {
            return null;
        }

        String name;
        if (!TextUtils.isEmpty(device.getName()))
        {
            name = device.getName();
            // save device name
            SPWristbandConfigInfo.saveStringValue(device.getAddress(), device.getName());
        }
        else
        {
            name = SPWristbandConfigInfo.getStringValue(device.getAddress());
        }

        return name;
    }

    /**
     * Adds at most one row, for the connected band or for the stored bonded band, with a fixed
     * RSSI of -1000 in place of a measured one.
     */
    private void addConnectedAndBondDevices() {
        BluetoothDevice device;
        if (mBluetoothAdapter == null) {
            Log.d(TAG, "addConnectedAndBondDevices: mBluetoothAdapter == NULL");
            return;
        }

        String address, name;
        // Connected branch: the address comes from the manager, falling back to the saved
        // link-loss device. The device is then saved for link loss and link loss resumes.
        if (mWristbandManager.isConnect()) {
            address = mWristbandManager.getBluetoothAddress();
            BluetoothDevice dev = LinkLossHelper.getBluetoothDevice(getContext());
            if ((address == null) && (dev != null)) {
                address = dev.getAddress();
            }

            if (address != null) {
                Log.d(TAG, "addConnectedAndBondDevices: mWristbandManager.getBluetoothAddress(): " + mWristbandManager.getBluetoothAddress());
                device = mBluetoothAdapter.getRemoteDevice(address);
                mBluetoothDevice = device;

                LinkLossHelper.saveBluetoothDevice(getContext(), mBluetoothDevice);
                LinkLossHelper.resume();

                // Asks the band for its name only when the manager is ready. The reply comes to
                // onNameRead, which replaces this row's name.
                if (mWristbandManager.isReady()) {
                    mWristbandManager.getDeviceName();
                }
                name = getDeviceName(device);
                mWristbandManager.registerCallback(mWristbandManagerCallback);
                Log.e(TAG, "connect name:" + device.getName() + " address:" + device.getAddress());
                // Differs from the row in the disconnected branch only in its last flag.
                ExtendedBluetoothDevice updatedDevice = new ExtendedBluetoothDevice(device, name, -1000, true, true);
                mAdapter.addBondedDevice(updatedDevice);
            }

        } else {
            // Disconnected branch: the stored bonded address wins, and the saved link-loss device
            // is the fallback.
            address = SPWristbandConfigInfo.getBondedDevice(getContext());
            device = LinkLossHelper.getBluetoothDevice(getContext());
            if ((address == null) && (device != null)) {
                address = device.getAddress();
            }

            if (address != null) {
                mWristbandManager.registerCallback(mWristbandManagerCallback);
                Log.d(TAG, "addConnectedAndBondDevices: addr: " + address);
                device = mBluetoothAdapter.getRemoteDevice(address);

                name = getDeviceName(device);
                if (device != null) {
                    ExtendedBluetoothDevice updatedDevice = new ExtendedBluetoothDevice(device, name, -1000, true, false);
                    mAdapter.addBondedDevice(updatedDevice);
                }
            }
        }
    }

    /**
     * May be called from any thread; the row is added on the UI thread. It goes through
     * addOrUpdateDevice, unlike the bonded rows, which use addBondedDevice.
     */
    public void addScannedDevice(final BluetoothDevice device, final int newRssi) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.addOrUpdateDevice(new ExtendedBluetoothDevice(device, device.getName(), newRssi, false, false));
            }
        });
    }

    /**
     * Adds the device as the connected row and sets the status to connected, all on the UI thread.
     */
    public void addScannedDevice(final BluetoothDevice device) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.addBondedDevice(new ExtendedBluetoothDevice(device, device.getName(), -1000, true, true));
                mtvScanInfo.setText(getResources().getString(R.string.connected));
                mivScanIcon.setImageResource(R.mipmap.connect_succeed);
            }
        });
    }

    /**
     * Registers the callback again, for code outside this fragment that needs the fragment to keep
     * receiving manager events.
     */
    public void registerCallBack() {
        if (mWristbandManagerCallback != null && mWristbandManager !=null) {
            mWristbandManager.registerCallback(mWristbandManagerCallback);
        }
    }

    /**
     * A value of -1 leaves arg1 or arg2 at Message's default of 0. Example:
     * SendMessage(MSG_WRIST_STATE_CHANGED, null, 3, -1) sends arg1 = 3 and arg2 = 0.
     */
    private void SendMessage(int what, Object obj, int arg1, int arg2) {
        Message msg;

        if (mHandler != null) {
            msg = Message.obtain();
            msg.what = what;

            if (arg1 != -1) {
                msg.arg1 = arg1;
            }

            if (arg2 != -1) {
                msg.arg2 = arg2;
            }

            if (obj != null)
                msg.obj = obj;

            mHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }

    /**
     * Created without an explicit Looper, so it is bound to the thread that builds the fragment.
     * Callback results are handled there, where views may be changed.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STATE_CONNECTED: {
                    Log.d(TAG, "MSG_STATE_CONNECTED, connect");
                    // The toast shows only while the app is in the foreground. Login runs on a new
                    // thread so that it does not block the handler's thread.
                    if (mBluetoothAdapter != null) {
                        if (!AndroidUtil.isBackground(getContext()))
                            showToast(R.string.connect_success);
                        cancelProgressBar();
                        initialUI();

                        if (!isFinished)
                            showProgressBar(R.string.connect_band);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (mWristbandManager != null)
                                    mWristbandManager.StartLoginProcess(USER_ID);
                            }
                        }).start();
                    }
                    break;
                }
                // Closes the manager and resets the status and the rows.
                case MSG_STATE_DISCONNECTED: {
                    Log.d(TAG, "MSG_STATE_DISCONNECTED, something is error");

                    if (!AndroidUtil.isBackground(getContext()))
                        showToast(R.string.connect_disconnect);
                    cancelProgressBar();
                    mWristbandManager.close();
                    initialUI();
                    break;
                }
                // A login state change only ends the progress dialog; the state in arg1 is only
                // logged.
                case MSG_WRIST_STATE_CHANGED: {
                    Log.d(TAG, "MSG_WRIST_STATE_CHANGED, current state: " + msg.arg1);

                    cancelProgressBar();
                    break;
                }
                // Besides closing the connection, clears the saved device and the unbind flag so
                // the scan filter will not auto-connect to the band that failed.
                case MSG_BOND_STATE_ERROR: {
                    Log.d(TAG, "MSG_BOND_STATE_ERROR, bond failure, try again.");
                    showToast(R.string.bond_failure);
                    cancelProgressBar();
                    mWristbandManager.close();
                    LinkLossHelper.saveBluetoothDevice(getContext(), null);
                    LinkLossHelper.setIsRequestUnbind(getContext(), false);
                    initialUI();
                    break;
                }
                // After bonding, reconnects to the device the user last tapped, if there is one.
                case MSG_BOND_STATE_SUCCESS: {
                    Log.d(TAG, "MSG_BOND_STATE_SUCCESS, bond success, start connect.");
                    showToast(R.string.bond_success);

                    initialUI();
                    if (mBluetoothDevice != null)
                        mWristbandManager.Connect(mBluetoothDevice, mWristbandManagerCallback);
                    break;
                }
                // Shows a generic error, closes the connection and resets the UI.
                case MSG_ERROR: {
                    showToast(R.string.something_error);
                    cancelProgressBar();
                    mWristbandManager.close();
                    initialUI();
                    break;
                }
            }
        }
    };

    /**
     * Every callback only forwards its result to mHandler, either as a message or as a posted
     * Runnable, so no view work happens on the caller's thread.
     */
    WristbandManagerCallback mWristbandManagerCallback = new WristbandManagerCallback() {
        @Override
        public void onConnectionStateChange(boolean status) {
            Log.d(TAG, "onConnectionStateChange, status: " + status);

            if (status) {
                SendMessage(MSG_STATE_CONNECTED, null, -1, -1);
            } else {
                SendMessage(MSG_STATE_DISCONNECTED, null, -1, -1);
            }
        }

        @Override
        public void onLoginStateChange(int state) {
            Log.d(TAG, "onLoginStateChange, state: " + state);
            SendMessage(MSG_WRIST_STATE_CHANGED, null, state, -1);
        }

        @Override
        public void onError(int status) {
            Log.d(TAG, "onError, error: " + status);

            SendMessage(MSG_ERROR, null, status, -1);
        }

        // Only acts while connected. It replaces the row's name and stores it as the bonded device
        // name, on the main thread.
        @Override
        public void onNameRead(final String name) {
            Log.d(TAG, "onNameRead");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWristbandManager.isConnect()) {
                        String mac = mWristbandManager.getBluetoothAddress();
                        Log.d(TAG, "onNameRead, name: " + name);

                        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
                        ExtendedBluetoothDevice updatedDevice = new ExtendedBluetoothDevice(device, name, -1000, true, true);
                        mAdapter.addBondedDevice(updatedDevice);
                        SPWristbandConfigInfo.setBondedDeviceName(getContext(), name);
                    }
                }
            });
        }
    };

    /**
     * Skipped when the activity is finishing. Every call posts another timeout, so calling it
     * twice leaves two timeouts pending.
     */
    private void showProgressBar( int resId) {
        if (getActivity().isFinishing()) {
            return;
        }
        showLoading(getString(resId));
        mProgressBarSuperHandler.postDelayed(mProgressBarSuperTask, 30 * 1000);
    }

    private void showProgressBar(String msg) {
        if (getActivity().isFinishing()) {
            return;
        }
        showLoading(msg);
        mProgressBarSuperHandler.postDelayed(mProgressBarSuperTask, 30 * 1000);
    }

    /**
     * removeCallbacks drops every pending post of the timeout task, however many showProgressBar
     * queued.
     */
    private void cancelProgressBar() {
        dismissLoading();
        mProgressBarSuperHandler.removeCallbacks(mProgressBarSuperTask);
    }

    Handler mProgressBarSuperHandler = new Handler();
    /**
     * Runs 30 seconds (30 * 1000 ms) after a progress dialog appears unless it is cancelled first.
     * It shows a toast, closes the connection and dismisses the dialog.
     */
    Runnable mProgressBarSuperTask = new Runnable() {

        @Override
        public void run() {
            Log.w(TAG, "Wait Progress Timeout");
            showToast(R.string.progress_bar_timeout);
            mWristbandManager.close();
            cancelProgressBar();
        }
    };

    /**
     * Stops scanning whenever the fragment is no longer visible.
     */
    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
        ScanBleManager.getInstance().stopScanDevices();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // Scanning resumes only when no band is connected and the adapter is enabled; the
        // condition also passes when there is no adapter. A disabled adapter gets no scan here.
        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled()) {
            if (!mWristbandManager.isConnect()) {
                ScanBleManager.getInstance().scanDevices(scanDeviceFilter);
            }
        }
        isFinished = false;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");

        super.onPause();
        isFinished = true;
    }

    /**
     * Cancelling the progress bar here also removes any pending timeout, so it cannot fire after
     * the fragment is gone.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();

        mAdapter.clearDevices();

        if (mBondStateReceiver != null) {
            getContext().unregisterReceiver(mBondStateReceiver);
            Log.i(TAG, "unregisterReceiver");
        }
        mWristbandManager.unRegisterCallback(mWristbandManagerCallback);
        cancelProgressBar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    ScanBleManager.getInstance().scanDevices(scanDeviceFilter);
                    showToast(R.string.bluetooth_enabled);
                } else {
                    // User did not enable Bluetooth or an error occured
                    Log.e(TAG, "BT not enabled");
                    showToast(R.string.bluetooth_not_enabled);
                    getActivity().finish();
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps only broadcasts for the manager's current address. When that address is null, equals
     * fails for every device, so every broadcast is ignored.
     */
    public  class BondStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device;

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || !device.getAddress().equals(mWristbandManager.getBluetoothAddress())) {
                    Log.d(TAG, "Receive other address broadcast");
                    return;
                }
                Log.d(TAG, "Receive, android.bluetooth.device.action.BOND_STATE_CHANGED broadcast, address: " + device.getAddress());

                // A missing extra defaults to BluetoothDevice.ERROR, which matches no case and
                // does nothing. BOND_BONDING is only logged.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        Log.i(TAG, " Braodcast: RCU unpaired!");
                        SendMessage(MSG_BOND_STATE_ERROR, null, -1, -1);
                        // means that the bond is lost, could consider to remove it also from the UI
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        Log.i(TAG, " Braodcast: RCU BONDING!");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.i(TAG, " Braodcast: RCU BONDED!");
                        SendMessage(MSG_BOND_STATE_SUCCESS, null, -1, -1);
                        break;
                }
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || !device.getAddress().equals(mWristbandManager.getBluetoothAddress())) {
                    Log.d(TAG, "Receive other address broadcast");
                    return;
                }

                Log.d(TAG, "Receive, android.bluetooth.device.action.UUID broadcast, address: " + device.getAddress());
                // notifyAll must hold the same monitor, otherwise it throws
                // IllegalMonitorStateException. It wakes any thread waiting on mLock.
                synchronized (mLock) {
                    mLock.notifyAll();
                }
            }
        }
    }
}

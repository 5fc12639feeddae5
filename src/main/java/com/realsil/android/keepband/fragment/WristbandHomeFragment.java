/*
 * Shows the wristband home screen: a tabbed ViewPager with sport and sleep pages, plus heart-rate
 * and ECG pages that are added or removed according to the band's capabilities. While the fragment
 * is resumed, it scans for the stored link-loss device and connects when that device is found.
 * WristbandManager callbacks become Handler messages, which show toasts, dismiss the loading
 * dialog and, after a connection, start the login on a worker thread. The fragment list and title
 * list are always changed together, so the pager adapter can index both by position. A share
 * button saves a screenshot and opens the share sheet.
 */
package com.realsil.android.keepband.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.rcc.model.BandGenerationEvent;
import com.android.rcc.model.ConnectionStateErrEvent;
import com.google.android.material.tabs.TabLayout;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.crash.PublicFunction;
import com.realsil.android.keepband.heartbeat.EcgFragment;
import com.realsil.android.keepband.heartbeat.WristbandHomeFragmentHeartbeat;
import com.realsil.android.keepband.heartrate.WristbandHomeFragmentHeartrate;
import com.realsil.android.keepband.linkloss.LinkLossHelper;
import com.realsil.android.keepband.redirect.DataSendObject;
import com.realsil.android.keepband.redirect.DataSendTask;
import com.realsil.android.keepband.sleep.WristbandHomeFragmentSleep;
import com.realsil.android.keepband.sport.WristbandHomeFragmentSport;
import com.realsil.android.keepband.util.AndroidUtil;
import com.realsil.android.keepband.utility.BandDevice;
import com.realsil.android.keepband.utility.GlobalGatt;
import com.realsil.android.keepband.utility.ScanBleManager;
import com.realsil.android.keepband.utility.ScanDeviceFilter;
import com.realsil.android.keepband.utility.WristbandManager;
import com.realsil.android.keepband.utility.WristbandManagerCallback;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WristbandHomeFragment extends BaseFragment {
    private static final String TAG = WristbandHomeFragment.class.getSimpleName();

    public static final int MSG_STATE_CONNECTED = 0;
    public static final int MSG_STATE_DISCONNECTED = 1;
    public static final int MSG_WRIST_STATE_CHANGED = 2;
    public static final int MSG_BOND_STATE_ERROR = 5;
    public static final int MSG_BOND_STATE_SUCCESS = 6;
    public static final int MSG_ERROR = 10;
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Sent to StartLoginProcess each time a connection succeeds.
     */
    private final String USER_ID = "1495015811";

    @BindView(R.id.tab_menu)
    TabLayout tabMenu;

    @BindView(R.id.vp_container)
    ViewPager vpContainer;
    @BindView(R.id.iv_icon)
    ImageView ivIcon;

    /**
     * Runs parallel to mFragmentList: entry i is the tab title of fragment i. The add and remove
     * page methods check for a title here to decide whether a page is currently shown.
     */
    private ArrayList<String> titles = new ArrayList<>();
    WristbandHomeFragmentSport mFragmentSport;
    WristbandHomeFragmentSleep mFragmentSleep;
    WristbandHomeFragmentHeartbeat mFragmentHeartbeat;
    WristbandHomeFragmentHeartrate mFragmentHeartrate;
    EcgFragment ecgFragment;
    private ArrayList<Fragment> mFragmentList;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    /**
     * Matches scan results only by address against the device stored by LinkLossHelper. If no
     * device is stored, the address stays null and every result is ignored.
     */
    private ScanDeviceFilter scanDeviceFilter = new ScanDeviceFilter() {
        @Override
        public void scannedDevice(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            BluetoothDevice linkLossDevice = LinkLossHelper.getBluetoothDevice(getContext());
            String linkLossDeviceAddress = null;
            if (linkLossDevice != null) {
                linkLossDeviceAddress = linkLossDevice.getAddress();
            }
            if (linkLossDeviceAddress != null && linkLossDeviceAddress.equals(device.getAddress())) {
                // Scanning stops on the first match. The connect is then done on the UI thread and
                // skipped if the manager already reports a connection.
                ScanBleManager.getInstance().stopScanDevices();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "onLeScan() - Device name is: " + device.getName() + " - address is: " + device.getAddress());
                        boolean isConnect = WristbandManager.getInstance().isConnect();
                        if (!isConnect) {

                            WristbandHomeFragment.this.showLoading(getString(R.string.connect_with_device_name, device.getName()));
                            mWristbandManager.Connect(device, mWristbandManagerCallback);

                        }
                    }
                });
            }
        }

        @Override
        public void scanEnd() {

        }
    };
    private WristbandManager mWristbandManager;
    /**
     * Each callback only logs and forwards to SendMessage, so the UI reactions run in mHandler and
     * not on the thread that delivered the callback.
     */
    WristbandManagerCallback mWristbandManagerCallback = new WristbandManagerCallback() {
        @Override
        public void onConnectionStateChange(boolean ConState) {
            Log.d(TAG, "onConnectionStateChange, status: " + ConState);
            if (ConState) {
                // The -1 arguments mean "not set", so the message keeps its default arg values.
                SendMessage(MSG_STATE_CONNECTED, null, -1, -1);
            } else {
                SendMessage(MSG_STATE_DISCONNECTED, null, -1, -1);
            }

        }

        @Override
        public void onLoginStateChange(int loginState) {
            Log.d(TAG, "onLoginStateChange, state: " + loginState);
            SendMessage(MSG_WRIST_STATE_CHANGED, null, loginState, -1);
        }


        @Override
        public void onError(int errorCase) {
            Log.d(TAG, "onError, error: " + errorCase);
            SendMessage(MSG_ERROR, null, errorCase, -1);
        }
    };
    /**
     * Receives the messages built by SendMessage and does the UI work for each connection event.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_STATE_CONNECTED:
                    if (!AndroidUtil.isBackground(getContext())) {
                        showToast(R.string.connect_success);
                    }
                    dismissLoading();
                    // Login runs on its own thread, so StartLoginProcess does not block the
                    // handler's thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mWristbandManager.getBluetoothAddress());
                            BluetoothClass bc = device.getBluetoothClass();
                            int deviceClass = bc.getDeviceClass();
                            mWristbandManager.StartLoginProcess(USER_ID);

                        }
                    });
                    thread.start();
                    break;
                case MSG_STATE_DISCONNECTED:
                    if (!AndroidUtil.isBackground(getContext())) {
                        showToast(R.string.connect_disconnect);
                    }
                    dismissLoading();
                    break;
                case MSG_WRIST_STATE_CHANGED:
                    dismissLoading();
                    break;
                case MSG_BOND_STATE_ERROR:
                    showToast(R.string.bond_failure);
                    dismissLoading();
                    // A failed bond or an error closes the manager's connection. The next scan in
                    // onResume can then reconnect.
                    mWristbandManager.close();
                    break;
                case MSG_BOND_STATE_SUCCESS:
                    showToast(R.string.bond_success);
                    // After bonding succeeds, the app reconnects to the stored link-loss device
                    // with the same callback.
                    mWristbandManager.Connect(LinkLossHelper.getBluetoothDevice(getContext()), mWristbandManagerCallback);
                    break;
                case MSG_ERROR:
                    showToast(R.string.something_error);
                    dismissLoading();
                    mWristbandManager.close();
                    break;
            }
        }
    };
    public WristbandHomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wristband_home, null);
        // This registration is paired with the unregister in onDestroyView; the two must stay
        // matched for EventBus.
        EventBus.getDefault().register(this);

        ButterKnife.bind(this, view);
        mWristbandManager = WristbandManager.getInstance();
        mBluetoothAdapter = GlobalGatt.getInstance().getBluetoothAdapter();
        // initFragment must run before initViewPage, because the adapter reads mFragmentList. The
        // add and remove page calls below need the adapter that initViewPage sets.
        initFragment();
        initViewPage();

        byte[] data = new byte[1];
        data[0] = 0x0C;
        // Queues a one-byte command through DataSendTask each time the view is created.
        DataSendTask.addTask(new DataSendObject(data, (byte) 12, null));

        // Example: with isSupportXinLv false and bond type 2, both the heart-rate and ECG pages
        // are added. On SDKs above Lollipop, the locale check below can then remove ECG again.
        if (BandDevice.getInstance().isSupportXinLv) {
            addHeartratePage();
        } else if (PublicFunction.getBondType(getContext()) == 2) {
            addHeartratePage();
            addEcgPage();
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
            Locale locale = Locale.getDefault();
            String language = locale.toLanguageTag();
            // The check uses substring matching on language tags "zh-CN" and "zh". For example,
            // "zh-TW" contains "zh" and passes, while "en-US" fails and leads to removeEcg.
            if (BandDevice.getInstance().isSupportEcg && (language.contains(Locale.CHINA.toLanguageTag()) || language.contains(Locale.CHINESE.toLanguageTag()))) {
                addEcgPage();
            } else {
                removeEcg();
            }
        }
        return view;
    }

    /**
     * Only sport and sleep become pages here. The heart-rate and ECG instances are created up
     * front, so later add and remove calls reuse the same objects.
     */
    private void initFragment() {
        mFragmentSport = new WristbandHomeFragmentSport();
        mFragmentSleep = new WristbandHomeFragmentSleep();
        mFragmentHeartbeat = new WristbandHomeFragmentHeartbeat();
        mFragmentHeartrate = new WristbandHomeFragmentHeartrate();
        ecgFragment = new EcgFragment();

        mFragmentList = new ArrayList<Fragment>();
        mFragmentList.add(mFragmentSport);
        titles.add(getString(R.string.step_title));
        mFragmentList.add(mFragmentSleep);
        titles.add(getString(R.string.sleep_title));

    }

    private void initViewPage() {
        // Both the count and the titles come from the live lists, so each list change must be
        // followed by notifyDataSetChanged, as the page methods do.
        vpContainer.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragmentList.get(position);
            }

            @Override
            public int getCount() {
                return mFragmentList.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        tabMenu.setupWithViewPager(vpContainer);
        // Only a change of selection updates the background image. Reselecting the current tab
        // does nothing.
        tabMenu.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setBgShow(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * The ECG fragment has no branch here, so selecting its tab leaves the previous image in
     * place.
     */
    private void setBgShow(int position) {
        Fragment fragment = mFragmentList.get(position);

        if (fragment instanceof WristbandHomeFragmentSport) {
            ivIcon.setImageResource(R.mipmap.sport_bg);
        } else if (fragment instanceof WristbandHomeFragmentSleep) {
            ivIcon.setImageResource(R.mipmap.sleep_bg);
        } else if (fragment instanceof WristbandHomeFragmentHeartbeat) {
            ivIcon.setImageResource(R.mipmap.sport_bg);
        } else if (fragment instanceof WristbandHomeFragmentHeartrate) {
            ivIcon.setImageResource(R.mipmap.heath_bg);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BandGenerationEvent event) {
        // This re-evaluates capability each time the band reports its generation. The add and
        // remove calls are no-ops when the page is already in the wanted state.
        if (BandDevice.getInstance().isSupportXinLv)
            addHeartratePage();
        else
            removeHeartratePage();

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
            Locale locale = Locale.getDefault();
            String language = locale.toLanguageTag();
            if (BandDevice.getInstance().isSupportEcg && (language.contains(Locale.CHINA.toLanguageTag()) || language.contains(Locale.CHINESE.toLanguageTag()))) {
                addEcgPage();
            } else {
                removeEcg();
            }
        }
    }

    @Subscribe
    public void onEventMainThread(ConnectionStateErrEvent event) {
        GlobalGatt.getInstance().close(event.addres);
    }

    @Override
    public void onResume() {
        super.onResume();
        /* scan for the bound device if bluetooth is on and not connected */
        if (!mWristbandManager.isConnect() && mBluetoothAdapter.isEnabled())
            ScanBleManager.getInstance().scanDevices(scanDeviceFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning runs only while the fragment is resumed, matching the start in onResume.
        ScanBleManager.getInstance().stopScanDevices();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        mWristbandManager.close();
        // After the connection is closed, the whole process ends whenever this view is destroyed.
        System.exit(0);
    }

    /**
     * Posts to mHandler so callback events are handled in order on the handler's thread. Example:
     * onError(-1) arrives with arg1 still 0, because -1 is treated as "no value".
     */
    private void SendMessage(int what, Object obj, int arg1, int arg2) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = what;
            if (arg1 != -1) msg.arg1 = arg1;
            if (arg2 != -1) msg.arg2 = arg2;
            if (obj != null) msg.obj = obj;
            mHandler.sendMessage(msg);
        } else {
            Log.e(TAG, "handler is null, can't send message");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the REQUEST_ENABLE_BT result. Success restarts the scan; refusal finishes
        // the hosting activity.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                ScanBleManager.getInstance().scanDevices(scanDeviceFilter);
                showToast(R.string.bluetooth_enabled);
            } else {
                // Bluetooth was not enabled, close the activity
                showToast(R.string.bluetooth_not_enabled);
                getActivity().finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Synchronized on the fragment, so the paired list and title updates are not interleaved. A
     * repeated call is a no-op because the title is already present.
     */
    public synchronized void addEcgPage() {
        if (!titles.contains(getString(R.string.heart_beat_title))) {
            mFragmentList.add(ecgFragment);
            titles.add(getString(R.string.heart_beat_title));
            vpContainer.getAdapter().notifyDataSetChanged();
        }
    }

    public synchronized void removeEcg() {
        if (titles.contains(getString(R.string.heart_beat_title))) {
            // Removes by object, so it drops this exact ECG instance and the first matching title.
            mFragmentList.remove(ecgFragment);
            titles.remove(getString(R.string.heart_beat_title));
            vpContainer.getAdapter().notifyDataSetChanged();
        }
    }

    public synchronized void addHeartratePage() {
        if (!titles.contains(getString(R.string.heart_rate_title))) {
            mFragmentList.add(mFragmentHeartrate);
            titles.add(getString(R.string.heart_rate_title));
            vpContainer.getAdapter().notifyDataSetChanged();
        }
    }

    public synchronized void removeHeartratePage() {
        if (titles.contains(getString(R.string.heart_rate_title))) {
            // The fragment and title are removed together to keep the two lists aligned by index.
            mFragmentList.remove(mFragmentHeartrate);
            titles.remove(getString(R.string.heart_rate_title));
            vpContainer.getAdapter().notifyDataSetChanged();
        }
    }

    @OnClick(R.id.ivShare)
    public void onViewClicked() {
        showShare();
    }

    /**
     * The screenshot is written to the app's own pictures folder as app name + current millis +
     * ".png". Any exception here, including from getScreenHot, ends in a toast instead of the
     * share sheet.
     */
    private void showShare() {
        String imagePath = "";
        ProgressDialog dialog = null;
        try {

            // The call fails with an exception, caught below, if getContext() is null or the
            // directory is unavailable.
            imagePath = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + getString(R.string.app_name) + System.currentTimeMillis() + ".png";
            dialog = new ProgressDialog(getContext());
            dialog.setTitle("Getting screen...");
            dialog.show();
            // The decor view is drawn, so the image covers the whole window, not just this
            // fragment.
            getScreenHot(getActivity().getWindow().getDecorView(), imagePath);
            dialog.dismiss();
            OnekeyShare oks = new OnekeyShare();
            oks.setTitle(getString(R.string.share_title));
            oks.setText(getString(R.string.share_content));
            oks.setImagePath(imagePath);
            oks.setUrl("http://sharesdk.cn");
            oks.setSite(getString(R.string.app_name));
            oks.show(getContext());

        } catch (Exception e) {
            // The dialog is null when the failure happened before it was created.
            if (dialog != null) {
                dialog.dismiss();
            }
            Toast.makeText(getContext(), "Share fail : " + e.toString(), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Draws the given view into a bitmap and saves it as a PNG file.
     */
    private void getScreenHot(View view, String filePath) throws Exception {
        Bitmap bitmap;
        // A view with zero width or height makes createBitmap throw, which showShare turns into
        // the failure toast.
        bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);
        view.draw(canvas);
        // Try-with-resources closes the stream even if compress fails. PNG is lossless, so the
        // quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            // A file that cannot be opened is reported as InvalidParameterException, which still
            // ends in showShare's toast.
            throw new InvalidParameterException();
        }
    }
}

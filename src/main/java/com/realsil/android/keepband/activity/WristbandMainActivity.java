/*
 * Main screen of the band app. onCreate first checks that Bluetooth GATT can be set up, then
 * starts the link-loss helper and background services, forwards SMS inbox changes to the band,
 * builds four tab fragments and shows the home one. Only after that does it set the static
 * instance and request an upgrade check. A repeating handler task broadcasts to BackgroundKeeper
 * every minute until onDestroy removes it. Back sends the task to the background instead of
 * finishing, so the services, the SMS observer and the keep-alive loop stay alive with the
 * activity.
 */
package com.realsil.android.keepband.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.fragment.SportPreviewFragment;
import com.realsil.android.keepband.fragment.WristbandHomeFragment;
import com.realsil.android.keepband.fragment.WristbandMineFragment;
import com.realsil.android.keepband.fragment.WristbandSettingScanDeviceFragment;
import com.realsil.android.keepband.linkloss.LinkLossHelper;
import com.realsil.android.keepband.notifybroadcast.LogService;
import com.realsil.android.keepband.notifybroadcast.NotificationReceive;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.service.BackgroundKeeper;
import com.realsil.android.keepband.utility.GlobalGatt;
import com.realsil.android.keepband.utility.NotificationCollectorMonitorService;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;
import com.realsil.android.keepband.utility.SmsObserver;
import com.realsil.android.upgrade.helper.UpgradeHelper;

public class WristbandMainActivity extends BaseFragmentActivity{

    @BindView(R.id.main_content)
    FrameLayout mainContent;
    @BindView(R.id.home)
    RadioButton home;
    @BindView(R.id.sport)
    RadioButton sport;
    @BindView(R.id.device)
    RadioButton device;
    @BindView(R.id.mine)
    RadioButton mine;
    @BindView(R.id.tab_menu)
    RadioGroup tabMenu;


    private WristbandHomeFragment wristbandHomeFragment;
    private SportPreviewFragment sportPreviewFragment;
    private WristbandSettingScanDeviceFragment wristbandSettingScanDeviceFragment;
    private WristbandMineFragment wristbandMineFragment;
    /**
     * The fragment currently shown, hidden before the next one is shown; null until the first tab
     * switch.
     */
    private Fragment curFragment;

    private SmsObserver smsObserver = null;

    /**
     * Set only at the end of onCreate, so getInstance returns null before then and when
     * checkAction has finished the activity early.
     */
    private static WristbandMainActivity instance;

    public static WristbandMainActivity getInstance(){
        return instance;
    }


    /**
     * When true, incoming SMS are not forwarded to the band; this class only reads the flag.
     */
    public boolean isTransporting = false;

    // Twice in each of BackgroundKeeper's 2-minute periods, so it brings the app back only once this screen is gone.
    private final Handler keepAliveHandler = new Handler();
    private final Runnable keepAlive = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent(BackgroundKeeper.BCK_KEEPER));
            // Reschedules itself every 60 s for as long as the activity lives; onDestroy removes
            // the pending run.
            keepAliveHandler.postDelayed(this, 60000);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wristband_main);
        ButterKnife.bind(this);

        // Runs first so that on a device without Bluetooth support no services, observer or
        // fragments are started; finish() only flags the activity, hence the isFinishing check.
        checkAction();
        if (isFinishing()) return;
        startService();
        initSmsObserver();
        initFragment();
        initEvent();
        instance = this;




        // The device language is appended as a query parameter so the upgrade check can answer per
        // language.
        String language = getResources().getConfiguration().locale.getLanguage();
        new UpgradeHelper.Builder(this)
                .setUpgradeUrl(System.getProperty("keepband.upgrade.url", "http://vendor.example/app/upgrade")+"?language="+language)   //设置升级的接口地址
                .setDelay(1000)
                .setIsAboutChecking(false)
                .build()
                .check();

        Debug.startMethodTracing("powerbands");
    }


    private void initFragment() {
        wristbandHomeFragment = new WristbandHomeFragment();
        sportPreviewFragment = new SportPreviewFragment();
        wristbandSettingScanDeviceFragment = new WristbandSettingScanDeviceFragment();
        wristbandMineFragment = new WristbandMineFragment();


    }

    private void initEvent() {
        tabMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = manager.beginTransaction();

                // Only null on the very first switch, which is triggered by home.setChecked(true)
                // below.
                if(curFragment!=null){
                    fragmentTransaction.hide(curFragment);
                }


                if(R.id.home==checkedId){
                    // Each tab fragment is added once and afterwards only hidden and shown, so its
                    // views and state survive tab switches; commitNow runs the transaction
                    // synchronously, so isAdded is already true on the next switch.
                    if(!wristbandHomeFragment.isAdded()) fragmentTransaction.add(R.id.main_content,wristbandHomeFragment);
                    fragmentTransaction.show(wristbandHomeFragment);
                    fragmentTransaction.commitNowAllowingStateLoss();
                    curFragment = wristbandHomeFragment;
                }else if(R.id.sport==checkedId){
                    if(!sportPreviewFragment.isAdded()) fragmentTransaction.add(R.id.main_content, sportPreviewFragment);
                    fragmentTransaction.show(sportPreviewFragment);
                    fragmentTransaction.commitNowAllowingStateLoss();
                    curFragment = sportPreviewFragment;
                }else if(R.id.device==checkedId){
                    if(!wristbandSettingScanDeviceFragment.isAdded()) fragmentTransaction.add(R.id.main_content, wristbandSettingScanDeviceFragment);
                    fragmentTransaction.show(wristbandSettingScanDeviceFragment);
                    fragmentTransaction.commitNowAllowingStateLoss();
                    curFragment = wristbandSettingScanDeviceFragment;
                }else if(R.id.mine==checkedId){
                    if(!wristbandMineFragment.isAdded()) fragmentTransaction.add(R.id.main_content, wristbandMineFragment);
                    fragmentTransaction.show(wristbandMineFragment);
                    fragmentTransaction.commitNowAllowingStateLoss();
                    curFragment = wristbandMineFragment;
                }

            }
        });

        // Checking home fires the listener above, which adds and shows the home fragment; this
        // must come after the listener is set, or no fragment would appear.
        home.setChecked(true);

    }

    private void checkAction() {
            // Check if Bluetooth hardware exists.
        if(!GlobalGatt.getInstance().initialize()){
            new AlertDialog.Builder(WristbandMainActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                    .setMessage(getResources().getString(R.string.bluetooth_not_support_bluetooth)).create().show();
            finish();
        }
    }

    private void startService() {
        LinkLossHelper.getInstance().startLinkLossHelper();
        // When launched with the "com.keepband.bck" extra set to true, the task goes to the
        // background at once while the services below still start.
        boolean isFromNotification = getIntent().getBooleanExtra("com.keepband.bck", false);
        if(isFromNotification)
            moveTaskToBack(false);
        startService(new Intent(this, NotificationReceive.class));
        startService(new Intent(this, LogService.class));
        startService(new Intent(this, NotificationCollectorMonitorService.class));
        startService(new Intent(this, BackgroundKeeper.class));
        // Calling run directly sends the first broadcast now and schedules the next one 60 s
        // later.
        keepAlive.run();
    }

    private void initSmsObserver() {
        smsObserver = new SmsObserver(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        });

        smsObserver.init(this, new SmsObserver.SmsCommingListener() {
            @Override
            public void onSmsCommingListener(String number, String name,String content) {
                // Forwarded only when the message-notify setting is on and no transfer is in
                // progress. Two sends follow: first the notification type, then after a 100 ms
                // pause the text. The text is "name:content" when a name is known, else the
                // content alone; e.g. name N and content C give "N:C".
                if( SPWristbandConfigInfo.getNotifyMessageFlag(WristbandMainActivity.this)){
                    if(isTransporting) return;
                    DataSend.sendNotification( DataSend.NotificationType.MSM );
                    try{
                        Thread.sleep(100);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    DataSend.sendMsgContent( DataSend.NotificationType.MSM,name!=null?(name+":"+content):content);
                }
            }
        });
        // true makes the observer also fire for URIs below the inbox URI.
        getContentResolver().registerContentObserver(SmsObserver.SMS_INBOX, true, smsObserver);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the keep-alive loop. smsObserver is still null when checkAction finished the
        // activity before initSmsObserver ran, hence the null check.
        keepAliveHandler.removeCallbacks(keepAlive);
        if (smsObserver != null) getContentResolver().unregisterContentObserver(smsObserver);
        Debug.stopMethodTracing();
    }

    @Override
    public void onBackPressed() {
        // Back keeps the activity alive in the background rather than destroying it.
        moveTaskToBack(true);
    }
}

/*
 * Builds and drives the wristband app's "mine" settings screen. onCreateView inflates the layout,
 * and setUI finds each row and attaches its listener. init then takes the WristbandManager,
 * GlobalGatt and GlobalGreenDAO singletons, registers the manager callback and loads the
 * alarm-time format strings. Most rows check mWristbandManager.isConnect() first, then either open
 * an activity or send a command through DataSend, and otherwise show a toast. Row visibility comes
 * from the shared BandDevice flags and the locale. initialUI recomputes it on resume, when the
 * fragment is unhidden and from manager callbacks, and a BandGenerationEvent on the EventBus
 * updates the theme and phone-book rows.
 */
package com.realsil.android.keepband.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.rcc.customView.SettingItemView;
import com.android.rcc.model.BandGenerationEvent;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.activity.BindWXActivity;
import com.realsil.android.keepband.activity.ChooseContactListActivity;
import com.realsil.android.keepband.activity.CustomScreenActivity;
import com.realsil.android.keepband.activity.HelpAcvitity;
import com.realsil.android.keepband.activity.MapFollowActivity;
import com.realsil.android.keepband.activity.MyTimePickerActivity;
import com.realsil.android.keepband.activity.ScreenLockSettingActivity;
import com.realsil.android.keepband.activity.WristbandSettingAlarmActivity;
import com.realsil.android.keepband.activity.WristbandSettingPersonalActivity;
import com.realsil.android.keepband.activity.XinLvSettingActivity;
import com.realsil.android.keepband.camera.CameraActivity;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.util.AndroidUtil;
import com.realsil.android.keepband.utility.AppHelpFragment;
import com.realsil.android.keepband.utility.BandDevice;
import com.realsil.android.keepband.utility.DebugActivity;
import com.realsil.android.keepband.utility.GlobalGatt;
import com.realsil.android.keepband.utility.GlobalGreenDAO;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;
import com.realsil.android.keepband.utility.WristbandManager;
import com.realsil.android.keepband.utility.WristbandManagerCallback;

import io.realm.Realm;

import java.io.File;
import java.util.Locale;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

/**
 * 设置Fragment
 */
public class WristbandMineFragment extends BaseFragment {

    @SuppressWarnings("unused")
    private final static String TAG = "WristbandMineFragment";
    @SuppressWarnings("unused")
    private final static boolean D = true;

    /**
     * Header avatar, filled by initHeader from the saved path or from a default portrait for the
     * saved gender.
     */
    private ImageView photo;
    private TextView nameTv;

    /**
     * 个人信息
     */
    private RelativeLayout mrlPersonage;
    /**
     * 寻找手环
     */
    private RelativeLayout mrlFindBand;
    /**
     * 智能闹钟
     */
    private RelativeLayout mrlSmartAlarm;
    /**
     * 拍照
     */
    private RelativeLayout mrlCamera;
    /**
     * 关于我们
     */
    private RelativeLayout mrlAbout;
    /**
     * 开启通知
     */
    private RelativeLayout mrlNotification;
    /**
     * 手环恢复出厂设置
     */
    private RelativeLayout mrlReset;
    /**
     * debug setting
     */
    private RelativeLayout mrlDebug;
    /**
     * update
     */
    private RelativeLayout mrlUpdate;
    /**
     * control Switch Band Link Lost
     */
    private CheckBox mcbSmartLostSwitch;

    private ImageView mivMyDeviceIcon;
    private ImageView mivMyDeviceBack;

    /**
     * control Switch Long Sit
     */
    private CheckBox mcbLongSitSwitch;

    /**
     * Index into the four-value minutes table of showAlarmTimeDialog, so it ranges over 0..3. The
     * list click handler writes it, and the confirm button reads it.
     */
    private int selectedIndex = 0;

    /**
     * control Switch Find Phone
     */
    private CheckBox mcbFindPhone;

    /**
     * Alarm time value
     */
    private String mFormatMinutesValue;
    /**
     * Alarm time value
     */
    private String mFormatHourValue;
    /**
     * Set to true by init and cleared by the manager callbacks when battery or long-sit data
     * arrives.
     */
    private boolean mFirstInitialFlag;

    /**
     * WristbandManager reference
     */
    private WristbandManager mWristbandManager;
    /**
     * These rows are shown or hidden by initialUI from the BandDevice capability flags and the
     * locale. The theme and phone-book rows are also updated from onEventMainThread.
     */
    private com.android.rcc.customView.SettingItemView lightSv;
    private com.android.rcc.customView.SettingItemView mapSv;
    private com.android.rcc.customView.SettingItemView phoneBookSv;
    private com.android.rcc.customView.SettingItemView screenSv, xinLvSv;
    private com.android.rcc.customView.SettingItemView wxSv;
    private com.android.rcc.customView.SettingItemView questionV;
    private com.android.rcc.customView.SettingItemView themeSv;


    /**
     * setUI runs before init, but its listeners only read mWristbandManager when clicked, by which
     * point init has assigned it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params of the root view are not applied here.
        // The fragment manager attaches the returned view.
        View v=inflater.inflate(R.layout.fragment_wristband_mine,null);
        setUI(v);
        init();
        // Needed for onEventMainThread to receive BandGenerationEvent. onDestroy removes the
        // registration.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        return v;
    }

    /**
     * GlobalGatt reference
     */
    private GlobalGatt mGlobalGatt;

    /**
     * Used only by the factory-reset confirmation, which deletes all stored sport and sleep
     * records through it.
     */
    private GlobalGreenDAO mGlobalGreenDAO;

    /**
     * initial
     */
    private void init() {
        mFirstInitialFlag = true;
        mWristbandManager = WristbandManager.getInstance();
        mWristbandManager.registerCallback(mWristbandManagerCallback);
        mGlobalGatt = GlobalGatt.getInstance();
        mGlobalGreenDAO = GlobalGreenDAO.getInstance();

        // Reads resources, so it needs the fragment attached. In onCreateView it is.
        initialStringFormat();
    }

    /**
     * The header: name and avatar, or the portrait for the gender. Filled on each resume, so
     * what the personal screen saved shows on return.
     */
    private void initHeader() {
        String avaPath = SPWristbandConfigInfo.getAvatarPath(getContext());
        // With no saved avatar path, the gender flag picks the default picture: true gives the man
        // portrait, false the woman portrait.
        if (avaPath == null) {
            boolean gendar = SPWristbandConfigInfo.getGendar(getContext());
            if (gendar) {
                photo.setImageResource(R.mipmap.head_portrait_default_man);
            } else {
                photo.setImageResource(R.mipmap.head_portrait_default_woman);
            }
        } else {
            Uri uri= Uri.fromFile(new File(avaPath));
            // The avatar is always the same file: without this the view keeps the old picture.
            photo.setImageURI(null);
            photo.setImageURI(uri);
        }

        String name = SPWristbandConfigInfo.getName(getContext());
        // With no saved name, the settings placeholder string is shown instead.
        if (name == null) {
            nameTv.setText(R.string.settings_personage_name);
        }else {
            nameTv.setText(name);
        }
    }

    /**
     * Each format string takes one integer. For example, minutes_value gets 15 and hour_value gets
     * 180 / 60 = 3 in showAlarmTimeDialog.
     */
    private void initialStringFormat(){
        mFormatMinutesValue = getResources().getString(R.string.minutes_value);
        mFormatHourValue = getResources().getString(R.string.hour_value);
    }

    /**
     * Recomputes the rows that depend on the connection, the band capabilities and the locale. It
     * runs on the UI thread from onResume, onHiddenChanged and the manager callbacks.
     */
    private void initialUI() {
        BandDevice.getInstance().getFunction();

        // The anti-lost box is only refreshed while connected. If the saved value differs from the
        // box, setChecked fires its listener, which sends setAntiLost again and rewrites the same
        // preference.
        if (mWristbandManager.isConnect()) {
            mcbSmartLostSwitch.setChecked(SPWristbandConfigInfo.getControlSwitchLost(getContext()));

        }
        // There are three cases. isSupportXinLv shows all three rows; otherwise bandGeneration 1
        // shows the light and screen rows; any other band hides all three.
        if (BandDevice.getInstance().isSupportXinLv){
            lightSv.setVisibility(VISIBLE);
            screenSv.setVisibility(VISIBLE);
            xinLvSv.setVisibility(VISIBLE);
        } else if (BandDevice.getInstance().bandGeneration == 1){
            lightSv.setVisibility(VISIBLE);
            screenSv.setVisibility(VISIBLE);
            xinLvSv.setVisibility(GONE);
        } else {
            lightSv.setVisibility(GONE);
            screenSv.setVisibility(GONE);
            xinLvSv.setVisibility(GONE);
        }
        // lightOption 1 means on, the same encoding the light listener stores.
        lightSv.setChecked(BandDevice.getInstance().lightOption == 1);

        String country=Locale.getDefault().getCountry();
            // This branch is taken when AndroidUtil.isChina() is true or the default locale
            // country is "HK", in any letter case.
            if (AndroidUtil.isChina() || country.equalsIgnoreCase("HK")){

            // String.compareTo compares the version strings character by character. "4.1" gives a
            // positive result and shows the row, while "3.9" gives a negative one and hides it.
            if (BandDevice.getInstance().bandSoftVersion.compareTo("4.0") >= 0){
                wxSv.setVisibility(VISIBLE);
            } else {
                wxSv.setVisibility(GONE);
            }

            // The map row is hidden in both branches, so it stays hidden after every refresh.
            mapSv.setVisibility(GONE);
        }else{
            mapSv.setVisibility(GONE);
            wxSv.setVisibility(GONE);
        }
        // The same visibility rules as in setUI and onEventMainThread, applied again because the
        // band flags may change after the view is built.
        phoneBookSv.setVisibility(BandDevice.getInstance().isSupportCallContact?VISIBLE:GONE);
        themeSv.setVisibility(BandDevice.getInstance().isSwitchScreen?VISIBLE:GONE);

    }

    /**
     * Finds every row once and attaches its listener. Visibility set here is provisional and is
     * overwritten by initialUI on resume.
     */
    private void setUI(View v) {
        photo = (ImageView) v.findViewById(R.id.photo);
        nameTv = (TextView) v.findViewById(R.id.name);

        mrlPersonage = (RelativeLayout) v.findViewById(R.id.rlPersonage);
        // Personal details open with no connection check, unlike most band rows.
        mrlPersonage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent = new Intent(getContext(), WristbandSettingPersonalActivity.class);
                    startActivity(intent);
            }
        });

        mrlFindBand = (RelativeLayout) v.findViewById(R.id.rlFindBand);
        mrlFindBand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection nothing happens and no toast is shown. With one, the
                // immediate alert is enabled before the find command is sent.
                if (mWristbandManager.isConnect()) {
                    mWristbandManager.enableImmediateAlert(true);

                    // 发指令
                    DataSend.findBand();
                }
            }
        });

        mrlSmartAlarm = (RelativeLayout) v.findViewById(R.id.rlSmartAlarm);
        mrlSmartAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This pattern repeats for most band rows: open the screen when connected,
                // otherwise show the please_connect_band toast.
                if (mWristbandManager.isConnect()) {
                    Intent intent = new Intent(getContext(), WristbandSettingAlarmActivity.class);
                    startActivity(intent);
                } else {
                    showToast(R.string.please_connect_band);
                }
            }
        });

        mrlCamera = (RelativeLayout) v.findViewById(R.id.rlCamera);
        mrlCamera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWristbandManager.isConnect()) {
                    Intent intent = new Intent(getContext(), CameraActivity.class);
                    startActivity(intent);
                } else {
                    showToast(R.string.please_connect_band);
                }
            }
        });

        mrlNotification = (RelativeLayout) v.findViewById(R.id.rlNotification);
        mrlNotification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The positive button opens the notification-listener settings by action string.
                // The negative button opens this app's details page through
                // getAppDetailSettingIntent.
                new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.notification_title))
                        .setMessage(getString(R.string.notification_content))
                        .setPositiveButton(getString(R.string.notification_selection_bar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(getString(R.string.notification_selection_detail), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(getAppDetailSettingIntent());
                            }
                        })
                .show();
            }
        });

        mrlReset = (RelativeLayout) v.findViewById(R.id.rlReset);
        mrlReset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not gated on the connection. Confirming sends the reset command, then wipes the
                // local sport and sleep tables and the default Realm.
                new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(R.string.settings_about_factory_data_reset)
                        .setMessage(R.string.settings_about_factory_data_reset_tip)
                        .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DataSend.resetBand();
                                mGlobalGreenDAO.deleteAllSportData();
                                mGlobalGreenDAO.deleteAllSleepData();
                                // The default Realm instance is opened on the UI thread and closed
                                // after the commit. deleteAll removes the objects of every model
                                // class in that Realm.
                                Realm realm = Realm.getDefaultInstance();
                                realm.beginTransaction();
                                realm.deleteAll();
                                realm.commitTransaction();
                                realm.close();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        });

        mrlAbout = (RelativeLayout) v.findViewById(R.id.rlAbout);
        mrlAbout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelpFragment fragment;

                // Shown through the child fragment manager, so the dialog belongs to this fragment
                // rather than to the activity.
                fragment = AppHelpFragment.getInstance(R.string.about_text,true);
                fragment.show(getChildFragmentManager(), "help_fragment");
            }
        });

        mrlDebug = (RelativeLayout) v.findViewById(R.id.rlSettingsDebug);
        mrlDebug.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), DebugActivity.class);
                startActivity(intent);
            }
        });
        // Hidden as soon as it is wired. Nothing in this class makes it visible again.
        mrlDebug.setVisibility(GONE);

        mrlUpdate = (RelativeLayout) v.findViewById(R.id.rlSettingsUpdate);
        mrlUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        mcbSmartLostSwitch = (CheckBox) v.findViewById(R.id.cbSmartLostSwitch);
        // The preference is written only after the command is sent. Without a connection nothing
        // is sent or saved, and the box is forced back to unchecked.
        mcbSmartLostSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton,
                                         final boolean checked) {
                if (mWristbandManager.isConnect()) {
                    DataSend.setAntiLost(checked);
                    SPWristbandConfigInfo.setControlSwitchLost(getContext(), checked);

                } else {
                    mcbSmartLostSwitch.setChecked(false);
                    showToast(R.string.please_connect_band);
                }
            }

        });

        mcbLongSitSwitch = (CheckBox) v.findViewById(R.id.cbLongSitSwitch);
        mcbLongSitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Turning the reminder on asks for its time; request 101's result sends it.
                if (checked) {
                    // The preference is not set to true here. onActivityResult does that only on
                    // RESULT_OK. A cancelled picker unchecks the box, which brings it back here
                    // through the off branch.
                    startActivityForResult(new Intent(getContext(), MyTimePickerActivity.class), 101);
                } else {
                    // Turning off saves false first, then sends SetLongSit(false) from a new
                    // background thread rather than from the UI thread.
                    SPWristbandConfigInfo.setControlSwitchLongSit(getContext(), false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mWristbandManager.SetLongSit(false);
                        }
                    }).start();
                }
            }
        });

        // Like the debug row, the update row is hidden right after setup and not shown again by
        // this class.
        mrlUpdate.setVisibility(GONE);

        lightSv = (SettingItemView) v.findViewById(R.id.light_switch);
        screenSv = (SettingItemView) v.findViewById(R.id.screen_rl);
        xinLvSv = (SettingItemView) v.findViewById(R.id.xinlv_switch);
        lightSv.setOnCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean on) {
                // The new state is also mirrored into BandDevice.lightOption as 1 or 0, so the
                // next initialUI checks the row to match. Without a connection the row is
                // unchecked and a toast is shown.
                if (mWristbandManager.isConnect()) {
                    DataSend.setLightOption(on);
                    BandDevice.getInstance().lightOption = on?1:0;
                } else {
                    lightSv.setChecked(false);
                    showToast(R.string.please_connect_band);
                }
            }
        });
        screenSv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWristbandManager.isConnect()) {
                    Intent intent = new Intent(getContext(), ScreenLockSettingActivity.class);
                    startActivity(intent);
                } else {
                    showToast(R.string.please_connect_band);
                }
            }
        });

        xinLvSv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWristbandManager.isConnect()) {
                    Intent intent = new Intent(getContext(), XinLvSettingActivity.class);
                    startActivity(intent);
                } else {
                    showToast(R.string.please_connect_band);
                }
            }
        });
        // Opens with no connection check, but initialUI hides this row in every case.
        mapSv = (SettingItemView) v.findViewById(R.id.map_rl);
        mapSv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MapFollowActivity.class);
                startActivity(intent);
            }
        });
        wxSv = (SettingItemView) v.findViewById(R.id.wx_rl);
        wxSv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWristbandManager.isConnect()) {
                    Intent intent = new Intent(getContext(), BindWXActivity.class);
                    startActivity(intent);
                } else {
                    showToast(R.string.please_connect_band);
                }
            }
        });
        phoneBookSv = (SettingItemView) v.findViewById(R.id.phone_book_rl);
        // Set here for the first layout. initialUI and onEventMainThread later refresh it from the
        // same flag.
        phoneBookSv.setVisibility(BandDevice.getInstance().isSupportCallContact?VISIBLE:GONE);
        phoneBookSv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWristbandManager.isConnect()) {
                    Intent intent = new Intent(getContext(), ChooseContactListActivity.class);
                    startActivity(intent);
                } else {
                    showToast(R.string.please_connect_band);
                }
            }
        });
        questionV = (SettingItemView) v.findViewById(R.id.rlHelp);
        // The help row is hidden when the configuration locale's language code contains "pl".
        if (getResources().getConfiguration().locale.getLanguage().contains("pl")){
            questionV.setVisibility(GONE);
        }
        questionV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), HelpAcvitity.class);
                startActivity(intent);
            }
        });
        themeSv = (SettingItemView) v.findViewById(R.id.theme);
        // Shown only when BandDevice.isSwitchScreen is set. The event handler updates it when a
        // BandGenerationEvent arrives.
        themeSv.setVisibility(BandDevice.getInstance().isSwitchScreen?VISIBLE:GONE);
        themeSv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWristbandManager.isConnect()) {
                    Intent intent = new Intent(getContext(), CustomScreenActivity.class);
                    startActivity(intent);
                } else {
                    // This row uses the connect_band string, not the please_connect_band toast
                    // used by the other rows.
                    showToast(R.string.connect_band);
                }

            }
        });
    }

    public static boolean isUpdateMTU = false;
    /**
     * delay 30s for SuperCallback
     */
    Handler mProgressBarSuperHandler = new Handler();

    /**
     * Runs only if cancelProgressBar has not removed it within 30000 ms. It then shows the timeout
     * toast, closes the manager and hides the indicator.
     */
    Runnable mProgressBarSuperTask = new Runnable() {
        public void run() {
            showToast(R.string.progress_bar_timeout);
            mWristbandManager.close();
            cancelProgressBar();
        }
    };

    /**
     * WristbandManager Callback
     */
    WristbandManagerCallback mWristbandManagerCallback = new WristbandManagerCallback() {

        @Override
        public void onConnectionStateChange(final boolean state) {
            super.onConnectionStateChange(state);
            // The callback may arrive off the main thread, so the view refresh is posted to the
            // activity's UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initialUI();
                }
            });
        }

        @Override
        public void onBatteryRead(int level) {
            // Clears the first-run flag. The UI refresh then runs on the UI thread.
            if (mFirstInitialFlag) {
                mFirstInitialFlag = false;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initialUI();
                }
            });
        }

        @Override
        public void onLongSitSettingReceive(byte enable) {
            if (mFirstInitialFlag) {
                mFirstInitialFlag = false;
            }

            // The first-initial flag is saved as false once the band has reported its long-sit
            // settings. A battery read follows, and its answer arrives in onBatteryRead, which
            // refreshes the UI.
            SPWristbandConfigInfo.setFirstInitialFlag(getContext(), false);

            mWristbandManager.readBatteryLevel();
        }
    };

    /**
     * ThreadMode.MAIN delivers on the main thread, so views can be touched directly. Only the two
     * rows tied to band generation are refreshed, not the whole of initialUI.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void onEventMainThread(BandGenerationEvent event) {
        themeSv.setVisibility(BandDevice.getInstance().isSwitchScreen?VISIBLE:GONE);
        phoneBookSv.setVisibility(BandDevice.getInstance().isSupportCallContact?VISIBLE:GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // Missing extras default to 0, so a result without them sends 00:00. The command
                // is sent without a connection check.
                int hour = data.getIntExtra("hour", 0);
                int minute = data.getIntExtra("minute", 0);
                DataSend.setLongsitNotification(hour, minute);

                SPWristbandConfigInfo.setControlSwitchLongSit(getContext(), true);
            } else {
                // Unchecking fires the switch listener's off branch, which saves false and sends
                // SetLongSit(false).
                mcbLongSitSwitch.setChecked(false);
            }
        }
    }

    /**
     * Offers 15, 30, 60 and 180 minutes. The labels use the minute format for the first two and
     * the hour format for the others, with 60 / 60 = 1 and 180 / 60 = 3.
     */
    private void showAlarmTimeDialog() {
        final int[] arrayAlarmTimeValue = {15, 30, 60, 180};
        String[] arrayAlarmTime = new String[]{String.format(mFormatMinutesValue, arrayAlarmTimeValue[0]),
                String.format(mFormatMinutesValue, arrayAlarmTimeValue[1]),
                String.format(mFormatHourValue, arrayAlarmTimeValue[2] / 60),
                String.format(mFormatHourValue, arrayAlarmTimeValue[3] / 60)
        };

        int index = 0;
        for (int i = 0; i < arrayAlarmTimeValue.length; ++i) {
            int valueIndex = arrayAlarmTimeValue[i];
            // Matches the saved minutes against the table. When nothing matches, index stays 0 and
            // 15 minutes is preselected.
            if (valueIndex == SPWristbandConfigInfo.getLongSitAlarmTime(getContext())) {
                index = i;
            }
        }
        // start from the item shown as checked, so confirming without a change keeps it
        selectedIndex = index;

        new AlertDialog.Builder(
                getContext(),
                AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.settings_mydevice_long_sit_alarm_time)
                .setPositiveButton(
                        R.string.sure,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Always stores the chosen minutes. The band is updated only when
                                // the long-sit switch is on and connected, on a background thread
                                // with the loading indicator and its 30-second timeout.
                                SPWristbandConfigInfo.setLongSitAlarmTime(getContext(), arrayAlarmTimeValue[selectedIndex]);

                                if (mcbLongSitSwitch.isChecked()
                                        && mWristbandManager.isConnect()) {
                                    showProgressBar(R.string.settings_mydevice_syncing_user_profile);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWristbandManager.SetLongSit(true);
                                            cancelProgressBar();
                                        }
                                    }).start();
                                }

                            }
                        })
                .setSingleChoiceItems(arrayAlarmTime, index,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectedIndex = which;
                            }
                        })
                .setNegativeButton(
                        R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * Every call posts another timeout. cancelProgressBar's removeCallbacks drops all pending
     * posts of the task at once.
     */
    private void showProgressBar(int res) {
        showLoading(getString(res));
        mProgressBarSuperHandler.postDelayed(mProgressBarSuperTask, 30000);
    }

    private void showProgressBar(String des) {
        showLoading(des);
        mProgressBarSuperHandler.postDelayed(mProgressBarSuperTask, 30000);
    }

    /**
     * Dismisses the indicator and cancels the timeout, so the toast and manager.close() in
     * mProgressBarSuperTask do not run.
     */
    private void cancelProgressBar() {
        dismissLoading();
        mProgressBarSuperHandler.removeCallbacks(mProgressBarSuperTask);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs after returning from any screen opened here. Re-registering the callback, then
     * refreshing the header and the capability rows, picks up changes made elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        mWristbandManager.registerCallback(mWristbandManagerCallback);
        initHeader();
        initialUI();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Undoes the EventBus registration from onCreateView and the manager callback registration
     * from init and onResume.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        mWristbandManager.unRegisterCallback(mWristbandManagerCallback);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment shown again through a hide/show transaction gets no onResume, so the rows are
        // refreshed here instead.
        if (!hidden)
        initialUI();
    }

    /**
     * Builds the intent that opens this app's settings page. FLAG_ACTIVITY_NEW_TASK starts it in
     * its own task.
     */
    private Intent getAppDetailSettingIntent() {
        Intent localIntent = new Intent();
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 9) {
            // Data takes the form package:<this app's package name>, which the
            // APPLICATION_DETAILS_SETTINGS action requires.
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            // For SDK 8 and below, the InstalledAppDetails activity is named explicitly and the
            // package is passed as an extra.
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", getContext().getPackageName());
        }
        return localIntent;
    }

}

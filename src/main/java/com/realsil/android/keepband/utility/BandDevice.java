/*
 * Keeps one shared record of the connected band's capabilities and settings, and runs the band's
 * setup after a connection. sendNewConnectCmd sends the clock and language and queues a feature
 * query. A background thread then queues the remaining queries through DataSendTask, installs the
 * hang-up, call-contact and find-phone listeners on DataRecv, and requests the seven sync types
 * until each one answers. Reply callbacks write into the public fields and post
 * BandGenerationEvent so screens can refresh. A private HandlerThread refreshes location and
 * weather every 30 minutes while WristbandManager reports a connection.
 */
package com.realsil.android.keepband.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.android.rcc.NetManager.HttpUtil;
import com.android.rcc.listener.WarpLocationListener;
import com.android.rcc.model.BandGenerationEvent;
import com.android.rcc.model.GBWeather;
import com.android.rcc.model.GBWeatherData;
import com.android.rcc.thread.SingleTask;
import com.android.rcc.util.SoundPoolUtil;
import com.realsil.android.keepband.activity.WristbandDemoApplication;
import com.realsil.android.keepband.crash.PublicFunction;
import com.realsil.android.keepband.redirect.DataRecv;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.redirect.DataSendObject;
import com.realsil.android.keepband.redirect.DataSendTask;
import com.realsil.android.keepband.redirect.OnDataSendListener;
import com.realsil.android.keepband.util.AndroidUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class BandDevice {
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, the gap between weather refreshes.
     */
    private static final long DELAY_TIME = 30 * 60 * 1000;
    private static BandDevice instance;
    public boolean isConnectListener;
    public int retryTime = 0;
    /**
     * Set to 0 or 1 from the band's reply to command 12 and saved. Values above 0 restart the
     * weather timer and trigger the option read.
     */
    public int bandGeneration = 1;
    /**
     * Holds "a.b" built from the reply to command 22.
     */
    public String bandSoftVersion = "";
    public String customFlag = "";
    //默认支持心率
    public boolean isSupportXinLv = true;
    public boolean isSupportCallContact = false;
    /**
     * This field and the nine after it are filled by getOptionValue from reply bytes 1 to 10, in
     * declaration order.
     */
    public int xinLvInterval;
    public int xinLvOption;
    public int xinLvAlarmOption;
    public int xinLvAlarmUpValue;
    public int xinLvAlarmDownValue;
    public int lightOption;
    public int screenLock;
    public int alarmHour;
    public int alarmMin;
    public int alarmOption;
    /**
     * Set only by a successful location inside AndroidUtil.isChina(), and also saved to the
     * config.
     */
    public String cityCode;
    public boolean isSwitchScreen = false;
    public boolean isSupportEcg = false;
    //是否同步数据
    public boolean isSyncOver = false;
    /**
     * One flag per sync type 0 to 6. syncRecv sets a flag when that type's reply arrives, and the
     * sync loop re-requests only types whose flag is still false.
     */
    boolean[] recvFlagSet = new boolean[7];
    private Handler mHandle;
    private HandlerThread handlerThread;
    // the band's call and find-phone listeners of the last login, replaced at the next
    private DataRecv.DataRecvListener rejectCallListener, callContactListener, findPhoneListener;

    /**
     * Restores the generation and heart-rate support saved by earlier replies, defaulting to 1 and
     * true. It then starts the thread whose looper runs the weather handler.
     */
    private BandDevice() {
        bandGeneration = SPWristbandConfigInfo.getIntValue(SPWristbandConfigInfo.SP_BAND_GENERATION_KEY, 1);
        isSupportXinLv = SPWristbandConfigInfo.getBoolValue(WristbandDemoApplication.getInstance(), SPWristbandConfigInfo.SP_BAND_SUPPORT_KEY, true);
        Log.e("feibing", " instance " + bandGeneration);

        handlerThread = new HandlerThread("BandDevice");
        handlerThread.start();
        mHandle = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message refreshes location and weather and schedules the next one. When the
                // band is disconnected nothing is re-posted, so the cycle stops until
                // sendWeatherMsg or getBandGeneration posts again.
                if (WristbandManager.isConnected) {
                    location();

                    sendEmptyMessageDelayed(0, DELAY_TIME);
                }
            }
        };
    }

    /**
     * Queues the first refresh 30 minutes from now without clearing pending messages.
     */
    public void sendWeatherMsg() {
        mHandle.sendEmptyMessageDelayed(0, DELAY_TIME);
    }

    /**
     * Double-checked locking: the class lock is taken only while no instance exists, and the
     * second null test stops two racing threads from each building one.
     */
    public static BandDevice getInstance() {
        if (instance == null) {
            synchronized (BandDevice.class) {
                if (instance == null) {
                    instance = new BandDevice();
                }
            }
        }
        return instance;
    }

    /**
     * Command 12 is padded to 7 bytes. Byte 1 of the reply sets generation and heart-rate support:
     * 1 gives (0, true), 2 gives (1, false), 5 gives (1, true), 7 gives (0, false). Any other code
     * keeps the previous values, but they are still posted and saved.
     */
    public void getBandGeneration() {
        byte[] data = new byte[7];
        data[0] = 12;
        DataSendObject obj = new DataSendObject(data, (byte) 12, new OnDataSendListener() {
            @Override
            public void onDataSend(boolean result, byte[] data) {
                if (data != null && data.length > 0 && data[0] == 12) {
                    switch (data[1]) {
                        case 1:
                            isSupportXinLv = true;
                            bandGeneration = 0;
                            break;
                        case 2:
                            isSupportXinLv = false;
                            bandGeneration = 1;
                            break;
                        case 5:
                            isSupportXinLv = true;
                            bandGeneration = 1;
                            break;
                        case 7:
                            isSupportXinLv = false;
                            bandGeneration = 0;
                            break;
                    }
                    EventBus.getDefault().post(new BandGenerationEvent());
                    // Example: reply byte 5 gives generation 1. Pending weather messages are
                    // cleared so only one chain runs, a refresh starts at once, and the settings
                    // are read.
                    if (bandGeneration > 0) {
                        mHandle.removeCallbacksAndMessages(null);
                        mHandle.sendEmptyMessageDelayed(0, 0);
                        getOptionValue();
                    }
                    SPWristbandConfigInfo.saveIntValue(SPWristbandConfigInfo.SP_BAND_GENERATION_KEY, bandGeneration);
                    SPWristbandConfigInfo.saveBoolValue(SPWristbandConfigInfo.SP_BAND_SUPPORT_KEY, isSupportXinLv);
                }
            }
        });
        DataSendTask.addTask(obj);
    }

    /**
     * Maps the bond type to 1 for three heart-rate types, 2 for RATE_PRESSURE_BEAT and 0 for the
     * rest, saving it with PublicFunction and updating heart-rate support. Nothing changes when
     * the query fails.
     */
    private void getBoundType() {
        DataSend.getBondType(new DataSend.BondTypeResult() {
            @Override
            public void onBondTypeResult(boolean result, DataSend.BOND_TYPE type) {
                if (result) {
                    if (type == DataSend.BOND_TYPE.HEARTBEAT_SHILANWEI || type == DataSend.BOND_TYPE.HEARTBEAT_BOSHI || type == DataSend.BOND_TYPE.RATE_PRESSURE) {
                        PublicFunction.setBondType(WristbandDemoApplication.getInstance(), 1);
                        BandDevice.getInstance().isSupportXinLv = true;
                    } else if (type == DataSend.BOND_TYPE.RATE_PRESSURE_BEAT) {
                        PublicFunction.setBondType(WristbandDemoApplication.getInstance(), 2);
                        BandDevice.getInstance().isSupportXinLv = true;
                    } else {
                        PublicFunction.setBondType(WristbandDemoApplication.getInstance(), 0);
                        BandDevice.getInstance().isSupportXinLv = false;
                    }
                    //刷新界面
                    EventBus.getDefault().post(new BandGenerationEvent());
                }
            }
        });
    }


    /**
     * Command 34 reads the heart-rate, light, screen-lock and alarm settings. A reply shorter than
     * 11 bytes leaves every field unchanged. Each value is a signed Java byte, so it lies in -128
     * to 127.
     */
    public void getOptionValue() {
        byte[] data = new byte[1];
        data[0] = 34;
        DataSendObject obj = new DataSendObject(data, (byte) 34, new OnDataSendListener() {
            @Override
            public void onDataSend(boolean result, byte[] data) {
                if (data != null && data.length >= 11) {
                    xinLvInterval = data[1];
                    xinLvOption = data[2];
                    xinLvAlarmOption = data[3];
                    xinLvAlarmUpValue = data[4];
                    xinLvAlarmDownValue = data[5];
                    lightOption = data[6];
                    screenLock = data[7];
                    alarmHour = data[8];
                    alarmMin = data[9];
                    alarmOption = data[10];
                }
            }
        });
        DataSendTask.addTask(obj);
    }

    /**
     * Accepts only a 3-byte reply that echoes 22. Example: {22, 1, 5} gives "1.5".
     */
    private void getSoftVersion() {
        byte[] data = new byte[1];
        data[0] = 22;
        DataSendObject obj = new DataSendObject(data, (byte) 22, new OnDataSendListener() {
            @Override
            public void onDataSend(boolean result, byte[] data) {
                if (data != null && data.length == 3 && data[0] == 22) {
                    bandSoftVersion = data[1] + "." + data[2];
                }

            }
        });
        DataSendTask.addTask(obj);
    }

    /**
     * Command 40 asks which optional features the band has. Byte 1 of the reply is a bit mask.
     */
    public void getFunction() {
        byte[] data = new byte[1];
        data[0] = 40;
        DataSendObject obj = new DataSendObject(data, (byte) 40, new OnDataSendListener() {
            @Override
            public void onDataSend(boolean result, byte[] data) {
                if (data != null && data[0] == 40) {
                    Log.e("feibing", "test:" + StringByteTrans.byte2HexStr(data));
                }
                if (data != null && data.length >= 2 && data[0] == 40) {
                    Log.e("feibing", "getFunction:" + data[1]);
                    // Bit 0 is call contact, bit 3 is screen switching, bit 2 is ECG. Example:
                    // 0x05 sets call contact and ECG and clears screen switching.
                    isSupportCallContact = (data[1] & 1) == 1;
                    isSwitchScreen = ((data[1] >> 3) & 1) == 1;
                    isSupportEcg = (data[1] & (1 << 2)) != 0;
                    EventBus.getDefault().post(new BandGenerationEvent());
                    Log.e("feibing", "test:" + isSwitchScreen);
                }
            }
        });
        DataSendTask.addTask(obj);
    }

    /**
     * Works like getSoftVersion with command 23 and stores the result in customFlag. Example: {23,
     * 2, 0} gives "2.0".
     */
    private void getCustomVersion() {
        byte[] data = new byte[1];
        data[0] = 23;
        DataSendObject obj = new DataSendObject(data, (byte) 23, new OnDataSendListener() {
            @Override
            public void onDataSend(boolean result, byte[] data) {
                if (data != null && data.length == 3 && data[0] == 23) {
                    customFlag = data[1] + "." + data[2];
                }
            }
        });
        DataSendTask.addTask(obj);
    }

    /**
     * Changes only the in-memory value. The saved generation is written only by getBandGeneration.
     */
    public void changeGeneration(int generation) {
        this.bandGeneration = generation;
    }

    /**
     * Command 2 carries the phone clock and language. The year is sent as an offset from 2000, and
     * the month is shifted from Calendar's 0 to 11 range to 1 to 12, so each fits one byte.
     */
    public void sendNewConnectCmd() {
        Calendar c = Calendar.getInstance();
        byte year = (byte) ((c.get(Calendar.YEAR) - 2000) & 0xff);
        //month从0--11
        byte month = (byte) ((c.get(Calendar.MONTH) + 1) & 0xff);
        byte day = (byte) (c.get(Calendar.DAY_OF_MONTH) & 0xff);
        byte hour = (byte) (c.get(Calendar.HOUR_OF_DAY) & 0xff);
        byte min = (byte) (c.get(Calendar.MINUTE) & 0xff);
        byte sec = (byte) (c.get(Calendar.SECOND) & 0xff);
        byte language = getLanguage();
        byte[] reqData = new byte[]{2, year, month, day, hour, min, sec, language};
        Log.e("feibing", "reqData:" + reqData[7]);
        DataSendObject obj = new DataSendObject(reqData, (byte) 2, new OnDataSendListener() {
            @Override
            public void onDataSend(boolean result, byte[] data) {
            }
        });
        DataSendTask.addTask(obj);
        // Queued at once, before the timed thread below, so the feature flags usually arrive
        // before the sync starts.
        getFunction();

        //连接后直接同步手环配置和接收相关功能
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // The steps are spaced 200 ms apart so queries reach the band one after another.
                // Any exception, including an interrupt, ends the rest of the sequence.
                try {
                    DataSend.setAndroidOs();
                    Thread.sleep(200);
                    getBandGeneration();
                    Thread.sleep(200);
                    rejectCall();
                    Thread.sleep(200);
                    callContact();
                    Thread.sleep(200);
                    getSoftVersion();
                    Thread.sleep(200);
                    getCustomVersion();
                    Thread.sleep(200);
                    findPhone();
                    Thread.sleep(200);
                    //同步目标步数
                    DataSend.sendGoalStep(SPWristbandConfigInfo.getTotalStep(WristbandDemoApplication.getInstance()));
                    Thread.sleep(200);
                    //发送同步请求
                    for (int i = 0; i < recvFlagSet.length; i++) {
                        // Flags are cleared before the listener is added, so only replies from
                        // this sync count.
                        recvFlagSet[i] = false;
                    }
                    DataRecv.DataRecvListener syncRecv = new DataRecv.DataRecvListener() {
                        @Override
                        public void onDataRecvListener(byte[] data) {
                            // Counts a reply whose byte 0 is 1 and whose byte 1 is the sync type,
                            // 0 to 6.
                            if (data.length > 2 && data[0] == 1 && data[1] < 7)
                                recvFlagSet[data[1]] = true;
                        }
                    };
                    DataRecv.getInstance().addRecvListener(syncRecv);
                    //每隔3秒判断是否收到所有同步数据
                    for (int j = 0; j < 3; j++) {
                        // Runs at most three rounds. Each round sends requests only for missing
                        // types, waits 3 s, and ends early once all seven have arrived. The loop
                        // also stops on disconnect.
                        if (!WristbandManager.isConnected) {
                            break;
                        }

                        for (int i = 0; i < 7; i++) {
                            if (!recvFlagSet[i]) {
                                if (DataSend.requestSync(i))
                                    Thread.sleep(200);//延迟200ms
                                else {
                                    break;//发送失败，判定蓝牙断开，等待3秒后进入retry机制
                                }
                            }
                        }

                        Thread.sleep(3000);
                        boolean recvOver = true;
                        for (int i = 0; i < 7; i++) {
                            if (!recvFlagSet[i]) {
                                recvOver = false;
                                break;
                            }
                        }
                        if (recvOver) {
                            break;
                        }
                    }
                    // Reached when the loop finishes normally. After this, sync replies no longer
                    // change the flags.
                    DataRecv.getInstance().removeRecvListener(syncRecv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    /**
     * 得到语言
     */
    private byte getLanguage() {
        // Converts the UI locale to the band's language code. Chinese is split by country, with TW
        // giving 2 and other countries giving 1. Example: "ko" gives 4, and any unlisted language,
        // such as "en", gives 0.
        Locale locale = WristbandDemoApplication.getInstance().getResources().getConfiguration().locale;
        String language = locale.getLanguage().toLowerCase();
        byte languageNo = 0;
        switch (language) {
            case "zh":
                String country = locale.getCountry();
                if ("TW".equals(country)) {
                    languageNo = 2;
                } else {
                    languageNo = 1;
                }
                break;
            case "ja":
                languageNo = 3;
                break;
            case "ko":
                languageNo = 4;
                break;
            case "de":
                languageNo = 5;
                break;
            case "fr":
                languageNo = 6;
                break;
            case "es":
                languageNo = 7;
                break;
            case "it":
                languageNo = 8;
                break;
            case "ar":
                languageNo = 9;
                break;
            case "vi":
                languageNo = 10;
                break;
            case "th":
                languageNo = 11;
                break;
            case "ms":
                languageNo = 12;
                break;
            case "in":
                languageNo = 13;
                break;
            case "ph":
                languageNo = 14;
                break;
            case "pt":
                languageNo = 15;
                break;
            case "ru":
                languageNo = 16;
                break;
            case "pl":
                languageNo = 17;
                break;
        }
        return languageNo;
    }

    /**
     * Hangs up when the band sends exactly {35, 1}. It does nothing if ANSWER_PHONE_CALLS is not
     * granted or the telecom service is missing.
     */
    private void rejectCall() {
        DataRecv.DataRecvListener listener = new DataRecv.DataRecvListener() {
            @Override
            public void onDataRecvListener(byte[] data) {
                if (data.length == 2 && data[0] == 35 && data[1] == (byte) 0x01) {//挂机
                    try {
                        TelecomManager telecomManager = (TelecomManager) WristbandDemoApplication.getInstance()
                                .getSystemService(Context.TELECOM_SERVICE);
                        if (telecomManager != null) {
                            if (ActivityCompat.checkSelfPermission(WristbandDemoApplication.getInstance(), Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            telecomManager.endCall();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Removing the old listener first means repeated connections leave only one hang-up
        // handler, so the call is ended once.
        DataRecv.getInstance().removeRecvListener(rejectCallListener);
        DataRecv.getInstance().addRecvListener(rejectCallListener = listener);
    }

    private void callContact() {
        DataRecv.DataRecvListener listener = new DataRecv.DataRecvListener() {
            @Override
            public void onDataRecvListener(byte[] data) {
                if (data.length > 2 && data[0] == 42) {
                    try {
                        // The frame is 42, then a length byte read as 0 to 255, then the number in
                        // UTF-8. Example: {42, 2, '1', '2'} dials "12". If the length goes past
                        // the frame, copyOfRange pads the copy with zero bytes.
                        byte[] contactNumByte = Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xff));
                        String contactNum = new String(contactNumByte, "utf-8");
                        AndroidUtil.callPhone(contactNum);

                        // The band is told the call succeeded only if callPhone returned without
                        // throwing.
                        DataSend.callSuccess();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("feibing", Log.getStackTraceString(e));
                    }
                }
            }
        };
        DataRecv.getInstance().removeRecvListener(callContactListener);
        DataRecv.getInstance().addRecvListener(callContactListener = listener);
    }

    private void findPhone() {
        DataRecv.DataRecvListener listener = new DataRecv.DataRecvListener() {
            @Override
            public void onDataRecvListener(byte[] data) {
                // A single byte 36 plays the find-phone sound and vibrates for one second.
                if (data.length == 1 && data[0] == 36) {
                    try {
                        SoundPoolUtil.getInstance(WristbandDemoApplication.getInstance()).play();
                        Vibrator vibrator = (Vibrator) WristbandDemoApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        DataRecv.getInstance().removeRecvListener(findPhoneListener);
        DataRecv.getInstance().addRecvListener(findPhoneListener = listener);
    }

    /**
     * Location is requested on a SingleTask. On success, a second task stores the city code,
     * fetches weather over HTTP and sends it to the band, but only inside AndroidUtil.isChina().
     * Failures and exceptions are dropped, so the band keeps its last weather.
     */
    private void location() {
        SingleTask task = new SingleTask() {
            @Override
            public void onRun() {
                LocationManager.getInstance().startLocation(new WarpLocationListener() {
                    @Override
                    public void locationSuccess(final double longitude, double latitude, String address1, String address2, String address3, String cityCode4Weather) {
                        SingleTask task = new SingleTask() {
                            @Override
                            public void onRun() {
                                try {
                                    if (!AndroidUtil.isChina()) {
                                        return;
                                    }
                                    BandDevice.getInstance().cityCode = cityCode4Weather;
                                    Log.e("feibing", "cityCode:" + cityCode4Weather);
                                    SPWristbandConfigInfo.saveStringValue(SPWristbandConfigInfo.SP_CITY_CODE_KEY, cityCode4Weather);
                                    sendWeatherCmd(HttpUtil.getWorldWeatherCity(cityCode4Weather));
                                } catch (Exception e) {
                                }
                            }
                        };
                        task.execute();
                    }

                    @Override
                    public void locationFail(String errorMsg) {

                    }
                });
            }
        };
        task.execute();
    }

    /**
     * Sends only when status is "1" and lives has at least one entry; the first entry is used. The
     * two compound descriptions are tested before the single-character ones they contain, because
     * the later tests would otherwise catch them. A description that matches nothing falls back to
     * type 1.
     */
    private void sendWeatherCmd(GBWeather weather) {
        if (weather != null && "1".equals(weather.status) && weather.lives != null && weather.lives.size() != 0) {
            GBWeatherData data = weather.lives.get(0);
            Log.e("feibing", "weather:" + data.toString());

            int type = 1;
            if (data.weather.contains("晴转多云")) {
                type = 5;
            } else if (data.weather.contains("雨加雪")) {
                type = 6;
            } else if (data.weather.contains("晴")) {
                type = 1;
            } else if (data.weather.contains("雨")) {
                type = 2;
            } else if (data.weather.contains("雪")) {
                type = 3;
            } else if (data.weather.contains("多云") || data.weather.contains("阴")) {
                type = 4;
            } else {
                type = 1;
            }

            // The temperature is sent as a magnitude and a sign flag. Example: "-5" gives 5 and 0,
            // and "12" gives 12 and 1. Non-integer text makes parseInt throw, and the catch in
            // location() swallows it.
            int temp = Integer.parseInt(data.temperature);
            DataSend.sendWeather(type, Math.abs(temp), temp >= 0 ? 1 : 0);
        }
    }

}

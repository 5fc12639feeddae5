/*
 * Shows the latest heart rate, pressure, oxygen, fatigue and temperature values from the
 * wristband, and opens HeartrateChartActivity for a tapped tile. Tapping the circular bar starts a
 * measurement: it needs a connected band, resets the shared result fields, runs a progress
 * animation and calls DataSend to start detection. Packets arrive through a DataRecv listener
 * created in initListener, registered in onCreateView and removed in onDestroyView. The listener
 * chooses a branch by packet length and first byte, updates the text views, writes readings to the
 * default Realm and uploads a full set with HttpHelper. beatRecord and checkResult link the
 * listener to the animation-finish callback, which averages the samples.
 */
package com.realsil.android.keepband.heartrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import circularprogressbar.CircularProgressBar;

import com.android.rcc.NetManager.HttpHelper;
import com.android.rcc.customView.CollectView;
import com.android.rcc.thread.UiTask;
import com.realsil.android.keepband.HeartrateBean;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.crash.PublicFunction;
import com.realsil.android.keepband.greendao.SportData;
import com.realsil.android.keepband.redirect.DataRecv;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.sport.SportSubData;
import com.realsil.android.keepband.utility.GlobalGreenDAO;
import com.realsil.android.keepband.utility.ToastHelper;
import com.realsil.android.keepband.utility.WristbandCalculator;
import com.realsil.android.keepband.utility.WristbandManager;

import io.realm.Realm;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WristbandHomeFragmentHeartrate extends Fragment implements View.OnClickListener {

    private static final String TAG = "HeartbeatFragment";
    private RelativeLayout titleLayout;
    private CircularProgressBar heartbeatBar;
    private int mDayIndex;
    private float mHeartbeat;
    private String mOrigin;
    private CollectView collectView;
    /**
     * True while a measurement runs; it blocks a second start from the bar. It is cleared by
     * onPause, by the animation callback and by a full six-byte reading.
     */
    private boolean isCaling = false;
    /**
     * Heart-rate samples for the current measurement. The receive listener appends to it and the
     * finish callback averages it; both sides synchronize on the list itself.
     */
    List<Integer> beatRecord = new ArrayList<Integer>();

    private TextView textHeart, textPressure, textOxygen, textTired, textTemp;
    /**
     * Latest heart rate and pressure from the band, reset to -1 at each start. A received 0 is not
     * added as a sample by the two- and three-byte branches.
     */
    int resultHeartBeatValue = -1;
    int resultPressure = -1;
    /**
     * Taken from the inflated view; used for strings and passed to PublicFunction when the average
     * is saved.
     */
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_heartrate, container, false);
        mContext = view.getContext();
        this.heartbeatBar = (CircularProgressBar) view.findViewById(R.id.heart_beat_bar);
        this.collectView = (CollectView) view.findViewById(R.id.tired_cv);
        textHeart = (TextView) view.findViewById(R.id.heartrate_text);
        textPressure = (TextView) view.findViewById(R.id.pressure_text);
        textOxygen = (TextView) view.findViewById(R.id.oxygen_text);
        textTired = (TextView) view.findViewById(R.id.tired_text);
        textTemp = (TextView) view.findViewById(R.id.temp_text);
        // Each tile opens the chart for its own record type through onClick.
        view.findViewById(R.id.ll_heartrate).setOnClickListener(this);
        view.findViewById(R.id.ll_pressure).setOnClickListener(this);
        view.findViewById(R.id.ll_oxygen).setOnClickListener(this);
        view.findViewById(R.id.ll_tired).setOnClickListener(this);
        view.findViewById(R.id.ll_temp).setOnClickListener(this);

        heartbeatBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a measurement runs, so samples and animation are not reset midway.
                if (!isCaling) {
                    startCalibration();
                }
            }
        });

        heartbeatBar.setTextHint(mContext.getString(R.string.heartbeat_click));
        // initListener must come first; otherwise addListener would register the still-null
        // listener field.
        initListener();
        addListener();
        return view;
    }


    /**
     * Registers the shared listener instance with DataRecv inside a UiTask; the task's UI step
     * does nothing.
     */
    private void addListener() {
        new UiTask() {
            @Override
            public void onRun() {
                //添加回调
                DataRecv.getInstance().addRecvListener(listener);
            }

            @Override
            public void onUiRun() {

            }
        }.execute();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The same instance that was added is removed, so packets stop reaching this fragment once
        // its views are gone.
        DataRecv.getInstance().removeRecvListener(listener);
    }

    /**
     * Starts one measurement. If the band is not connected it shows a toast and returns before any
     * state changes. Otherwise it clears the results and samples, restyles the bar, starts the bar
     * animation with a finish callback, and only then requests detection from the band.
     */
    private void startCalibration() {
        if (!WristbandManager.getInstance().isConnect()) {
            ToastHelper.showToast(getContext(), R.string.please_connect_band);
            return;
        }
        addListener();
        isCaling = true;

        resultHeartBeatValue = -1;
        resultPressure = -1;
        // Becomes true only in the six-byte handler; until then the finish callback treats the run
        // as having no result.
        checkResult = false;
        beatRecord.clear();
        this.heartbeatBar.setColor(getResources().getColor(R.color.progressBarColor));
        this.heartbeatBar.setBackgroundColor(getResources().getColor(R.color.backgroundProgressBarColor));
        this.heartbeatBar.setProgressBarWidth(getResources().getDimension(R.dimen.default_stroke_width));
        this.heartbeatBar.setBackgroundProgressBarWidth(getResources().getDimension(R.dimen.default_background_stroke_width));

        this.heartbeatBar.startAnimation(2000, 12, new CircularProgressBar.AnimationFinishListener() {
            @Override
            public void onAnimationFinish() {
                // No full reading arrived, so the bar hint is restored and any collected samples
                // are ignored.
                if (!checkResult) {
                    heartbeatBar.setTextHint(getString(R.string.heartbeat_click));
                    isCaling = false;
                    return;
                }

                isCaling = false;
                if (beatRecord.size() == 0) {
                    heartbeatBar.setTextHint(getString(R.string.heartbeat_click));
                    return;
                }

                // Integer mean of the samples: for example, 70, 72 and 75 sum to 217, and 217 / 3
                // gives 72. The sum is kept in a long so large sample counts cannot overflow it.
                long result = 0;
                synchronized (beatRecord) {
                    for (int eachBeatRate : beatRecord) {
                        result += eachBeatRate;
                    }
                }

                result = result / beatRecord.size();

                // A mean below 1 counts as no result. Otherwise the mean, the last pressure value
                // and the current time are passed to PublicFunction.setHeartBeatValue.
                if (result < 1) {
                    heartbeatBar.setTextHint(getString(R.string.heartbeat_click));
                } else {
                    StringBuilder showResult = new StringBuilder();
                    if (resultHeartBeatValue != 0) {
                        showResult.append(String.valueOf(resultHeartBeatValue) + "bpm");

                    }
                    if (resultPressure != 0) {
                        if (resultHeartBeatValue != 0) {
                            showResult.append("\\");
                        }
                        showResult.append(String.valueOf(resultPressure) + "Kpa");
                    }
                    PublicFunction.setHeartBeatValue(mContext, (int) result, resultPressure, new java.sql.Date(System.currentTimeMillis()));
                }
            }
        });
        DataSend.startHeartBeatDetect(1, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen ends the measurement state, so the bar accepts a new tap on return.
        isCaling = false;
        heartbeatBar.stopAnimation();
    }

    /**
     * Set in the UI-thread block of the six-byte handler, read by the animation-finish callback
     * and reset in startCalibration.
     */
    private boolean checkResult = false;

    /**
     * Sends one reading set through HttpHelper as string parameters. Fatigue, both pressures and
     * oxygen come from the packet; heart rate comes from resultHeartBeatValue; the step count is
     * today's total summed from stored sport data. The band's Bluetooth address is sent as cardId,
     * along with a local timestamp.
     */
    private void uploadingInfo(int tired, int pressureHigh, int pressureLow, int oxygen) {
        String formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE).format(new java.util.Date());
        Calendar calendar = Calendar.getInstance();
        // loading today steps count
        List<SportData> listSportData = GlobalGreenDAO.getInstance().loadSportDataByDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH is zero-based, hence the +1 in both date filters.
        SportSubData sumOfSportDataByDate = WristbandCalculator.sumOfSportDataByDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), listSportData);

        //Bracelet heart beat data
        int heartRate = resultHeartBeatValue;

        Map<String, String> params = new HashMap<String, String>();
        params.put("cardId", WristbandManager.getInstance().getBluetoothAddress());
        params.put("fatigue", ""+tired);
        params.put("highBlood", ""+pressureHigh);
        params.put("lowBlood", ""+pressureLow);
        params.put("step", ""+sumOfSportDataByDate.getStepCount());
        params.put("heartRate", ""+heartRate);
        params.put("oxygenBlood", ""+oxygen);
        params.put("createDate", formatDate);
        // The keepband.upload.url system property overrides the built-in endpoint when it is set.
        HttpHelper.post(System.getProperty("keepband.upload.url", "http://api.example:9004/bracelet/api/device/upload"), params);


    }

    /**
     * Created once by initListener; keeping it in a field lets onDestroyView remove the same
     * instance that was added.
     */
    DataRecv.DataRecvListener listener = null;

    private void initListener() {
        listener = new DataRecv.DataRecvListener() {
            @Override
            public void onDataRecvListener(final byte[] data) {
                Log.e("debug", "data[0] " + data[0] + " size:" + data.length);
                // A two-byte packet starting with 0x0F carries a single heart-rate byte; only
                // nonzero values become samples.
                if (data.length == 2) {
                    if (data[0] == (byte) 0x0F) {
                        // The & 0xff reads the byte as unsigned, so 0xB4 gives 180 instead of -76.
                        resultHeartBeatValue = data[1] & 0xff;
                        if (resultHeartBeatValue != 0) {
                            synchronized (beatRecord) {
                                beatRecord.add(resultHeartBeatValue);
                            }
                        }
                        return;
                    }
                } else if (data.length == 3) {
                    // A three-byte packet starting with 0x10 carries heart rate, then a pressure
                    // byte. The heart rate is sampled as in the two-byte case, and resultPressure
                    // keeps the second byte.
                    if (data[0] == (byte) 0x10) {
                        StringBuilder showResult = new StringBuilder();
                        resultHeartBeatValue = data[1] & 0xff;
                        resultPressure = data[2] & 0xff;
                        if (resultHeartBeatValue != 0) {
                            showResult.append(String.valueOf(resultHeartBeatValue) + "bpm");
                            synchronized (beatRecord) {
                                beatRecord.add(resultHeartBeatValue);
                            }
                        }
                        if (resultPressure != 0) {
                            if (resultHeartBeatValue != 0) {
                                showResult.append("\\");
                            }
                            showResult.append(String.valueOf(resultPressure) + "Kpa");
                        }
                        return;
                    }
                } else if (data.length == 6) {
                    // A six-byte packet starting with 0x10 is a full reading. The text views,
                    // samples and Realm rows are updated in one UI-thread block, and the
                    // checkResult set there lets the finish callback use the average.
                    if (data[0] == (byte) 0x10) {
                        // heart rate, high pressure, low pressure, oxygen, fatigue
                        resultHeartBeatValue = data[1] & 0xff;
                        final int mBloodPresureHigh = data[2] & 0xff;
                        final int mBloodPresureLow = data[3] & 0xff;
                        final int mBloodOxyen = data[4] & 0xff;
                        final int tired = data[5] & 0xff;
                        // The packet values were copied into final locals first because the
                        // Runnable reads them after this method returns.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                synchronized (beatRecord) {
                                    beatRecord.add(resultHeartBeatValue);
                                }
                                textHeart.setText(resultHeartBeatValue + "bpm");
                                textPressure.setText(mBloodPresureHigh + "/" + mBloodPresureLow + "mmHg");
                                textOxygen.setText(mBloodOxyen + "%");
                                collectView.changeIcon(tired);
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                                Realm realm = Realm.getDefaultInstance();
                                // All four rows share one dateTime string and are committed in a
                                // single transaction.
                                realm.beginTransaction();
                                String dateTime = simpleDateFormat.format(new java.util.Date());
                                HeartrateBean heartbeatBean = new HeartrateBean(dateTime, HeartrateBean.TYPE_HEARTBEAT, resultHeartBeatValue + "");
                                realm.copyToRealm(heartbeatBean);
                                // Stored as "high/low" like the label above, and the chart splits
                                // it on "/".
                                heartbeatBean = new HeartrateBean(dateTime, HeartrateBean.TYPE_PRESUREHEART, mBloodPresureHigh + "/" + mBloodPresureLow);
                                realm.copyToRealm(heartbeatBean);
                                heartbeatBean = new HeartrateBean(dateTime, HeartrateBean.TYPE_OXYGEN, mBloodOxyen + "");
                                realm.copyToRealm(heartbeatBean);
                                heartbeatBean = new HeartrateBean(dateTime, HeartrateBean.TYPE_TIRED, tired + "");
                                realm.copyToRealm(heartbeatBean);
                                realm.commitTransaction();
                                realm.close();
                                checkResult = true;
                                heartbeatBar.setTextHint(getString(R.string.heartbeat_click));
                                // A full reading ends the animation early and frees the bar for a
                                // new measurement.
                                heartbeatBar.stopAnimation();
                                isCaling = false;
                            }

                        });
                        // Runs on the listener's thread right after the block is posted, without
                        // waiting for it.
                        uploadingInfo(tired,  mBloodPresureHigh,  mBloodPresureLow,  mBloodOxyen);
                        return;
                    }
                } else if (data.length == 10) {
                    // A ten-byte packet starting with 0x2B; only bytes 1 to 4 are read.
                    if (data[0] == (byte) 0x2B) {
                        // temperature in tenths of a degree, little-endian
                        int value = data[1]&0xff |(data[2]&0xff) << 8 | (data[3]&0xff) << 16 | (data[4]&0xff) << 24;
                        float v = value / 10f;
                        // The pattern ".0" keeps one decimal place and no leading zero below 1, so
                        // 0.5 prints as ".5".
                        DecimalFormat format = new DecimalFormat(".0");
                        String s = format.format(v);
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                textTemp.setText("" + s + "℃");
                            }
                        });

                        // The formatted string s, not the raw integer, is stored as a TYPE_TEMP
                        // record in its own transaction.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();
                        String dateTime = simpleDateFormat.format(new java.util.Date());
                        HeartrateBean heartbeatBean = new HeartrateBean(dateTime, HeartrateBean.TYPE_TEMP, s);
                        realm.copyToRealm(heartbeatBean);
                        realm.commitTransaction();
                        realm.close();

                    }

                }
            }
        };
    }


    /**
     * Maps the tapped tile to a record type and opens HeartrateChartActivity with it as the "TYPE"
     * extra; type stays 0 for a view that matches no case.
     */
    @Override
    public void onClick(View v) {
        int type = 0;
        switch (v.getId()) {
            case R.id.ll_heartrate:
                type = HeartrateBean.TYPE_HEARTBEAT;
                break;
            case R.id.ll_oxygen:
                type = HeartrateBean.TYPE_OXYGEN;
                break;
            case R.id.ll_pressure:
                type = HeartrateBean.TYPE_PRESUREHEART;
                break;

            case R.id.ll_tired:
                type = HeartrateBean.TYPE_TIRED;
                break;
            case R.id.ll_temp:
                type = HeartrateBean.TYPE_TEMP;
                break;
        }
        Intent intent = new Intent(getActivity(), HeartrateChartActivity.class);
        intent.putExtra("TYPE", type);
        getActivity().startActivity(intent);
    }

}

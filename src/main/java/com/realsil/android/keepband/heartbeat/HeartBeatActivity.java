/*
 * Runs a timed heart-rate measurement on a circular progress ring and keeps the averaged result. A
 * tap on the title or on the ring starts a run unless one is already under way. The run registers
 * a DataRecv listener, asks the band to start detection and starts the ring animation. Readings
 * are shown as they arrive and are collected. When the animation finishes, the listener is
 * removed, detection is stopped and the average is saved through PublicFunction. onStop cancels a
 * run the same way when the screen is left.
 */
package com.realsil.android.keepband.heartbeat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import circularprogressbar.CircularProgressBar;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.crash.PublicFunction;
import com.realsil.android.keepband.redirect.DataRecv;
import com.realsil.android.keepband.redirect.DataSend;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class HeartBeatActivity extends Activity {
    private static final String TAG = "HeartbeatFragment";

    private CircularProgressBar heartbeatBar;
    private TextView titleTextView;
    private RelativeLayout titleLayout;

    private int mDayIndex;
    private String mOrigin;
    private Context mContext;
    /**
     * Blocks a second run: both tap handlers set it before startCalibration, and it is cleared
     * when the animation finishes or in onStop.
     */
    private boolean isCaling = false;
    private float mHeartbeat;

    /**
     * Nonzero readings of the current run; the listener adds and the finish callback sums inside
     * blocks synchronized on this list.
     */
    List<Integer> beatRecord = new ArrayList<Integer>();
    /**
     * Last reading of the current run; -1 means no 0x0F packet has arrived since the run began,
     * while a 0 reading sets it to 0.
     */
    int resultHeartBeatValue = -1;

    DataRecv.DataRecvListener listener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heartbeat);

        mContext = this;

        titleTextView = (TextView) findViewById(R.id.heart_beat_title);
        heartbeatBar = (CircularProgressBar) findViewById(R.id.heart_beat_bar);
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCaling) {
                    return;
                } else {
                    isCaling = true;
                }
                startCalibration();

            }
        });
        heartbeatBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isCaling) {
                    return;
                } else {
                    isCaling = true;
                }
                startCalibration();
            }
        });


        //initialize the heartbeat value
        int storedHeartBeat = PublicFunction.getHeartBeatValue(mContext);
        // -1 from PublicFunction means no value has been saved yet, so the tap prompt is shown
        // instead of a number.
        if (storedHeartBeat == -1) {
            heartbeatBar.setTextHint(mContext.getString(R.string.heartbeat_click));
        } else {
            heartbeatBar.setTextHint(String.valueOf(storedHeartBeat) + "  bpm");
        }
    }

    private void startCalibration() {
        // Reset on each run so values from an earlier run never enter this average.
        resultHeartBeatValue = -1;
        beatRecord.clear();
        listener = new DataRecv.DataRecvListener() {
            @Override
            public void onDataRecvListener(byte[] bytes) {
                // Masking makes both bytes unsigned, so a reading ranges from 0 to 255; 0 readings
                // are neither shown nor recorded.
                if (bytes.length == 2 && (bytes[0] & 0xFF) == 0x0F) {
                    resultHeartBeatValue = bytes[1] & 0xFF;
                    if (resultHeartBeatValue != 0) {
                        heartbeatBar.setTextHint(String.valueOf(resultHeartBeatValue) + "  bpm");
                        synchronized (beatRecord) {
                            beatRecord.add(resultHeartBeatValue);
                        }
                    }
                }
            }
        };
        heartbeatBar.setColor(getResources().getColor(R.color.progressBarColor));
        heartbeatBar.setBackgroundColor(getResources().getColor(R.color.backgroundProgressBarColor));
        heartbeatBar.setProgressBarWidth(getResources().getDimension(R.dimen.default_stroke_width));
        heartbeatBar.setBackgroundProgressBarWidth(getResources().getDimension(R.dimen.default_background_stroke_width));

        heartbeatBar.startAnimation(2000, 12, new CircularProgressBar.AnimationFinishListener() {
            @Override
            public void onAnimationFinish() {
                if (resultHeartBeatValue == -1) {
                    heartbeatBar.setTextHint("检测失败，点击重试");
                    DataRecv.getInstance().removeRecvListener(listener);
                    isCaling = false;
                    DataSend.stopHeartBeatDetect();
                } else {
                    DataRecv.getInstance().removeRecvListener(listener);
                    isCaling = false;
                    DataSend.stopHeartBeatDetect();
                    // Reached when packets arrived but all held 0: resultHeartBeatValue is no
                    // longer -1, yet nothing was recorded.
                    if (beatRecord.size() == 0) {
                        heartbeatBar.setTextHint("检测失败，点击重试");
                        return;
                    }
                    long sum = 0;
                    synchronized (beatRecord) {
                        for (Integer integer : beatRecord) {
                            sum += integer;
                        }
                    }

                    // Integer division truncates: readings 72, 75 and 79 sum to 226 and give 75.
                    int average = (int) (sum / beatRecord.size());
                    if (average < 1) {
                        heartbeatBar.setTextHint("检测失败，点击重试");
                    } else {
                        heartbeatBar.setTextHint(String.valueOf(average) + "  bpm");
                        // Only an average of at least 1 is saved, together with -1 as the second
                        // value and the current time.
                        PublicFunction.setHeartBeatValue(mContext, average, -1, new Date(System.currentTimeMillis()));
                    }
                }
            }
        });
        // The listener is registered only after detection is requested and the animation started;
        // the finish callback and onStop undo both.
        DataSend.startHeartBeatDetect(3, 1000);
        DataRecv.getInstance().addRecvListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Aborts a running measurement so detection and the listener do not outlive the screen;
        // listener is null only if no run was ever started.
        isCaling = false;
        DataSend.stopHeartBeatDetect();
        heartbeatBar.stopAnimation();
        if (listener != null) {
            DataRecv.getInstance().removeRecvListener(listener);
        }
    }

}

/*
 * Edits the band's alarm. onCreate decodes BandDevice's stored alarmOption byte into the on switch
 * and seven weekday boxes. sync() encodes them back into one flag byte and sends it with
 * DataSend.syncAlarm. On the band's acknowledgement the new hour, minute and flags are written to
 * BandDevice, so the next visit shows them. On failure or timeout nothing is stored and the screen
 * stays open.
 */
package com.realsil.android.keepband.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.utility.BandDevice;

/**
 * Sets the band's alarm: time, weekdays, on or off. It opens with the values the band last
 * reported to BandDevice, and keeps the new ones there once the band acknowledges them.
 */
public class WristbandSettingAlarmActivity extends BaseFragmentActivity {
    /** Wait for the band's acknowledgement, in ms. */
    private static final int SYNC_TIMEOUT = 3000;

    /** The ALARM_DATE_* flags are instance fields of DataSend. */
    private final DataSend mDataSend = new DataSend();

    private CheckBox mcbAlarmOn;
    private TimePicker mTimePicker;
    /** Monday to Sunday, in the order of dayFlags(). */
    private CheckBox[] mcbDays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wristband_setting_alarm);
        mcbAlarmOn = (CheckBox) findViewById(R.id.cb_alarm_on);
        mTimePicker = (TimePicker) findViewById(R.id.tp_alarm);
        mcbDays = new CheckBox[]{
                (CheckBox) findViewById(R.id.cb_alarm_mon), (CheckBox) findViewById(R.id.cb_alarm_tue),
                (CheckBox) findViewById(R.id.cb_alarm_wed), (CheckBox) findViewById(R.id.cb_alarm_thu),
                (CheckBox) findViewById(R.id.cb_alarm_fri), (CheckBox) findViewById(R.id.cb_alarm_sat),
                (CheckBox) findViewById(R.id.cb_alarm_sun)};

        BandDevice band = BandDevice.getInstance();
        // Masking with 0xff turns the signed byte into 0..255, so a flag in the top bit still
        // tests correctly.
        int option = band.alarmOption & 0xff;
        mTimePicker.setIs24HourView(true);
        mTimePicker.setCurrentHour(band.alarmHour);
        mTimePicker.setCurrentMinute(band.alarmMin);
        // The switch is on for any value other than ALARM_DATE_NONE, including the once-only flag.
        mcbAlarmOn.setChecked(option != mDataSend.ALARM_DATE_NONE);
        byte[] flags = dayFlags();
        for (int i = 0; i < mcbDays.length; i++) {
            // Each box is ticked when its day's bit is set. flags[i] is masked as well, so a
            // negative byte flag compares as its unsigned value.
            mcbDays[i].setChecked((option & (flags[i] & 0xff)) != 0);
        }

        findViewById(R.id.ivAlarmBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_alarm_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sync();
            }
        });
    }

    private byte[] dayFlags() {
        return new byte[]{mDataSend.ALARM_DATE_MONDAY, mDataSend.ALARM_DATE_TUESDAY, mDataSend.ALARM_DATE_WEDNESDAY,
                mDataSend.ALARM_DATE_THURSDAY, mDataSend.ALARM_DATE_FRIDAY, mDataSend.ALARM_DATE_SATURDAY,
                mDataSend.ALARM_DATE_SUNDAY};
    }

    /**
     * Off sends ALARM_DATE_NONE; on with no weekday ticked rings once.
     */
    private void sync() {
        final int hour = mTimePicker.getCurrentHour();
        final int minute = mTimePicker.getCurrentMinute();
        // Starts from ALARM_DATE_NONE and ORs in one bit per ticked day. Ticking Monday and Friday
        // leaves both their bits set.
        int option = mDataSend.ALARM_DATE_NONE;
        if (mcbAlarmOn.isChecked()) {
            byte[] flags = dayFlags();
            for (int i = 0; i < mcbDays.length; i++) {
                if (mcbDays[i].isChecked()) {
                    option |= flags[i] & 0xff;
                }
            }
            // If the switch is on but no day is ticked, the result is the once-only flag, not
            // "off".
            if (option == mDataSend.ALARM_DATE_NONE) {
                option = mDataSend.ALARM_DATE_ONCE;
            }
        }
        // The day bits are built in an int and narrowed back to the byte that BandDevice and
        // syncAlarm use.
        final byte alarmFlag = (byte) option;
        showLoading(getString(R.string.please_wat));
        // The answer comes on another thread: the band's ack, or the timeout.
        DataSend.syncAlarm(hour, minute, alarmFlag, SYNC_TIMEOUT, new DataSend.DataSendListener() {
            @Override
            public void onDataSend(final boolean result) {
                // The callback may arrive off the UI thread, so the views and toasts are handled
                // on it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        if (result) {
                            // BandDevice is updated only after success, so a failed send leaves
                            // the previous alarm shown next time.
                            BandDevice band = BandDevice.getInstance();
                            band.alarmHour = hour;
                            band.alarmMin = minute;
                            band.alarmOption = alarmFlag;
                            showToast(R.string.send_suc_tip);
                            finish();
                        } else {
                            showToast(R.string.something_error);
                        }
                    }
                });
            }
        });
    }
}

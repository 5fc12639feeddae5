/*
 * Shows one night's sleep on a home page. onCreateView picks the night by the clock, folds that
 * day's stored records into a SleepSubData and shows it through refreshSleepData, which writes
 * minutes as hours and minutes. The static instance is set only after the views are found and
 * first filled, so getInstance returns null until then. Each newly created view replaces it, and
 * nothing here clears it.
 */
package com.realsil.android.keepband.sleep;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.fragment.BaseFragment;
import com.realsil.android.keepband.greendao.SleepData;
import com.realsil.android.keepband.utility.GlobalGreenDAO;

import java.util.Calendar;
import java.util.Locale;

/**
 * Home page with last night's deep sleep, total sleep and wake-ups. It starts from the stored
 * records, and DataRecv refreshes it through getInstance() when the band syncs.
 */
public class WristbandHomeFragmentSleep extends BaseFragment {
    private static WristbandHomeFragmentSleep instance = null;

    private TextView mtvDeep;
    private TextView mtvTotal;
    private TextView mtvWakeUp;

    /**
     * The page whose view was created last, or null before any was.
     */
    public static WristbandHomeFragmentSleep getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_sleep, container, false);
        mtvDeep = (TextView) view.findViewById(R.id.tv_sleep_deep);
        mtvTotal = (TextView) view.findViewById(R.id.tv_sleep_total);
        mtvWakeUp = (TextView) view.findViewById(R.id.tv_sleep_wakeup);
        // DataRecv files a night synced before 10 o'clock under the day before.
        Calendar c = Calendar.getInstance();
        // Example: at 09:30 on the 5th the records of the 4th are read; at 10:00 those of the 5th
        // are read.
        if (c.get(Calendar.HOUR_OF_DAY) < 10) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        int total = 0, deep = 0, wakeUp = 0;
        // Calendar months count from 0 while the stored records use 1 to 12, hence the +1. If a
        // mode appears twice, the record with the higher _id wins, because rows come in _id order.
        // A mode that never appears stays 0.
        for (SleepData data : GlobalGreenDAO.getInstance().loadSleepDataByDate(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))) {
            // mode 1 total minutes, 2 deep minutes, 3 wake-ups
            if (data.getMode() == 1) total = data.getMinutes();
            else if (data.getMode() == 2) deep = data.getMinutes();
            else if (data.getMode() == 3) wakeUp = data.getMinutes();
        }
        refreshSleepData(new SleepSubData(deep, total, wakeUp));
        instance = this;
        return view;
    }

    public void refreshSleepData(SleepSubData data) {
        mtvDeep.setText(formatMinutes(data.getDeepSleepMinutes()));
        mtvTotal.setText(formatMinutes(data.getTotalSleepMinutes()));
        mtvWakeUp.setText(String.valueOf(data.getWakeUpTimes()));
    }

    /**
     * Example: 135 minutes gives "2h 15min". Locale.US keeps the digits Latin whatever the phone's
     * language.
     */
    private static String formatMinutes(int minutes) {
        return String.format(Locale.US, "%dh %02dmin", minutes / 60, minutes % 60);
    }
}

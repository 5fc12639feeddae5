/*
 * Shows today's sport totals on a home page. onCreateView loads today's stored records and lets
 * WristbandCalculator sum them into a SportSubData, which refreshSportData shows. The static
 * instance is set only after the views are filled, so getInstance returns null until then, and
 * each new view replaces it. Unlike the sleep page, the date is always the calendar day, with no
 * shift for the early hours.
 */
package com.realsil.android.keepband.sport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.fragment.BaseFragment;
import com.realsil.android.keepband.utility.GlobalGreenDAO;
import com.realsil.android.keepband.utility.StringUtil;
import com.realsil.android.keepband.utility.WristbandCalculator;

import java.util.Calendar;

/**
 * Home page with today's steps, distance and calories. It starts from the stored records, and
 * DataRecv refreshes it through getInstance() when the band syncs today's steps.
 */
public class WristbandHomeFragmentSport extends BaseFragment {
    private static WristbandHomeFragmentSport instance = null;

    private TextView mtvStep;
    private TextView mtvDistance;
    private TextView mtvCalories;

    /**
     * The page whose view was created last, or null before any was.
     */
    public static WristbandHomeFragmentSport getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_sport, container, false);
        mtvStep = (TextView) view.findViewById(R.id.tv_sport_step);
        mtvDistance = (TextView) view.findViewById(R.id.tv_sport_distance);
        mtvCalories = (TextView) view.findViewById(R.id.tv_sport_calories);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar months count from 0, while stored records and the DAO query use 1 to 12.
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        refreshSportData(WristbandCalculator.sumOfSportDataByDate(year, month, day,
                GlobalGreenDAO.getInstance().loadSportDataByDate(year, month, day)));
        instance = this;
        return view;
    }

    /**
     * Shows the figures; distance comes in mm and is shown in km, calories come in cal and are
     * shown in kcal.
     */
    public void refreshSportData(SportSubData data) {
        mtvStep.setText(String.valueOf(data.getStepCount()));
        // Example: 2500000 mm divided by 1000000 is 2.5 km, and 150000 cal divided by 1000 is 150
        // kcal. How many decimals appear is up to StringUtil.formatDouble.
        mtvDistance.setText(StringUtil.formatDouble(data.getDistance() / 1000000.0));
        mtvCalories.setText(StringUtil.formatDouble(data.getCalories() / 1000.0));
    }
}

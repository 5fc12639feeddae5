/*
 * Draws a line chart of stored HeartrateBean records of one type, one dateDay at a time, read from
 * the default Realm. The type comes from the "TYPE" intent extra. onCreate opens on the dateDay of
 * the newest record of that type. The last-week and next-week labels then step to the dateDay of
 * the nearest record before or after the day shown. addEntry rebuilds the chart for a day, labels
 * the x axis from each record's dateTime, and stores lastDate and nextDate for the two labels.
 * Pressure values are "high/low" strings drawn as two lines; the other types use one.
 */
package com.realsil.android.keepband.heartrate;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.realsil.android.keepband.HeartrateBean;
import com.realsil.android.keepband.R;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class HeartrateChartActivity extends Activity implements OnChartValueSelectedListener, View.OnClickListener {

    private LineChart mChart;
    int[] mColors = ColorTemplate.VORDIPLOM_COLORS;
    /**
     * Record type to chart, set from the "TYPE" extra in initIntentData before any query runs. It
     * is 0 when the extra is absent.
     */
    private int type;
    private TextView tvLastWeek, tvNextWeek;
    /**
     * dateDay to load when tvNextWeek is tapped. addEntry sets it only when a later record exists;
     * otherwise it disables the label.
     */
    private String nextDate;
    /**
     * dateDay to load when tvLastWeek is tapped, set or disabled by addEntry in the same way.
     */
    private String lastDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heartrate_chart);

        // On API 21 and above the layout extends under a transparent status bar; older versions
        // keep the default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // Must run before getLastDay and addEntry, because both filter their queries on type.
        initIntentData();
        mChart = findViewById(R.id.chart1);
        tvLastWeek = findViewById(R.id.tv_last_week);
        tvNextWeek = findViewById(R.id.tv_next_week);
        findViewById(R.id.ivDetailBack).setOnClickListener(this);


        mChart.setOnChartValueSelectedListener(this);
        mChart.setDrawGridBackground(false);

        // no description text
        mChart.getDescription().setEnabled(false);
        // An empty LineData is installed up front so addEntry can always call mChart.getData() and
        // add sets to it.
        mChart.setData(new LineData());
        mChart.getAxisRight().setEnabled(false);

        mChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        mChart.getXAxis().setLabelCount(6, false);
        mChart.getXAxis().setDrawGridLines(false);
        mChart.getAxisLeft().setDrawZeroLine(true);
        mChart.getAxisLeft().setAxisMinimum(0f);

        // don't forget to refresh the drawing
        mChart.invalidate();
        // With no stored record of this type nothing is drawn and both navigation labels are
        // disabled, so their listeners below do not run with a null date.
        String lastDay = getLastDay();
        if(lastDay != null){
            addEntry(lastDay);
        }else {
            tvLastWeek.setEnabled(false);
            tvNextWeek.setEnabled(false);
        }

        tvNextWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the date found by the previous addEntry, which enabled this label only if a
                // later record existed.
                addEntry(nextDate);
            }
        });

        tvLastWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEntry(lastDate);
            }
        });
    }

    /**
     * Returns the dateDay of the newest record of the current type, which is the last one in the
     * ascending creatTime sort, or null when there are none. The string is read before
     * realm.close(), because objects from this Realm instance cannot be read after it closes.
     */
    private String getLastDay() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<HeartrateBean> heartbeatBeans = realm.where(HeartrateBean.class).equalTo("type", type).findAllSorted("creatTime");
        if (heartbeatBeans != null && heartbeatBeans.size() != 0) {
            int size = heartbeatBeans.size();
            HeartrateBean heartbeatBean = heartbeatBeans.get(size - 1);
            String dateDay = heartbeatBean.getDateDay();
            realm.close();
            return dateDay;
        }else {
            realm.close();
            return null;
        }
    }


    /**
     * Only the back arrow is routed here; the week labels have their own listeners.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivDetailBack:
                finish();
                break;
        }
    }

    private void initIntentData() {
        type = getIntent().getIntExtra("TYPE", 0);
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * Replaces the chart contents with every record of the current type on dateDay, in ascending
     * creatTime order. Each point's x is the set's entry count before the add, so x runs 0, 1, 2
     * and so on and indexes straight into resList for the axis labels. If the day has no records,
     * the method returns early and the chart, the labels and the stored dates keep their old
     * state.
     */
    private void addEntry(String dateDay) {

        Realm realm = Realm.getDefaultInstance();
        RealmResults<HeartrateBean> heartbeatBeans = realm.where(HeartrateBean.class).equalTo("type", type).equalTo("dateDay", dateDay).findAllSorted("creatTime");
        // Detached copies, so resList can still be read by the axis formatter after realm.close()
        // below.
        List<HeartrateBean> heartbeatBeanList = realm.copyFromRealm(heartbeatBeans);

        if (heartbeatBeanList == null || heartbeatBeanList.size() == 0) {
            realm.close();
            return;
        }
        final List<HeartrateBean> resList = heartbeatBeanList;
        LineData data = mChart.getData();

        // Drops the previous day's data sets, so the chart holds only the sets added in this call.
        if (data.getDataSetCount() > 0) {
            data.clearValues();
        }

        // Pressure gets two sets, index 0 for high and index 1 for low; other types get one set at
        // index 0. These match the indices the loop writes to.
        if (type != HeartrateBean.TYPE_PRESUREHEART) {
            data.addDataSet(createSet());
        } else {
            createPressureSet(data);
        }

        if (heartbeatBeanList.size() > 0) {
            for (HeartrateBean heartbeatBean : heartbeatBeanList) {
                if (type == HeartrateBean.TYPE_PRESUREHEART) {
                    String value = heartbeatBean.getValue();
                    // Example: the value "120/80" splits into ["120","80"], so 120 goes to set 0
                    // and 80 to set 1 at the same x.
                    String[] pressures = value.split("/");
                    data.addEntry(new Entry(data.getDataSetByIndex(0).getEntryCount(), Float.valueOf(pressures[0])), 0);
                    data.addEntry(new Entry(data.getDataSetByIndex(1).getEntryCount(), Float.valueOf(pressures[1])), 1);
                    continue;
                }
                data.addEntry(new Entry(data.getDataSetByIndex(0).getEntryCount(), Float.valueOf(heartbeatBean.getValue())), 0);

            }

            // Maps an x value back to the record at that index and shows the first five characters
            // of its dateTime. An x at or past resList.size() gets an empty label.
            mChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    int count = (int) value;
                    String dateTime = "";
                    if (resList.size() > count) {
                        dateTime = resList.get(count).getDateTime();
                        dateTime = dateTime.substring(0, 5);
                    }

                    return dateTime;
                }
            });

            // Records of this type after the last one shown; the first of them, in ascending
            // order, supplies nextDate.
            RealmResults<HeartrateBean> nextHeartbeatBeans = realm.where(HeartrateBean.class).equalTo("type", type).greaterThan("creatTime", resList.get(resList.size() - 1).getCreatTime()).findAllSorted("creatTime");
            if (nextHeartbeatBeans == null || nextHeartbeatBeans.size() <= 0) {
                tvNextWeek.setEnabled(false);
            } else {
                tvNextWeek.setEnabled(true);
                HeartrateBean heartbeatBean = nextHeartbeatBeans.get(0);
                nextDate = heartbeatBean.getDateDay();
            }
            // The same search backwards, from the creatTime of the first record shown.
            RealmResults<HeartrateBean> lastHeartbeatBeans = realm.where(HeartrateBean.class).equalTo("type", type).lessThan("creatTime", resList.get(0).getCreatTime()).findAllSorted("creatTime");
            if (lastHeartbeatBeans == null || lastHeartbeatBeans.size() <= 0) {
                tvLastWeek.setEnabled(false);
            } else {
                tvLastWeek.setEnabled(true);
                // sorted ascending, so the closest earlier record is the last one
                HeartrateBean heartbeatBean = lastHeartbeatBeans.get(lastHeartbeatBeans.size() - 1);
                lastDate = heartbeatBean.getDateDay();
            }
        }
        // All three queries above use this one instance, so it is closed only after the last one.
        realm.close();

        // Recomputes the data's bounds before the chart is told to redraw.
        data.notifyDataChanged();


        // let the chart know it's data has changed
        mChart.notifyDataSetChanged();
        // limit the number of visible entries
        mChart.setVisibleXRangeMaximum(10);

        // move to the latest entry
        mChart.moveViewTo(data.getEntryCount() - 7, 50f, YAxis.AxisDependency.LEFT);
    }

    private void removeDataSet() {

        LineData data = mChart.getData();

        if (data != null) {

            data.removeDataSet(data.getDataSetByIndex(data.getDataSetCount() - 1));
            mChart.notifyDataSetChanged();
            mChart.invalidate();
        }
    }


    /**
     * Adds the high set and then the low set, so they sit at indices 0 and 1 where addEntry
     * writes. Both are plotted against the left axis.
     */
    private void createPressureSet(LineData data) {
        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(null, "High");
        set1.setLineWidth(2.5f);
        set1.setCircleRadius(4.5f);
        set1.setColor(Color.rgb(255, 140, 157));
        set1.setCircleColor(Color.rgb(255, 140, 157));
        set1.setHighLightColor(Color.rgb(190, 190, 190));
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setValueTextSize(10f);
        set1.setValueTextColor(Color.rgb(255, 140, 157));
        data.addDataSet(set1);


        // create a dataset and give it a type
        LineDataSet set2 = new LineDataSet(null, "Low");
        set2.setLineWidth(2.5f);
        set2.setCircleRadius(4.5f);
        set2.setColor(Color.rgb(255, 208, 140));
        set2.setCircleColor(Color.rgb(255, 208, 140));
        set2.setHighLightColor(Color.rgb(190, 190, 190));
        set2.setAxisDependency(YAxis.AxisDependency.LEFT);
        set2.setValueTextSize(10f);
        set2.setValueTextColor(Color.rgb(255, 208, 140));
        data.addDataSet(set2);
    }

    /**
     * Builds the single set used for non-pressure types; its legend label comes from getTitle.
     */
    private LineDataSet createSet() {

        LineDataSet set = new LineDataSet(null, getTitle(type));
        set.setLineWidth(2.5f);
        set.setCircleRadius(4.5f);
        set.setColor(Color.rgb(240, 99, 99));
        set.setCircleColor(Color.rgb(240, 99, 99));
        set.setHighLightColor(Color.rgb(190, 190, 190));
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setValueTextSize(10f);
        set.setValueTextColor(Color.rgb(240, 99, 99));

        return set;
    }

    /**
     * Legend label for each type; any other type value falls back to "heartrate".
     */
    private String getTitle(int type) {
        switch (type) {
            case HeartrateBean.TYPE_HEARTBEAT:
                return "heartrate(bpm)";
            case HeartrateBean.TYPE_OXYGEN:
                return "oxygen(%)";
            case HeartrateBean.TYPE_TIRED:
                return "tired";
            default:
                return "heartrate";
        }
    }
}

/*
 * Lists sport motion records fetched through a Realm-backed DataManager for the range from
 * DateUtils.monthTimeInMillis() up to the current time, and opens a map detail screen when a row
 * is tapped. onCreate binds the views first, then creates the DataManager, loads the data and
 * installs the row listener, because loadData and initListener both use the bound ListView. The
 * loaded list is both the adapter's data and the lookup for taps. The DataManager's Realm is
 * closed in onDestroy.
 */
package com.realsil.android.keepband.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.realsil.android.commmon.bean.PathRecord;
import com.realsil.android.commmon.bean.SportMotionRecord;
import com.realsil.android.db.DataManager;
import com.realsil.android.db.RealmHelper;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.adapter.SportListAdapter;
import com.realsil.android.keepband.util.DateUtils;
import com.realsil.android.sport_motion.MotionUtils;

import java.util.List;

public class SportListActivity extends BaseFragmentActivity {
    @BindView(R.id.ivAlarmBack)
    ImageView ivAlarmBack;
    @BindView(R.id.list)
    ListView list;
    private SportListAdapter sportListAdapter;
    private List<SportMotionRecord> sportMotionRecordList;
    private DataManager dataManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_list);
        ButterKnife.bind(this);
        dataManager = new DataManager(new RealmHelper());
        loadData();
        initListener();
    }

    private void initListener() {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes sportMotionRecordList directly, so this field must
                // remain the same list, in the same order, that was handed to the adapter.
                SportMotionRecord taskInfo = sportMotionRecordList.get(position);
                PathRecord pathRecord = new PathRecord();
                pathRecord.setId(taskInfo.getId());
                pathRecord.setDistance(taskInfo.getDistance());
                pathRecord.setDuration(taskInfo.getDuration());
                // Path line, start point and end point are converted through MotionUtils, while
                // the remaining fields are copied across unchanged.
                pathRecord.setPathline(MotionUtils.parseLatLngLocations(taskInfo.getPathLine()));
                pathRecord.setStartpoint(MotionUtils.parseLatLngLocation(taskInfo.getStratPoint()));
                pathRecord.setEndpoint(MotionUtils.parseLatLngLocation(taskInfo.getEndPoint()));
                pathRecord.setStartTime(taskInfo.getmStartTime());
                pathRecord.setEndTime(taskInfo.getmEndTime());
                pathRecord.setCalorie(taskInfo.getCalorie());
                pathRecord.setSpeed(taskInfo.getSpeed());
                pathRecord.setDistribution(taskInfo.getDistribution());
                pathRecord.setDateTag(taskInfo.getDateTag());

                Intent intent = new Intent(SportListActivity.this, SportRecordDetailsMapActivity.class);
                // The detail activity reads the record back under the "sport_data" key, so both
                // sides must use the same string.
                intent.putExtra("sport_data", pathRecord);
                startActivity(intent);
            }
        });
    }

    private void loadData() {
        // The query runs synchronously on the main thread during onCreate, with the current time
        // as the upper bound.
        sportMotionRecordList = dataManager.queryRecordList(0,
                DateUtils.monthTimeInMillis(),
                System.currentTimeMillis());
        // The adapter is attached before its data is set, so the list first shows an empty adapter
        // and then refreshes.
        sportListAdapter = new SportListAdapter(this);
        list.setAdapter(sportListAdapter);
        sportListAdapter.setData(sportMotionRecordList);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards the case where onCreate did not reach the line that creates the DataManager.
        if (dataManager != null) {
            dataManager.closeRealm();
        }
    }

    /**
     * Wired by the generated binding class through a debouncing listener.
     */
    @OnClick(R.id.ivAlarmBack)
    public void onViewClicked() {
        finish();
    }
}

/*
 * Shows a selectable list of whole heart-rate alarm values for either the upper or the lower
 * bound, as chosen by the intent. It posts the selection back through EventBus whenever the screen
 * closes.
 */
package com.realsil.android.keepband.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.rcc.model.AlarmValueEvent;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.adapter.ScreenLockAdapter;

import org.greenrobot.eventbus.EventBus;

public class XinLvAlarmValueSettingActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    public static final String IS_UP_VALUE = "is_up_value";
    public static final String UP_VALUE = "up_value";
    public static final String DOWN_VALUE = "down_value";

    private ImageView ivBack;
    private TextView tvTitle;

    private ListView listView;
    private ScreenLockAdapter adapter;
    private boolean isUpValue;
    private int upValue;
    private int downValue;
    /**
     * First value in the list; list position p stands for the value startValue + p.
     */
    private int startValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_value);
        // initView must run first because initData fills the adapter it creates, and the intent
        // values must be read before initData uses them.
        initView();
        getIntentData();
        initData();
    }

    private void getIntentData() {
        isUpValue = getIntent().getBooleanExtra(IS_UP_VALUE, false);
        upValue = getIntent().getIntExtra(UP_VALUE, 0);
        downValue = getIntent().getIntExtra(DOWN_VALUE, 0);
    }


    private void initData() {
        tvTitle.setText(isUpValue?R.string.xinlv_alarm_up:R.string.xinlv_alarm_down);
        // The range keeps the bounds apart. The upper bound runs from max(down,40) to 160, the
        // lower from 40 to max(up,40). For example, upper with down 60 and up 120 gives 60..160:
        // 101 items, with index 60 selected. Lower with up 120 and down 50 gives 40..120: 81
        // items, with index 10 selected.
        int endValue = isUpValue?160:upValue;
        if(endValue<=40)endValue=40;
        startValue = isUpValue?downValue:40;
        if(startValue<=40)startValue = 40;
        String[] items = new String[endValue-startValue+1];
        int index = 0;
        int selectIndex = 0;
        int value = isUpValue?upValue:downValue;
        for (int i=startValue;i<=endValue;i++){
            items[index] = i+"";
            // If the current value is outside the range, the first item stays selected.
            if(value==i){
                selectIndex = index;
            }
            index++;
        }
        adapter.setArrayData(items, selectIndex);
    }

    private void initView() {
        ivBack=(ImageView) findViewById(R.id.ivback);
        tvTitle=(TextView) findViewById(R.id.title);
        listView = (ListView)findViewById(R.id.list);

        adapter=new ScreenLockAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        ivBack.setOnClickListener(this);
    }

    @Override
    public void finish() {
        // Every way of closing, including the back key and the back icon, posts the selected
        // value, even when it is unchanged.
        EventBus.getDefault().post(new AlarmValueEvent(isUpValue, startValue+adapter.getSelectPos()));
        super.finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.changeSelect(position);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.ivback){
            finish();
        }
    }
}

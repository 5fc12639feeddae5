/*
 * Edits the heart-rate measurement settings: on/off, measuring interval, and an alarm with upper
 * and lower bounds, all initialised from BandDevice. Bound values are picked on
 * XinLvAlarmValueSettingActivity, which posts them back as AlarmValueEvent; this screen is
 * registered on EventBus from onCreate to onDestroy to receive them. Nothing is stored until OK,
 * which writes every value to BandDevice and sends them to the band via DataSend.sendXinLv. Cancel
 * or back discards the edits.
 */
package com.realsil.android.keepband.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.rcc.customView.SettingItemView;
import com.android.rcc.model.AlarmValueEvent;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.adapter.ScreenLockAdapter;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.utility.BandDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class XinLvSettingActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    private SettingItemView settingItemView;
    private SettingItemView alarmSv;
    private ListView listView;
    private ScreenLockAdapter adapter;
    private SettingItemView alarmUpSv;
    private SettingItemView alarmDownSv;
    /**
     * Pending bounds; they differ from BandDevice until OK is pressed.
     */
    private int upValue;
    private int downValue;
    private View xinLvAlarm;
    private TextView tvCancel;
    private TextView tvSure;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xinlv);
        EventBus.getDefault().register(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        xinLvAlarm=findViewById(R.id.xinlv_alarm);
        alarmUpSv=(SettingItemView) findViewById(R.id.xinlv_alarm_up);
        alarmDownSv=(SettingItemView) findViewById(R.id.xinlv_alarm_down);
        tvCancel=(TextView) findViewById(R.id.tv_cancel);
        tvSure=(TextView) findViewById(R.id.tv_ok);
        listView = (ListView)findViewById(R.id.list);
        settingItemView=(SettingItemView) findViewById(R.id.xinlv_option);
        alarmSv=(SettingItemView) findViewById(R.id.xinlv_alarm_option);
        adapter=new ScreenLockAdapter(this);
        listView.setAdapter(adapter);
        String[]ss=getResources().getStringArray(R.array.xin_lv);
        int index =0;
        for (index=0;index<ss.length;index++){
            // Selects the first entry whose text contains the digits of the stored interval,
            // falling back to the first entry when none matches. Because contains is used, a
            // shorter number can match a longer entry listed earlier.
            if(ss[index].contains(""+ BandDevice.getInstance().xinLvInterval)){
                break;
            }
        }
        if(index>=ss.length){
            index=0;
        }
        adapter.setArrayData(ss, index);
        listView.setOnItemClickListener(this);
        tvSure.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        settingItemView.setOnCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching measuring off hides both the interval list and the whole alarm panel.
                listView.setVisibility(isChecked?View.VISIBLE:View.GONE);
                xinLvAlarm.setVisibility(!isChecked?View.GONE:View.VISIBLE);
        }
        });
        settingItemView.setChecked(BandDevice.getInstance().xinLvOption == 1);
        alarmSv.setChecked(BandDevice.getInstance().xinLvAlarmOption == 1);
        // Visibility is set explicitly so the panels match the stored options whether or not
        // setChecked fires a listener; alarmSv's listener is attached only after its setChecked.
        listView.setVisibility(BandDevice.getInstance().xinLvOption == 1 ? View.VISIBLE : View.GONE);
        xinLvAlarm.setVisibility(BandDevice.getInstance().xinLvOption == 1 ? View.VISIBLE : View.GONE);
        alarmUpSv.setVisibility(BandDevice.getInstance().xinLvAlarmOption == 1 ? View.VISIBLE : View.GONE);
        alarmDownSv.setVisibility(BandDevice.getInstance().xinLvAlarmOption == 1 ? View.VISIBLE : View.GONE);
        upValue=BandDevice.getInstance().xinLvAlarmUpValue;
        downValue=BandDevice.getInstance().xinLvAlarmDownValue;
        alarmUpSv.setRightTvValue(""+BandDevice.getInstance().xinLvAlarmUpValue);
        alarmDownSv.setRightTvValue(""+BandDevice.getInstance().xinLvAlarmDownValue);
        alarmUpSv.setOnClickListener(this);
        alarmDownSv.setOnClickListener(this);
        alarmSv.setOnCheckListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                alarmUpSv.setVisibility(isChecked?View.VISIBLE:View.GONE);
                alarmDownSv.setVisibility(!isChecked?View.GONE:View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.changeSelect(position);
    }

    /**
     * Uses EventBus's default thread mode, so it runs on the thread that posts, here the value
     * screen's finish().
     */
    @Subscribe
    public void onEventMainThread(AlarmValueEvent event){
        // Only the local value and its label change; BandDevice is updated on OK.
        if(event.isUp){
            upValue = event.value;
            alarmUpSv.setRightTvValue(""+upValue);
        }else {
            downValue = event.value;
            alarmDownSv.setRightTvValue(""+downValue);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_ok:
                BandDevice.getInstance().xinLvOption = settingItemView.getRightCh().isChecked()? 1 : 0;
                BandDevice.getInstance().xinLvAlarmOption = alarmSv.getRightCh().isChecked()? 1 : 0;
                // The interval comes from the list position in steps of 20: position 0 gives 20
                // and position 2 gives 60. The entry order in the xin_lv array must follow this.
                BandDevice.getInstance().xinLvInterval = (adapter.getSelectPos()+1)*20;
                BandDevice.getInstance().xinLvAlarmUpValue = upValue;
                BandDevice.getInstance().xinLvAlarmDownValue = downValue;
                // The values just written to BandDevice are sent to the band, with both options as
                // 1 or 0.
                DataSend.sendXinLv(settingItemView.getRightCh().isChecked()? 1 : 0, alarmSv.getRightCh().isChecked()? 1 : 0,
                        upValue, downValue, (adapter.getSelectPos()+1)*20);
                finish();
                break;
            case R.id.xinlv_alarm_down:
                startSetValue(false);
                break;
            case R.id.xinlv_alarm_up:
                startSetValue(true);
                break;
            default:
                break;
        }
    }

    private void startSetValue(boolean isUp){
        Intent intent = new Intent(this, XinLvAlarmValueSettingActivity.class);
        intent.putExtra(XinLvAlarmValueSettingActivity.IS_UP_VALUE, isUp);
        // Both bounds are passed so the value screen can keep the new bound on the correct side of
        // the other.
        intent.putExtra(XinLvAlarmValueSettingActivity.DOWN_VALUE, downValue);
        intent.putExtra(XinLvAlarmValueSettingActivity.UP_VALUE, upValue);
        // The chosen value comes back as an AlarmValueEvent posted when that screen finishes.
        startActivityForResult(intent, isUp?1000:1001);
    }

}

/*
 * Lets the user choose the band's screen-lock option from a string-array list.
 * BandDevice.screenLock is 1-based while the adapter's selection is 0-based, so one is subtracted
 * when showing and added back when saving. Tapping a row only moves the highlight. OK stores the
 * choice in BandDevice and sends it to the band through DataSend, while cancel discards it.
 */
package com.realsil.android.keepband.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.adapter.ScreenLockAdapter;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.utility.BandDevice;

public class ScreenLockSettingActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private TextView tvCancel;

    private TextView tvSure;

    private ListView listView;

    private ScreenLockAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_lock);
        initView();
    }

    private void initView(){
        tvCancel = this.findViewById(R.id.tv_cancel);
        tvSure = this.findViewById(R.id.tv_ok);
        listView = this.findViewById(R.id.list);
        adapter = new ScreenLockAdapter(this);
        listView.setAdapter(adapter);
        // For example, a stored screenLock of 3 highlights row 2.
        adapter.setArrayData(this.getResources().getStringArray(R.array.screen_lock), BandDevice.getInstance().screenLock - 1);
        listView.setOnItemClickListener(this);
        tvSure.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.changeSelect(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_ok:
                // BandDevice is updated first, so the value read back for DataSend is the newly
                // chosen one.
                BandDevice.getInstance().screenLock =adapter.getSelectPos() + 1;
                DataSend.sendScreenLock(BandDevice.getInstance().screenLock);
                finish();
                break;
        }
    }
}

/*
 * Shows the distance of the latest sport record and this period's total distance from local Realm
 * storage, and opens the map or list screen on tap. onCreateView binds the views and creates the
 * DataManager that onResume queries. onDestroyView closes its Realm, so data reloads on every
 * resume between those two calls.
 */
package com.realsil.android.keepband.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.realsil.android.commmon.bean.SportMotionRecord;
import com.realsil.android.db.DataManager;
import com.realsil.android.db.RealmHelper;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.activity.SportListActivity;
import com.realsil.android.keepband.activity.SportMapActivity;
import com.realsil.android.keepband.util.DateUtils;
import com.realsil.android.keepband.utility.StringUtil;

import java.util.List;

public class SportPreviewFragment extends BaseFragment
{
    private DataManager dataManager = null;

    @BindView(R.id.last_tv)
    TextView lastTv;
    @BindView(R.id.last_num)
    TextView lastNum;
    @BindView(R.id.month_count)
    TextView monthCount;
    @BindView(R.id.go)
    ImageView go;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sport_preview, null);
        ButterKnife.bind(this, view);
        dataManager = new DataManager(new RealmHelper());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A run recorded on SportMapActivity shows when the tab comes back.
        loadLocalData();
    }

    @OnClick({R.id.go, R.id.month_count})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.go:
                startActivity(new Intent(getContext(), SportMapActivity.class));
                break;
            case R.id.month_count:
                startActivity(new Intent(getContext(), SportListActivity.class));
                break;
        }
    }

    private void loadLocalData(){
        // Asks for records from DateUtils.monthTimeInMillis() up to the current time. The first
        // argument is passed through unchanged.
        List<SportMotionRecord> mList = dataManager.queryRecordList(0, DateUtils.monthTimeInMillis(), System.currentTimeMillis());
        if(mList != null && mList.size() > 0){
            double total = 0;
            for (int i=0; i< mList.size(); i++){
                // Only the last record in the returned list order fills lastNum. Every record adds
                // to the total.
                if(i == mList.size() -1){
                    lastNum.setText(StringUtil.formatDouble(mList.get(i).getDistance()));
                }
                total = total + mList.get(i).getDistance();
            }
            String str = StringUtil.formatDouble(total);
            SpannableString spannableString = new SpannableString(getString(R.string.month_sport, str));
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ff0000"));//设置颜色
            // Colors the formatted total, assuming exactly two characters follow it in the
            // month_sport text. For a text of length 10 with str "12.5", the span runs from
            // 10-4-2=4 to 8, which covers "12.5".
            spannableString.setSpan(colorSpan,spannableString.length()-str.length()-2 ,spannableString.length()-2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            monthCount.setText(spannableString);
        }else{
            // With no records, the text shows "0" and gets no colored span.
            SpannableString spannableString = new SpannableString(getString(R.string.month_sport, "0"));
            monthCount.setText(spannableString);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // dataManager is still null if onCreateView never ran.
        if(dataManager != null){
            dataManager.closeRealm();
        }
    }
}

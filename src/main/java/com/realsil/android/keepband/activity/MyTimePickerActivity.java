/*
 * Screen for choosing an hour and minute. It reads optional "hour" and "minute" extras into a
 * MyTimePicker, and confirm returns the picked values under the same keys with RESULT_OK. Leaving
 * any other way sets no result.
 */
package com.realsil.android.keepband.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.realsil.android.keepband.R;

public class MyTimePickerActivity extends Activity{
	MyTimePicker timePicker;
	Button btnConfirm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_timepicker_dialog);
		
		timePicker = (MyTimePicker) findViewById(R.id.myTimePicker1);
		
		btnConfirm = (Button) findViewById(R.id.btn_confirm);
		//让系统的TimePicker不获取焦点
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
		
		int hour = getIntent().getIntExtra("hour", -1);
		int min = getIntent().getIntExtra("minute", -1);
		
		// -1 marks a missing extra; both must be present, or the picker keeps its own starting
		// time.
		if (hour != -1 && min != -1) {
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(min);
		}
		
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int minute = timePicker.getCurrentMinute();
				int hour = timePicker.getCurrentHour();
				Intent returnData = new Intent();
				returnData.putExtra("minute", minute);
				returnData.putExtra("hour", hour);
				setResult(RESULT_OK, returnData);
				finish();
			}
		});
	}
}

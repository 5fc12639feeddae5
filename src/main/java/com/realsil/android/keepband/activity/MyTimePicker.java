/*
 * A 24-hour TimePicker whose minutes move in 10-minute steps. Every constructor calls initUI,
 * which installs the snapping listener and rounds the starting minute down to a multiple of 10.
 */
package com.realsil.android.keepband.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

public class MyTimePicker extends TimePicker {

	private static final int TIME_PICKER_INTERVAL = 10;
	private boolean mIgnoreEvent = false;
	private OnTimeChangedListener mTimePickerListener = new OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			if (mIgnoreEvent)
				return;
			// Off-step minutes snap up or down based on the direction of the arrow press. Stepping
			// up from 30 gives 31: the floor is 30 and 31 equals floor plus 1, so the result is
			// 40. Stepping down from 30 gives 29: the floor is 20 and 29 is not 21, so the result
			// is 20. From 50 up, 51 becomes 60 and wraps to 0, leaving the hour as it is.
			if (minute % TIME_PICKER_INTERVAL != 0) {
				int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
				minute = minuteFloor
						+ (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL
								: 0);
				if (minute == 60)
					minute = 0;
				// setCurrentMinute fires this listener again, so the flag stops the nested call
				// from snapping a second time.
				mIgnoreEvent = true;
				view.setCurrentMinute(minute);
				mIgnoreEvent = false;
			}
		}
	};

	public MyTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initUI();
	}

	public MyTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		initUI();
	}

	public MyTimePicker(Context context) {
		super(context);

		initUI();
	}

	private void initUI() {
		setOnTimeChangedListener(mTimePickerListener);
		// For example, 37 becomes 37 / 10 * 10 = 30 through integer division.
		setCurrentMinute(getCurrentMinute() / TIME_PICKER_INTERVAL * TIME_PICKER_INTERVAL);
		setIs24HourView(true);
	}
}

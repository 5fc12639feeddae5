/*
 * Drives a four-tab bottom bar (band, device, settings, help) inside whichever activity creates
 * it. The constructor finds the icon and label views, init wires each tab to start its screen with
 * no transition, and setImage highlights one tab. Tab indexes 0 to 3 mean the same tab in the view
 * arrays, the listener callback and setImage. A static set shared by all instances records every
 * activity that left through a tab, so moveAllToBackStack and finishStack can act on all of them
 * at once.
 */
package com.realsil.android.keepband.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.realsil.android.keepband.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class HomeBar {
	/**
	 * Indexed by tab: 0 band, 1 device, 2 settings, 3 help; textViewList uses the same order.
	 */
	private ImageView[] viewList;
	private TextView[] textViewList;
	private Activity activity;
	/**
	 * Static, so it is shared across every HomeBar for the life of the process. It keeps
	 * references to activities until addActivity sweeps out destroyed ones.
	 */
	private static Set<Activity> activitySet=new HashSet<>();

	/**
	 * Views are looked up in the host's current layout, so this must be constructed after the host
	 * has called setContentView, or the arrays fill with nulls.
	 */
	public HomeBar(Activity activity) {
		viewList = new ImageView[4];
		textViewList = new TextView[4];
		this.activity = activity;
		this.viewList[0] = (ImageView) activity.findViewById(R.id.func_band_img);
		this.viewList[1] = (ImageView) activity.findViewById(R.id.func_device_img);
		this.viewList[2] = (ImageView) activity.findViewById(R.id.func_setting_img);
		this.viewList[3] = (ImageView) activity.findViewById(R.id.func_help_img);
		this.textViewList[0] = (TextView) activity.findViewById(R.id.func_band_text);
		this.textViewList[1] = (TextView) activity.findViewById(R.id.func_device_text);
		this.textViewList[2] = (TextView) activity.findViewById(R.id.func_setting_text);
		this.textViewList[3] = (TextView) activity.findViewById(R.id.func_help_text);
	}

	/**
	 * Each tab click records the current activity, then starts the target screen. It suppresses
	 * animation with both FLAG_ACTIVITY_NO_ANIMATION and overridePendingTransition(0, 0), then
	 * reports the tab index to the listener. The listener may be null.
	 */
	public void init(final onItemClickListener listener) {
		((LinearLayout) activity.findViewById(R.id.func_band)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, WristbandHomeActivity.class);
				// setFlags replaces all flags on the intent rather than adding to them.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				addActivity(activity);
				activity.startActivity(intent);
				activity.overridePendingTransition(0, 0);
				if (listener != null) {
					listener.onItemClick(0);
				}
			}
		});

		((LinearLayout) activity.findViewById(R.id.func_device)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, WristbandSettingScanDeviceActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				addActivity(activity);
				activity.startActivity(intent);
				activity.overridePendingTransition(0, 0);
				if (listener != null) {
					listener.onItemClick(1);
				}
			}
		});
		((LinearLayout) activity.findViewById(R.id.func_setting)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, WristbandSettingsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				addActivity(activity);
				activity.startActivity(intent);
				activity.overridePendingTransition(0, 0);
				if (listener != null) {
					listener.onItemClick(2);
				}
			}
		});
		((LinearLayout) activity.findViewById(R.id.func_help)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity, HelpAcvitity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				addActivity(activity);
				activity.startActivity(intent);
				activity.overridePendingTransition(0, 0);
				if (listener != null) {
					listener.onItemClick(3);
				}
			}
		});

	}

	/**
	 * Puts all four icons back to their normal drawables and all labels back to the normal color,
	 * so setImage can then mark just one.
	 */
	private void resetImgege() {
		this.viewList[0].setImageDrawable(this.activity.getResources().getDrawable(R.drawable.main_bar_band));
		this.viewList[1].setImageDrawable(this.activity.getResources().getDrawable(R.drawable.main_bar_device));
		this.viewList[2].setImageDrawable(this.activity.getResources().getDrawable(R.drawable.main_bar_setting));
		this.viewList[3].setImageDrawable(this.activity.getResources().getDrawable(R.drawable.main_bar_help));
		for (TextView t : this.textViewList) {
			t.setTextColor(this.activity.getResources().getColor(R.color.main_bottom_text_normal));
		}
	}

	/**
	 * position must be 0 to 3. Any other value matches no case, and the array access after the
	 * switch then throws ArrayIndexOutOfBoundsException.
	 */
	public void setImage(final int position) {
		resetImgege();
		switch (position) {
		case 0:
			this.viewList[position]
					.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.main_bar_band_select));
			break;
		case 1:
			this.viewList[position]
					.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.main_bar_device_select));
			break;
		case 2:
			this.viewList[position]
					.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.main_bar_setting_select));
			break;
		case 3:
			this.viewList[position]
					.setImageDrawable(this.activity.getResources().getDrawable(R.drawable.main_bar_help_select));
			break;
		}
		this.textViewList[position].setTextColor(this.activity.getResources().getColor(R.color.main_bottom_text_select));
	}

	public interface onItemClickListener {
		public void onItemClick(int position);
	}

	/**
	 * Adds the activity if it is not already present, then walks the whole set and removes
	 * destroyed activities. This is the only place entries leave the set. Removal goes through
	 * iterator.remove, which avoids ConcurrentModificationException during the loop.
	 */
	public static void addActivity(Activity activity){
		if(!activitySet.contains(activity)){
			activitySet.add(activity);
		}
		Iterator<Activity> iterator = activitySet.iterator();
		while (iterator.hasNext()){
			Activity next = iterator.next();
			if(next.isDestroyed()){
                iterator.remove();
            }
		}
	}

	/**
	 * Sends each recorded activity's task to the back; the set itself is left unchanged.
	 */
	public static void moveAllToBackStack(){
		Iterator<Activity> iterator = activitySet.iterator();
		while (iterator.hasNext()){
			Activity next = iterator.next();
            next.moveTaskToBack(true);
		}
	}

	/**
	 * Finishes every recorded activity but does not clear the set. Those entries are pruned only
	 * on the next addActivity, once they report isDestroyed.
	 */
	public static void finishStack(){
		Iterator<Activity> iterator = activitySet.iterator();
		while (iterator.hasNext()){
			Activity next = iterator.next();
			next.finish();
		}
	}
}

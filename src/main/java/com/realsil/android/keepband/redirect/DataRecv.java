/*
 * Singleton that receives every packet from the band. handleData first hands each non-empty packet
 * to all registered listeners, such as DataSendTask's reply matcher. It then decodes type-0x01
 * sync packets into sport and sleep records, saves them through GlobalGreenDAO, and refreshes the
 * home fragments when the record is for today. One-byte packets 0x08 and 0x09 trigger the
 * find-phone sound and a full reset. The DAO and fragment references are fetched lazily and
 * fetched again on each packet while any is still missing.
 */
package com.realsil.android.keepband.redirect;

import com.realsil.android.keepband.activity.WristbandMainActivity;
import com.realsil.android.keepband.greendao.SleepData;
import com.realsil.android.keepband.greendao.SportData;
import com.realsil.android.keepband.sleep.SleepSubData;
import com.realsil.android.keepband.sleep.WristbandHomeFragmentSleep;
import com.realsil.android.keepband.sport.SportSubData;
import com.realsil.android.keepband.sport.WristbandHomeFragmentSport;
import com.realsil.android.keepband.utility.AlarmHelper;
import com.realsil.android.keepband.utility.GlobalGreenDAO;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;
import com.realsil.android.keepband.utility.WristbandManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * DataRecv
 * 
 * 收到的数据通过监听者模式交付给相关的handler处理
 */
public class DataRecv
{
	public static DataRecv instance = null;
	/**
	 * The constructor also assigns instance, so any directly built DataRecv replaces the
	 * singleton.
	 */
	public static synchronized DataRecv getInstance()
	{
		if(instance == null)
		{
			instance = new DataRecv();
		}
		return instance;
	}
	public DataRecv()
	{
		instance = this;
		getRequiredInstance();
	}
	public interface DataRecvListener
	{
		void onDataRecvListener(byte[] data);
	}

	// listener相关操作
	private ArrayList<DataRecvListener> listenerList = new ArrayList<DataRecvListener>();
	/**
	 * Guards listenerList; handleData holds it while calling listeners, so they run on the
	 * caller's thread.
	 */
	private Object lock = new Object();

	public boolean addRecvListener(DataRecvListener listener)
	{
		synchronized (lock)
		{
			if (listenerList.contains(listener))
				return true;
			// With more than 100 listeners, the one at index 1 is dropped before appending,
			// keeping the size at 101; index 0 is never evicted.
			if (listenerList.size() > 100)// 防止内存泄漏，不释放listener
			{
				listenerList.remove(1);
				listenerList.add(listener);
				return true;
			}
			listenerList.add(listener);
			return true;
		}
	}

	public boolean removeRecvListener(DataRecvListener listener)
	{
		synchronized (lock)
		{
			if (listenerList.contains(listener))
			{
				listenerList.remove(listener);
				return true;
			}
			return false;
		}
	}

	// 数据处理
	private GlobalGreenDAO mGlobalGreenDAO = null;
	private WristbandHomeFragmentSport sportTopInstance = null;
	private WristbandHomeFragmentSleep sleepTopInstance = null;
	/**
	 * Starts true, but the constructor's getRequiredInstance sets the real value before any packet
	 * arrives.
	 */
	boolean isAllInstanceGot = true;// 刚启动时会被检测到false，之后检测到false会继续尝试
	public boolean handleData(byte[] data)
	{
		if(!isAllInstanceGot)
		{
			getRequiredInstance();
		}
		if (data == null || data.length < 1)
			return false;
		synchronized (lock)
		{
			for (int i = 0; i < listenerList.size(); i++)
			{
				listenerList.get(i).onDataRecvListener(data);
			}
		}
		// main process
		if (data[0] == (byte) 0x01)// sync
		{
			// Sync layout: byte 1 is days back from today, bytes 2–3 are big-endian steps, bytes
			// 4–5 are deep-sleep hours and minutes, bytes 6–7 are total sleep hours and minutes,
			// and byte 8 is the wake-up count. For example 0x01, 0x2C in bytes 2–3 gives 300
			// steps.
			if (data.length < 9)
				return false;
			// sport data
			int dateDiff = data[1] & 0xff;
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, -dateDiff);
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH) + 1;
			int day = c.get(Calendar.DAY_OF_MONTH);
			int steps = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
			handleSportData(year, month, day, steps);
			// sleep data
			int sleepHour = data[6] & 0xff;
			int sleepMinute = data[7] & 0xff;
			int sleepMinutes = sleepHour * 60 + sleepMinute;

			int deepSleepHour = data[4] & 0xff;
			int deepSleepMinute = data[5] & 0xff;
			int deepSleepMinutes = deepSleepHour * 60 + deepSleepMinute;

			int wakeup = data[8] & 0xff;
			handleSleepData(year, month, day, sleepMinutes, deepSleepMinutes, wakeup);
		} else if (data.length == 1 && data[0] == (byte) 0x08)// find phone
		{
			handleFindPhone();
		} else if (data.length == 1 && data[0] == (byte) 0x09)// reset
		{
			handleReset();
		}

		// Returns true for every non-empty packet except a sync packet shorter than 9 bytes,
		// including unknown types.
		return true;
	}

	private boolean getRequiredInstance()
	{
		// The flag is recomputed each call; references already found are kept and only null ones
		// are fetched again.
		isAllInstanceGot = true;
		if (mGlobalGreenDAO == null)
		{
			mGlobalGreenDAO = GlobalGreenDAO.getInstance();
			if (mGlobalGreenDAO == null)
			{
				isAllInstanceGot = false;
			}
		}
		if (sportTopInstance == null)
		{
			sportTopInstance = WristbandHomeFragmentSport.getInstance();
			if (sportTopInstance == null)
			{
				isAllInstanceGot = false;
			}
		}
		if (sleepTopInstance == null)
		{
			sleepTopInstance = WristbandHomeFragmentSleep.getInstance();
			if (sleepTopInstance == null)
				isAllInstanceGot = false;
		}
	
		return isAllInstanceGot;
	}

	private void handleSportData(int year, int month, int day, final int step)
	{
		if (step == 0)
			return;
		// Key is yyyymmdd as a number, e.g. month 3 and day 7 give year*10000 + 307, so resyncing
		// a day overwrites rather than duplicates.
		Long Id = (long) (year * 10000 + month * 100 + day);
		Date date = new Date();
		SportData data = new SportData(Id, year, month, day, 10, 0, step, 0, step, step, date);
		mGlobalGreenDAO.saveSportData(data);
		if (sportTopInstance != null)
		{
			Calendar c = Calendar.getInstance();
			if (day == c.get(Calendar.DAY_OF_MONTH) && month == c.get(Calendar.MONTH) + 1 && year == c.get(Calendar.YEAR))
			{
				WristbandHomeFragmentSport.getInstance().getActivity().runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						// Computed in long to avoid int overflow: 1000 steps gives
						// 1000*683760/20000 = 34188. Distance is step*550, so 1000 steps gives
						// 550000.
						int calories = (int) (step * 60L * 1036L * 11L / 20000L);
						int distance = (int) (step * 0.55 * 1000);
						sportTopInstance.refreshSportData(new SportSubData(step, calories, distance));
					}
				});
			}
		}
	}

	private void handleSleepData(int year, int month, int day, final int sleep, final int deepSleep, final int wakeUpTime)
	{
		if (sleep == 0)
			return;
		Calendar c = Calendar.getInstance();
		// Worked out before the date shift below, so a packet for today still refreshes the sleep
		// view even when stored under yesterday.
		boolean isToday = day == c.get(Calendar.DAY_OF_MONTH) && month == c.get(Calendar.MONTH) + 1 && year == c.get(Calendar.YEAR);
		// 10点之前跑到昨天的数据里
		if (c.get(Calendar.HOUR_OF_DAY) < 10)
		{
			// The date is set to the packet's own day, with the current time of day kept, then
			// stepped back one day, e.g. the 1st of March becomes the last day of February.
			c.set(year, month - 1, day);
			c.add(Calendar.DAY_OF_MONTH, -1);
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		// Key is year*100000 + month*1000 + day*10, with +0, +1 and +2 for types 1 (sleep), 2
		// (deep sleep) and 3 (wake-ups). Month 3, day 7 gives …3070–3072, and the slots of
		// different days never collide.
		long dataid = (1000 * 100) * year + (1000) * month + 10 * day;
		SleepData data = new SleepData(dataid, year, month, day, sleep, 1, new Date());
		mGlobalGreenDAO.saveSleepData(data);
		data = new SleepData(dataid + 1, year, month, day, deepSleep, 2, new Date());
		mGlobalGreenDAO.saveSleepData(data);
		data = new SleepData(dataid + 2, year, month, day, wakeUpTime, 3, new Date());
		mGlobalGreenDAO.saveSleepData(data);

		// notify top
		if (sleepTopInstance != null)
		{
			
			if (isToday)
			{
				WristbandHomeFragmentSleep.getInstance().getActivity().runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						sleepTopInstance.refreshSleepData(new SleepSubData(deepSleep, sleep, wakeUpTime));

					}
				});
			}
		}
	}

	private void handleFindPhone()
	{
		AlarmHelper.lostSound(WristbandMainActivity.getInstance().getBaseContext());
	}

	private void handleReset()
	{
		mGlobalGreenDAO.deleteAllSportData();
		mGlobalGreenDAO.deleteAllSleepData();
		WristbandManager.getInstance().reset();
		SPWristbandConfigInfo.deleteAll(WristbandMainActivity.getInstance().getBaseContext());
	}
}

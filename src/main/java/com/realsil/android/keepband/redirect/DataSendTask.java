/*
 * Retransmission queue for packets that expect a reply. addTask stores a task keyed by its bytes
 * and sends it once. Each instance's runner thread wakes every period ms, completes tasks whose
 * reply has been seen, fails those out of retries, and resends the rest. The receive listener
 * registered with DataRecv marks replies by comparing the first incoming byte with each task's
 * recvPattern. The map and lock are static, so every instance works on the same queue.
 */
package com.realsil.android.keepband.redirect;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * DataSendTask（数据包重传）
 * 
 * 用来解决上位机重传问题，如果存在task则task会一直发送这个包，直到达到重传次数
 * 如果未超过重传次数且收到数据则从队列中移除此task
 * 
 */
public class DataSendTask
{
	private int period;
	/**
	 * Keyed by Arrays.toString of the packet, so an identical packet added while one is pending is
	 * neither stored nor sent, and its listener is never called, though addTask still returns
	 * true.
	 */
	private static Map<String, DataSendObject> taskList = new HashMap<String, DataSendObject>();
	private static Object listLock = new Object();
	private Thread thread = null;
	private DataRecv.DataRecvListener dataRecvListener = new DataRecv.DataRecvListener()
	{
		@Override
		public void onDataRecvListener(byte[] data)
		{
			synchronized (listLock)
			{
				for (Iterator<Map.Entry<String, DataSendObject>> it = taskList.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry<String, DataSendObject> mEntry = it.next();
					DataSendObject task = mEntry.getValue();
					// Every pending task with this pattern is marked, so two tasks waiting on the
					// same reply byte both complete with this packet.
					if (data[0] == task.getRecvPattern())
					{
						task.setRecv(true);
						task.setDataRecv(data);
					}
				}
			}
		}
	};
	// 构造函数，period为检测重传列表的周期
	public DataSendTask(int period)
	{
		this.period = period;
		DataRecv.getInstance().addRecvListener(dataRecvListener);
	}

	/**
	 * Returns false if this instance's runner was already started and not stopped.
	 */
	public boolean start()
	{
		if (thread != null)
		{
			return false;
		} else
		{
			thread = new Thread(runnable);
			thread.start();
			return true;
		}
	}

	public boolean stop()
	{
		if (thread == null)
			return false;
		// An interrupt arriving while the runner holds the lock sets the flag, and the next sleep
		// throws at once.
		thread.interrupt();
		thread = null;
		return true;

	}

	public static boolean addTask(DataSendObject task)
	{
		if (taskList == null)
			return false;
		synchronized (listLock)
		{
			String hash = Arrays.toString(task.getData());
			if (!taskList.containsKey(hash))
			{
				taskList.put(hash, task);
				// Sent once here; the runner's resends are counted separately in retryTime.
				DataSend.sendData(task.getData());
			}
			return true;
		}
	}

	private Runnable runnable = new Runnable()
	{

		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					synchronized (listLock)
					{
						// A copy is walked, since a callback may add the next task to the map.
						for (Iterator<Map.Entry<String, DataSendObject>> it = new HashMap<String, DataSendObject>(taskList).entrySet().iterator(); it.hasNext();)
						{
							Map.Entry<String, DataSendObject> mEntry = it.next();
							DataSendObject task = mEntry.getValue();
							if (task.isRecv())// 如果收到数据，直接回调
							{
								// Callbacks run on the runner thread with listLock held, after the task has
								// left the map.
								taskList.remove(mEntry.getKey());
								if (task.getOnDataSendListener() != null)
									task.getOnDataSendListener().onDataSend(true, task.getDataRecv());
								continue;
							}
							// With retry 5 and no reply, the packet goes out once on add, then
							// five times on the next five ticks, and fails on the sixth tick.
							if (task.getRetryTime() >= task.getRetry())// 重传次数已满，直接失败
							{
								taskList.remove(mEntry.getKey());
								if (task.getOnDataSendListener() != null)
									task.getOnDataSendListener().onDataSend(false, null);
							} else
							{
								DataSend.sendData(task.getData());
								task.setRetryTime(task.getRetryTime() + 1);
							}
						}
					}
					Thread.sleep(period);
				}
				catch (InterruptedException e)
				{
					// stop() interrupts the thread
					return;
				}
				catch (Exception e)
				{
					// Any other exception, e.g. from a listener, is logged and the loop keeps
					// running. A completed task was already removed, so its callback is not
					// repeated.
					e.printStackTrace();
				}
			}
		}
	};
}

/*
 * Builds byte command packets for the band and passes them to the transport layer; each packet
 * starts with a one-byte command code followed by its parameters. Every send goes through
 * sendData, which refuses to send while the wristband manager reports no connection. Requests that
 * expect an answer register a receive listener with DataRecv and start a Timer: the first matching
 * reply cancels the timer, removes the listener and reports success, and the timer task removes
 * the listener and reports failure. Alarm, recharge and balance requests keep their pending
 * listener in a static field, so a second call made while one is pending returns false.
 * Notification text is split into chunks, framed for the band generation and sent one chunk at a
 * time with a pause between chunks.
 */
package com.realsil.android.keepband.redirect;

import android.util.Log;

import com.realsil.android.keepband.crash.PublicFunction;
import com.realsil.android.keepband.redirect.DataRecv.DataRecvListener;
import com.realsil.android.keepband.transportlayer.TransportLayer;
import com.realsil.android.keepband.util.AndroidUtil;
import com.realsil.android.keepband.utility.BandDevice;
import com.realsil.android.keepband.utility.DebugActivity;
import com.realsil.android.keepband.utility.Format;
import com.realsil.android.keepband.utility.WristbandManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class DataSend 
{
	public static boolean sendNotification(NotificationType type)
	{
		// Sends 0x04 followed by the type code that convertBand0Packet writes into index 1 for an
		// empty chunk. SITTING, DRINKING and MAIL have no code there, so they leave that byte at
		// 0.
		return sendData(new byte[] {(byte)0x04, convertBand0Packet(new byte[0], 0, 1, type)[1]});
	}
	
	/**
	 * Bit masks for the alarm_flag of syncAlarm, one bit per weekday, combined with OR: MONDAY |
	 * FRIDAY gives 0x22. They are instance fields, so reading them needs a DataSend object.
	 */
	public final byte ALARM_DATE_NONE      = (byte)0x00;
	public final byte ALARM_DATE_ONCE      = (byte)0x01;
	public final byte ALARM_DATE_MONDAY    = (byte)0x02;
	public final byte ALARM_DATE_TUESDAY   = (byte)0x04;
	public final byte ALARM_DATE_WEDNESDAY = (byte)0x08;
	public final byte ALARM_DATE_THURSDAY  = (byte)0x10;
	public final byte ALARM_DATE_FRIDAY    = (byte)0x20;
	public final byte ALARM_DATE_SATURDAY  = (byte)0x40;
	public final byte ALARM_DATE_SUNDAY    = (byte)0x80;

	/**
	 * Receives true when the matching reply arrives and false when the timeout fires first.
	 */
	public interface DataSendListener
	{
		public void onDataSend(boolean result);
	}

	/**
	 * On timeout, result is false and type is null.
	 */
	public interface BondTypeResult
	{
		public void onBondTypeResult(boolean result, BOND_TYPE type);
	}
	
	/**
	 * On timeout, result is false and balance is -1.
	 */
	public interface BalanceListener
	{
		public void onBalanceGet(boolean result, double balance);
	}

	private static boolean getIsConnected()
	{
		return (WristbandManager.isConnected);
	}

	/**
	 * Returns false without calling the transport when not connected; otherwise returns the
	 * transport's own result.
	 */
	public static boolean sendData(byte[] _data)
	{
		if(getIsConnected() == false) return false;

		return TransportLayer.getInstance().sendData(_data);
	}

	/**
	 * Builds {0x01, index}; index 3 gives {0x01, 0x03}. Only indexes 0 to 7 are accepted.
	 */
	public static boolean requestSync(int index)
	{
		if (index < 0 || index > 7)
		{
			return false;
		}

		byte[] data = new byte[2];
		data[0] = (byte) 0x01;
		data[1] = (byte) (index & 0xff);

		return sendData(data);
	}

	/**
	 * Sends first, then waits for a reply of at least five bytes that starts with 0x01. The index
	 * in the reply is not compared, so any such reply counts as success.
	 */
	public static boolean requestSync(int index, int time, DataSendListener listener)
	{
		if (index < 0 || index > 7)
		{
			return false;
		}

		byte[] data = new byte[2];
		data[0] = (byte) 0x01;
		data[1] = (byte) (index & 0xff);

		boolean i_send = sendData(data);

		// A negative time or a null listener turns this into a plain send with no waiting.
		if (time < 0 || listener == null)
		{
			return i_send;
		}

		final Timer timer = new Timer();

		final DataRecvListener recvListener = new DataRecvListener()
		{
			@Override
			public void onDataRecvListener(byte[] data)
			{
				if (data.length >= 5 && data[0] == 0x01)
				{
					listener.onDataSend(true);
					timer.cancel();
					timer.purge();

					DataRecv.getInstance().removeRecvListener(this);
				}
			}
		};

		DataRecv.getInstance().addRecvListener(recvListener);

		// Fires after time ms: removes the listener and reports false. A matching reply cancels
		// this timer first, so in that case only one callback is made.
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				DataRecv.getInstance().removeRecvListener(recvListener);
				listener.onDataSend(false);
			}

		}, time);

		return i_send;
	}

	/**
	 * Counts the sync replies for the all-index requestSync. It is static and reset by each call,
	 * so overlapping calls share one counter.
	 */
	static int recvCount = 0;

	// Requests sync for indexes 0..6 and reports success on the first answer
	public static boolean requestSync(int time, final DataSendListener listener)
	{
		if (time < 0 || listener == null)
		{
			return false;
		}

		recvCount = 0;

		final Timer timer = new Timer();

		final DataRecvListener recvListener = new DataRecvListener()
		{
			@Override
			public void onDataRecvListener(byte[] data)
			{
				if (data.length >= 5 && data[0] == 0x01)
				{
					// Only the first reply reports success; later replies are only counted.
					if (recvCount == 0)
					{
						listener.onDataSend(true);
					}

					recvCount++;

					// Seven replies, one per index 0 to 6, end the wait: the timer is cancelled
					// and the listener removed.
					if (recvCount >= 7)
					{
						timer.cancel();
						timer.purge();

						DataRecv.getInstance().removeRecvListener(this);
					}
				}
			}
		};

		DataRecv.getInstance().addRecvListener(recvListener);

		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				DataRecv.getInstance().removeRecvListener(recvListener);

				// Reports failure only when no reply came at all; if any reply arrived, success
				// has already been reported.
				if (recvCount == 0)
				{
					listener.onDataSend(false);
				}
			}

		}, time);

		// The seven requests go out on their own thread, 100 ms apart, so the caller is not
		// blocked. This method returns true whether or not those sends succeed.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for (int i = 0; i < 7; i++)
				{
					byte[] data = new byte[2];
					data[0] = (byte) 0x01;
					data[1] = (byte) (i & 0xff);

					sendData(data);

					try 
					{
						Thread.sleep(100);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
			}

		}).start();

		return true;
	}
	
	/**
	 * Packs the local time into seven bytes: the year minus 2000, the month made 1-based because
	 * Calendar.MONTH counts from 0, then day, hour, minute and second.
	 */
	public static boolean syncDate()
	{
		Calendar calendar = Calendar.getInstance();
		byte[] pdata = new byte[7];
		pdata[0] = (byte)0x02;
		pdata[1] = (byte)((calendar.get(Calendar.YEAR)-2000)&0xff);
		pdata[2] = (byte)((calendar.get(Calendar.MONTH)+1)&0xff);
		pdata[3] = (byte)((calendar.get(Calendar.DAY_OF_MONTH))&0xff);
		pdata[4] = (byte)((calendar.get(Calendar.HOUR_OF_DAY))&0xff);
		pdata[5] = (byte)((calendar.get(Calendar.MINUTE))&0xff);
		pdata[6] = (byte)((calendar.get(Calendar.SECOND))&0xff);

		return sendData(pdata);
	}

	/**
	 * Listener of the pending alarm request. While it is non-null, syncAlarm refuses new calls;
	 * the reply handler or the timeout sets it back to null.
	 */
	static DataRecvListener syncAlarmRecvListener;
	
	public static boolean syncAlarm(int hour, int minute, byte alarm_flag, int time, final DataSendListener listener)
	{
		if (syncAlarmRecvListener != null)
		{
			return false;
		}

		if (hour < 0 || hour > 24 || minute < 0 || minute > 60)
		{
			return false;
		}

		// Packet {0x03, hour, minute, flags}: 7:30 on Monday to Friday gives {0x03, 7, 30, 0x3E},
		// since 0x02+0x04+0x08+0x10+0x20 = 0x3E.
		byte[] pdata = new byte[]{(byte)0x03, (byte)hour, (byte)minute, alarm_flag};

		// With no listener or a negative time, the packet is sent with no pending state.
		if (time < 0 || listener == null)
		{
			return sendData(pdata);
		}

		final Timer timer = new Timer();
		syncAlarmRecvListener = new DataRecvListener()
		{
			@Override
			public void onDataRecvListener(byte[] data)
			{
				// The band acknowledges with the single byte 0x03.
				if (data.length == 1 && data[0] == 0x03)
				{
					listener.onDataSend(true);
					timer.cancel();
					timer.purge();

					DataRecv.getInstance().removeRecvListener(syncAlarmRecvListener);
					syncAlarmRecvListener = null;
				}
			}
		};

		DataRecv.getInstance().addRecvListener(syncAlarmRecvListener);

		// The timeout clears the shared field so later syncAlarm calls are accepted again.
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				DataRecv.getInstance().removeRecvListener(syncAlarmRecvListener);
				syncAlarmRecvListener = null;
				listener.onDataSend(false);
			}
		}, time);

		// Sent after the listener and timer are in place so an early reply is caught. If the send
		// fails, the timer still runs and reports false after time ms.
		return sendData(pdata);
	}

	/**
	 * Needs at least 11 characters, keeps the first 11 and stores each digit as its value 0 to 9,
	 * not as ASCII: "12345678901" gives {0x05, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 1}. A non-digit
	 * within those 11 rejects the whole number; characters after them are cut off before they are
	 * checked.
	 */
	public static boolean sendCallComming(String _number)
	{
		 if (_number == null)
		 {
			 return false;
		 }

		 if (_number.length() < 11)
		 {
			 return false;
		 }

		 if (_number.length() > 11)
		 {
			 _number = _number.substring(0, 11);
		 }

		 byte[] pdata = new byte[12];

		 pdata[0] = (byte)0x05;

		for(int i = 0; i < _number.length(); i++)
		{
			int data = _number.charAt(i);

			if(data < '0' || data > '9')
			{
				return false;
			}

			pdata[i + 1] = (byte)((data - '0')&0xff);
		}

		return sendData(pdata);
	}
	
	/**
	 * The second byte is 1 to start and 2 to stop.
	 */
	public static boolean setCamera(boolean start)
	{
		byte[] pdata = new byte[2];
		pdata[0] = (byte)0x06;
		
		if (start == true)
		{
			pdata[1] = (byte)1;
		}
		else 
		{
			pdata[1] = (byte)2;
		}
		
		return sendData(pdata);	
	}

	/**
	 * Same encoding as setCamera: 1 to start and 2 to stop.
	 */
	public static boolean setAntiLost(boolean start)
	{
		byte[] pdata = new byte[2];
		pdata[0] = (byte)0x07;
		
		if (start == true)
		{
			pdata[1] = (byte)1;
		}
		else 
		{
			pdata[1] = (byte)2;
		}
		
		return sendData(pdata);	
	}
	
	/**
	 * A single-byte command with no parameters.
	 */
	public static boolean findBand()
	{
		byte[] pdata = new byte[] {(byte)0x0d};

		return sendData(pdata);
	}
	
	/**
	 * A fixed two-byte packet with no parameters.
	 */
	public static boolean callSuccess()
	{
		byte[] pdata = new byte[] {(byte)0x2a, (byte)0x01};
		
		return sendData(pdata);	
	}

	/**
	 * The second byte is always 1. Hour and minute are cast to bytes, so only their low 8 bits are
	 * sent.
	 */
	public static boolean setLongsitNotification(int hour, int minute)
	{
		byte[] pdata = new byte[] {(byte)0x19, (byte)1, (byte)hour, (byte)minute};

		return sendData(pdata);
	}

	public static boolean resetBand()
	{
		byte[] pdata = new byte[] {(byte)0x09};
		
		return sendData(pdata);	
	}
	
	public static boolean setAndroidOs()
	{
		byte[] pdata = new byte[] {(byte)0x0e};
		
		return sendData(pdata);	
	}

	public static boolean unbindBand()
	{
		byte[] pdata = new byte[] {(byte)0x12};

		return sendData(pdata);
	}
	
	/**
	 * Unlike setCamera and setAntiLost, off is sent as 0 here, not 2.
	 */
	public static boolean setLightOption(boolean enable)
	{
		byte[] pdata = new byte[2];
		pdata[0] = (byte)0x1e;
		
		if (enable == true)
		{
			pdata[1] = (byte)1;
		}
		else 
		{
			pdata[1] = (byte)0;
		}
		
		return sendData(pdata);	
	}
	
	/**
	 * Only the low 8 bits of t are sent, so 300 arrives as 44.
	 */
	public static boolean sendScreenLock(int t)
	{
		byte[] pdata = new byte[2];
		pdata[0] = (byte)0x1f;
		pdata[1] = (byte)(t&0xff);
		
		return sendData(pdata);	
	}
	
	/**
	 * Shares the command code 0x0f with the heart-beat detect commands but is six bytes long, with
	 * delay placed before hour, minute, heart and pressure.
	 */
	public static boolean sendXinLv(int hour, int minute, int heart, int pressure, int delay)
	{
		byte[] pdata = new byte[6];
		
		pdata[0] = (byte)0x0f;
		pdata[1] = (byte)((delay)&0xff);
		pdata[2] = (byte)((hour)&0xff);
		pdata[3] = (byte)((minute)&0xff);
		pdata[4] = (byte)((heart)&0xff);
		pdata[5] = (byte)((pressure)&0xff);
		
		return sendData(pdata);	
	}
	
	public static boolean sendWeather(int type, int temp, int sign)
	{
		// Each value is cast to a byte, so a temperature of -5 goes out as 0xFB.
		byte[] pdata = new byte[] {(byte)0x15, (byte)type, (byte)temp, (byte)sign};
		
		return sendData(pdata);	
	}
	
	/**
	 * Sends the goal as four little-endian bytes: 10000 is 0x2710, giving {0x25, 0x10, 0x27, 0x00,
	 * 0x00}.
	 */
	public static boolean sendGoalStep(int step)
	{
		String string = Integer.toHexString(step);

		byte[] pdata = new byte[5];
		toBytes(string);

		pdata[0] = (byte)0x25;
		// step count, little endian
		pdata[1] = (byte)(step & 0xff);
		pdata[2] = (byte)((step>>8)&0xff);
		pdata[3] = (byte)((step>>16)&0xff);
		pdata[4] = (byte)((step>>24)&0xff);
		
		return sendData(pdata);	
	}

    // Parses a hex string into bytes, last pair first
    public static byte[] toBytes(String str){
        // A null or blank string gives an empty array.
        if(str == null || str.trim().equals("")) {
            return new byte[0];
        }

        // Each pair of hex digits becomes one byte, stored from the end backwards: "2710" gives
        // {0x10, 0x27}. With an odd length the last character is dropped, and a non-hex pair makes
        // Integer.parseInt throw NumberFormatException.
        byte[] bytes = new byte[str.length() / 2];
        int temp = bytes.length - 1;
        for(int i = 0; i < str.length() / 2; i++){
        	String subStr = str.substring(i * 2, i * 2 + 2);
        	Log.e("devtag1", "subStr:"+subStr);
            bytes[temp] = (byte) (Integer.parseInt(subStr, 16) & 0xff);
            temp--;
        }
        return bytes;
    }

	/**
	 * Sends 0x0c and waits up to time ms for the two-byte reply {0x0c, code}. Codes 1 to 7 map to
	 * types in an order that differs from the enum's order; any other code is ignored and left to
	 * the timeout.
	 */
	public static boolean getBondType(int time, final BondTypeResult result)
	{
		final Timer timer = new Timer();

		final DataRecvListener recvListener = new DataRecvListener()
		{
			@Override
			public void onDataRecvListener(byte[] data)
			{
				if (data.length == 2 && data[0] == 0x0c)
				{
					switch (data[1])
					{
						case 1:

							if (timer != null)
							{
								timer.cancel();
								timer.purge();
							}

							result.onBondTypeResult(true, BOND_TYPE.NORMAL_BOSHI);

							DataRecv.getInstance().removeRecvListener(this);

							break;

						case 2:

							if (timer != null)
							{
								timer.cancel();
								timer.purge();
							}

							result.onBondTypeResult(true, BOND_TYPE.NORMAL_SHILANWEI);

							DataRecv.getInstance().removeRecvListener(this);

							break;

						case 3:

							if (timer != null)
							{
								timer.cancel();
								timer.purge();
							}

							result.onBondTypeResult(true, BOND_TYPE.HEARTBEAT_BOSHI);

							DataRecv.getInstance().removeRecvListener(this);

							break;

						case 4:

							if (timer != null)
							{
								timer.cancel();
								timer.purge();
							}

							result.onBondTypeResult(true, BOND_TYPE.HEARTBEAT_SHILANWEI);

							DataRecv.getInstance().removeRecvListener(this);

							break;


						case 5:

							if (timer != null)
							{
								timer.cancel();
								timer.purge();
							}

							result.onBondTypeResult(true, BOND_TYPE.RATE_PRESSURE);

							DataRecv.getInstance().removeRecvListener(this);

							break;

						case 6:

							if (timer != null)
							{
								timer.cancel();
								timer.purge();
							}

							result.onBondTypeResult(true, BOND_TYPE.RATE_PRESSURE_BEAT);

							DataRecv.getInstance().removeRecvListener(this);

							break;

						case 7:

							if (timer != null)
							{
								timer.cancel();
								timer.purge();
							}

							result.onBondTypeResult(true, BOND_TYPE.NORMAL);

							DataRecv.getInstance().removeRecvListener(this);

							break;
					}
				}
			}
		};

		// The listener and timer are set up before the request goes out, so an early reply is not
		// missed.
		DataRecv.getInstance().addRecvListener(recvListener);

		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				DataRecv.getInstance().removeRecvListener(recvListener);

				// On timeout the type is null.
				result.onBondTypeResult(false, null);
			}

		}, time);

		// If the send fails, the listener and timer are undone at once, and the caller gets false
		// with no callback.
		if (sendData(new byte[]{(byte)0x0c}) == false)
		{
			DataRecv.getInstance().removeRecvListener(recvListener);
			timer.cancel();

			return false;
		}

		return true;
	}

	/**
	 * Has no timeout: the listener stays registered until a {0x0c, code} reply arrives. It is
	 * removed on that reply even when the code is outside 1 to 7, and then no callback is made.
	 */
	public static boolean getBondType(final BondTypeResult result)
	{
		DataRecvListener recvListener = new DataRecvListener()
		{
			@Override
			public void onDataRecvListener(byte[] data)
			{
				if (data.length == 2 && data[0] == 0x0c)
				{
					DataRecv.getInstance().removeRecvListener(this);
					switch (data[1])
					{
						case 1:

							result.onBondTypeResult(true, BOND_TYPE.NORMAL_BOSHI);

							break;

						case 2:

							result.onBondTypeResult(true, BOND_TYPE.NORMAL_SHILANWEI);

							break;

						case 3:

							result.onBondTypeResult(true, BOND_TYPE.HEARTBEAT_BOSHI);

							break;

						case 4:

							result.onBondTypeResult(true, BOND_TYPE.HEARTBEAT_SHILANWEI);

							break;


						case 5:

							result.onBondTypeResult(true, BOND_TYPE.RATE_PRESSURE);

							break;

						case 6:

							result.onBondTypeResult(true, BOND_TYPE.RATE_PRESSURE_BEAT);

							break;

						case 7:

							result.onBondTypeResult(true, BOND_TYPE.NORMAL);

							break;
					}
				}
			}
		};

		DataRecv.getInstance().addRecvListener(recvListener);

		if (sendData(new byte[]{(byte)0x0c}) == false)
		{
			DataRecv.getInstance().removeRecvListener(recvListener);
			return false;
		}

		return true;
	}

	/**
	 * Shares the command code 0x0f with sendXinLv; a second byte of 1 starts detection and 0 stops
	 * it.
	 */
	public static boolean startHeartBeatDetect()
	{
		return sendData(new byte[]{(byte)0x0f, (byte)0x01});
	}

	/**
	 * Repeats the start command count times, sleeping interval ms after each, on its own thread.
	 * It returns true at once, whatever the sends do.
	 */
	public static boolean startHeartBeatDetect(final int count, final int interval)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for (int i = 0; i < count; i++)
				{
					DataSend.sendData(new byte[]{(byte)0x0f, (byte)0x01});

					try
					{
						Thread.sleep(interval);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

		}).start();

		return true;
	}

	public static boolean stopHeartBeatDetect()
	{

		return sendData(new byte[]{(byte)0x0f, (byte)0x00});
	}

	/**
	 * The second byte is 1 to start and 0 to stop, as in the heart-beat commands.
	 */
	public static boolean startHeartRateDetect()
	{
		return sendData(new byte[]{(byte)0x13, (byte)0x01});
	}

	public static boolean stopHeartRateDetect()
	{
		return sendData(new byte[]{(byte)0x13, (byte)0x00});
	}

	/**
	 * Chunks the text for the band generation, frames each chunk with its position and the total
	 * count, and sends the chunks in order on the caller's thread. It stops and returns false at
	 * the first failed send. Text that gives no chunks sends nothing and still returns true.
	 */
	public static boolean sendMsgContent(NotificationType type, String msgContent)
	{	
		  // A null message is replaced so that something is still shown on the band.
		  if(msgContent==null) 
		  {
			  msgContent = "UNKNOWN";
		  }

		  ArrayList<byte[]> pMsgList;

		  if((BandDevice.getInstance().bandGeneration)==0)
		  {
			  pMsgList = convertBand0Msg(msgContent);
		  }
		  else
		  {
			  pMsgList = convertBand1Msg(msgContent);
		  }

		  try
		  {
				final DebugActivity debugActivity = DebugActivity.getInstance();

				if (debugActivity != null)
				{
					debugActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							debugActivity.addString("消息分发次数 : " + pMsgList.size());
						}
					});
				}

			  int size = pMsgList.size();

			  for(int i=0; i<size; i++)
			  {
				 // Assigned once on each path, so the debug Runnable below can capture it.
				 byte[] data ;
				 
				 if((BandDevice.getInstance().bandGeneration)==0)
				 {
					 data = convertBand0Packet(pMsgList.get(i), i, size, type);
				 }
				 else
				 {
					 data = convertBand1Packet(pMsgList.get(i), i, size, type);
				 }

		         boolean i_send = sendData(data);

		         if(i_send == false) 
		         {
		        	 return false;
		         }

				if (debugActivity != null)
				{
					debugActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							debugActivity.addString("Notification msg sent : " + Format.byteset2string(data, data.length));
						}
					});
				}

			  	// Pauses after every chunk, the last one included: 1000 ms when
			  	// AndroidUtil.isOtherDevice() is true, 100 ms otherwise.
			  	Thread.sleep(AndroidUtil.isOtherDevice() ? 1000 : 100);
			 }
		  } 
		  catch (InterruptedException e) 
		  {
			e.printStackTrace();
		  }
		  return true;
		  
	}
	
	// Splits the message into chunks of at most 17 bytes, three chunks at most
	private static ArrayList<byte[]> convertBand0Msg(String msgContent)
	{
		// The limit 51 equals three 17-byte chunks. Anything past 34 bytes goes into the third
		// chunk whatever its length: 40 bytes give chunks of 17, 17 and 6.
		byte[] pdata = PublicFunction.getStringByte(msgContent,51);		
		ArrayList<byte[]> msgData = new ArrayList<byte[]>();
			
		if(pdata.length>(17*2))
		{
			int size = pdata.length;			
			byte[] data1 = Arrays.copyOfRange(pdata, 0, 17);	
			byte[] data2 = Arrays.copyOfRange(pdata, 17, (17*2));
			byte[] data3 = Arrays.copyOfRange(pdata, (17*2), size);
			msgData.add(data1);
			msgData.add(data2);
			msgData.add(data3);
		}
		else if(pdata.length>17)
		{
			int size = pdata.length;
			byte[] data1 = Arrays.copyOfRange(pdata, 0, 17);	
			byte[] data2 = Arrays.copyOfRange(pdata, 17,size);
			msgData.add(data1);
			msgData.add(data2);			
		}
		else if(pdata.length>0)
		{
			byte[] data = Arrays.copyOfRange(pdata,0, pdata.length);
			msgData.add(data);
		}
		
		return msgData;	
	}		
	
	/**
	 * Chunking for later generations is left entirely to PublicFunction.
	 */
	private static ArrayList<byte[]> convertBand1Msg(String msgContent)
	{
		return PublicFunction.getStringByteListWithUtf1(msgContent);
	}
	
	/**
	 * Adds a three-byte header: a position code (17, 19 or 20 for the first, second and third
	 * chunk), the type code, and a last-chunk flag. The second of two WECHAT chunks with 5 payload
	 * bytes becomes {19, 1, 1, payload}, 8 bytes long. A position past 2 leaves byte 0 at 0.
	 */
	private static byte[] convertBand0Packet(byte[] pdata, int position, int total, NotificationType type)
	{
		int dataLen = pdata.length + 3;
		byte[] pMessage = new byte[dataLen];
		switch (position) 
		{
			case 0:
				pMessage[0] = (byte)17;
				break;
			case 1:
				pMessage[0] = (byte)19;
				break;
			case 2:
				pMessage[0] = (byte)20;
				break;
		}
		switch (type)
		{
			case PHONE:
				pMessage[1] = (byte) 3;
				break;
			case MSM:
				pMessage[1] = (byte) 2;
				break;
			case QQ:
				pMessage[1] = (byte) 0;
				break;
			case WECHAT:
				pMessage[1] = (byte) 1;
				break;
			case FACEBOOK:
				pMessage[1] = (byte) 4;
				break;
			case TWITTER:
				pMessage[1] = (byte) 5;
				break;
			case SKYPE:
				pMessage[1] = (byte) 6;
				break;
			case WHATSAPP:
				pMessage[1] = (byte) 7;
				break;
			case LINE:
				pMessage[1] = (byte) 8;
				break;
			case TALK:
				pMessage[1] = (byte) 9;
				break;
			// SITTING, DRINKING and MAIL return here with only the position code set, so no flag
			// or payload is copied.
			default:
				return pMessage;
		}

		// last chunk flag
		if (position == (total - 1))
		{
			pMessage[2] = (byte)1;
		}
		else
		{
			pMessage[2] = (byte)0;
		}
		
		for (int i = 0; i < pdata.length; i++) 
		{
			pMessage[i + 3] = pdata[i];
		}
		return pMessage;
	}
	
	
	/**
	 * Only the first chunk carries type and count: three PHONE chunks start with {0x21, 3, 3,
	 * payload}, and each later chunk is just 0x21 followed by its payload. The payload therefore
	 * starts at offset 3 in the first chunk and at offset 1 in the others.
	 */
	private static byte[] convertBand1Packet(byte[] pdata, int position, int total, NotificationType type)
	{
		int dataLen = 1;

		switch (position)
		{
		case 0:
			dataLen += 2;
			break;

		default:
			break;

		}

		dataLen += pdata.length;

		byte[] pMessage = new byte[dataLen];

		pMessage[0] = (byte) 0x21;

		switch (position)
		{
		case 0:
			switch (type)
			{
			case QQ:
				pMessage[1] = (byte) 0;
				break;
			case WECHAT:
				pMessage[1] = (byte) 1;
				break;
			case MSM:
				pMessage[1] = (byte) 2;
				break;
			case PHONE:
				pMessage[1] = (byte) 3;
				break;
			case FACEBOOK:
				pMessage[1] = (byte) 4;
				break;
			case TWITTER:
				pMessage[1] = (byte) 5;
				break;
			case SKYPE:
				pMessage[1] = (byte) 6;
				break;
			case WHATSAPP:
				pMessage[1] = (byte) 7;
				break;
			case LINE:
				pMessage[1] = (byte) 8;
				break;
			case TALK:
				pMessage[1] = (byte) 9;
				break;
			// An unmapped type on the first chunk returns with the type byte at 0 and no count or
			// payload.
			default:
				return pMessage;
			}

			// number of chunks
			pMessage[2] = (byte) (0xff & total);
			break;

		default:
			break;

		}

		for (int i = 0; i < pdata.length; i++)
		{
			pMessage[i + dataLen - pdata.length] = pdata[i];
		}
		
		return pMessage;
	}

	/**
	 * The enum order differs from the device codes handled in getBondType (1 NORMAL_BOSHI, 2
	 * NORMAL_SHILANWEI, 3 HEARTBEAT_BOSHI, …), so ordinal() cannot stand in for those codes.
	 */
	static public enum BOND_TYPE
	{
		NORMAL_BOSHI,
		HEARTBEAT_BOSHI,
		NORMAL_SHILANWEI,
		HEARTBEAT_SHILANWEI,
		RATE_PRESSURE,
		RATE_PRESSURE_BEAT,
		NORMAL
	}
	
	public static boolean callEnd()
	{
		
		return sendData(new byte[]{(byte)0x18});		
	}

	/**
	 * Listener of the pending recharge. While it is non-null, rechargePay refuses new calls.
	 */
	static DataRecvListener rechargePayListener = null;
	
	/**
	 * Splits amount into an integer part and two decimal digits, packs them as BCD after 0xa0, and
	 * waits up to time ms for the single-byte 0xA0 acknowledgement.
	 */
	public static boolean rechargePay(double amount, int time, final DataSendListener dataSendListener)
	{
		if (rechargePayListener != null)
		{
			return false;
		}

		// Zero and negative amounts are rejected before anything is sent.
		if(amount <= 0.0f)
		{
			return false;
		}
		
		int iyuan = 0;
		int ifen = 0;
		
		byte[] pdata = new byte[7];
		pdata[0] = (byte)(0xa0);	
		
		iyuan = (int)amount;
		
		double dif = amount - (double)iyuan;
		
		// A whole amount leaves the decimal part at 0.
		if(dif != 0.0f)
		{
			String difString = String.valueOf(dif);

			// The decimal part is read from the string form of the fraction: a string that starts
			// "0.996" gives 99, the third digit 6 raises it to 100, and the carry below turns that
			// into one more unit and 0.
			if(difString.length() > 5)
			{
				// keep two decimals, rounding on the third
				difString = difString.substring(0, 5);
				int dotIndex = difString.indexOf('.');
				String fString = difString.substring(dotIndex+1, dotIndex+3);
				ifen = Integer.valueOf(fString);

				fString = difString.substring(dotIndex + 3, dotIndex + 4);
				int iTemp = Integer.valueOf(fString);

				if(iTemp >= 5)
				{
					++ifen;
				}
				// a fraction that rounds up to 100 cents carries into the integer part
				iyuan += ifen / 100;
				ifen %= 100;
			}
			else
			{
				// "0.5" is padded to "0.50" so 12.5 gives the decimal part 50, not 5; "0.25" is
				// taken as it is and gives 25.
				if(difString.length() == 3)
				{
					difString += '0';
				}
				
				int dotIndex = difString.indexOf('.');
				String fString = difString.substring(dotIndex+1, difString.length());
				ifen = Integer.valueOf(fString);
			}
		}
		
		// amount as BCD: ten integer digits followed by two decimal digits
		pdata[1] = (byte)((byte)((iyuan/1000000000%10)<<4) + (byte)(((iyuan/100000000)%10)));
		pdata[2] = (byte)((byte)((iyuan/10000000%10)<<4) + (byte)(((iyuan/1000000)%10)));
		pdata[3] = (byte)((byte)((iyuan/100000%10)<<4) + (byte)(((iyuan/10000)%10)));
		pdata[4] = (byte)((byte)((iyuan/1000%10)<<4) + (byte)(((iyuan/100)%10)));	
		pdata[5] = (byte)((byte)((iyuan/10%10)<<4) + (byte)((iyuan%10)));
		pdata[6] = (byte)((byte)((ifen/10%10)<<4) + (byte)((ifen%10)));
		
		final Timer timer = new Timer();
		
		rechargePayListener = new DataRecvListener()
		{
			@Override
			public void onDataRecvListener(byte[] data)
			{
				// The acknowledgement is the single byte 0xA0.
				if (data[0] == (byte)0xA0 && data.length == 1)
				{
					// Clearing the shared field lets later recharges start, and the timer task
					// then finds nothing left to report.
					if (rechargePayListener != null)
					{
						DataRecv.getInstance().removeRecvListener(rechargePayListener);
						rechargePayListener = null;
					}

					if (dataSendListener != null)
					{
						dataSendListener.onDataSend(true);
					}

					if (timer != null)
					{
						timer.cancel();
						timer.purge();
					}
				}
			}
		};

		DataRecv.getInstance().addRecvListener(rechargePayListener);

		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// a reply that came first has taken the listener out and reported success
				boolean timedOut = false;
				if (rechargePayListener != null)
				{
					timedOut = DataRecv.getInstance().removeRecvListener(rechargePayListener);
					rechargePayListener = null;
				}

				if (timedOut && dataSendListener != null)
				{
					dataSendListener.onDataSend(false);
				}
			}

		}, time);

		// A failed send undoes the listener and timer, so the caller gets false and no callback.
		if (sendData(pdata) == false)
		{
			if (rechargePayListener != null)
			{
				DataRecv.getInstance().removeRecvListener(rechargePayListener);
				rechargePayListener = null;
			}

			timer.cancel();
			timer.purge();

			return false;
		}

		return true;		
	}
	
	/**
	 * Listener of the pending balance request. While it is non-null, getPayBalance refuses new
	 * calls.
	 */
	static DataRecvListener getPayBalanceListener = null;
	
	/**
	 * Sends 0xa1 and waits up to time ms for a 7-byte reply that starts with 0xA1. The reply
	 * {0xA1, 0x00, 0x00, 0x00, 0x12, 0x34, 0x56} reports 1234 + 56/100 = 1234.56.
	 */
	public static boolean getPayBalance(int time, final BalanceListener balanceListener)
	{	
		if (getPayBalanceListener != null)
		{
			return false;
		}
		
		byte[] pdata = new byte[1];
		pdata[0] = (byte)(0xa1);	
		
		final Timer timer = new Timer();
		
		getPayBalanceListener = new DataRecvListener()
		{
			@Override
			public void onDataRecvListener(byte[] data)
			{
				if (data[0] == (byte)0xA1 && data.length == 7)
				{
					// balance as BCD: ten integer digits followed by two decimal digits
					double yuan = (((data[1] >> 4) & 0x0f)*1000000000) + (((data[1] >> 0) & 0x0f)*100000000)
					+ (((data[2] >> 4) & 0x0f)*10000000) + (((data[2] >> 0) & 0x0f)*1000000)
					+ (((data[3] >> 4) & 0x0f)*100000) + (((data[3] >> 0) & 0x0f)*10000)
					+ (((data[4] >> 4) & 0x0f)*1000) + (((data[4] >> 0) & 0x0f)*100)
					+ (((data[5] >> 4) & 0x0f)*10) + (((data[5] >> 0) & 0x0f));
					
					double fen = (((data[6] >> 4) & 0x0f)*10) + (((data[6] >> 0) & 0x0f));	
					
					Double balance = 0.0;
					balance = yuan + balance;
					balance = balance + (fen/100.0f);

					// Clearing the shared field before the callback lets the callback start
					// another request.
					if (getPayBalanceListener != null)
					{
						DataRecv.getInstance().removeRecvListener(getPayBalanceListener);
						getPayBalanceListener = null;
					}

					if (balanceListener != null)
					{
						balanceListener.onBalanceGet(true, balance);
					}

					if (timer != null)
					{
						timer.cancel();
						timer.purge();
					}
				}
			}
		};

		DataRecv.getInstance().addRecvListener(getPayBalanceListener);

		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// a reply that came first has taken the listener out and reported success
				boolean timedOut = false;
				if (getPayBalanceListener != null)
				{
					timedOut = DataRecv.getInstance().removeRecvListener(getPayBalanceListener);
					getPayBalanceListener = null;
				}

				if (timedOut && balanceListener != null)
				{
					balanceListener.onBalanceGet(false, -1.0f);
				}
			}

		}, time);

		// A failed send undoes the listener and timer, so the caller gets false and no callback.
		if (sendData(pdata) == false)
		{
			if (getPayBalanceListener != null)
			{
				DataRecv.getInstance().removeRecvListener(getPayBalanceListener);
				getPayBalanceListener = null;
			}

			timer.cancel();
			timer.purge();

			return false;
		}

		return true;		
	}
	
	public static enum NotificationType 
	{
		SITTING,
		DRINKING,
		QQ,
		WECHAT,
		MSM,
		FACEBOOK,
		SKYPE,
		TWITTER,
		WHATSAPP,
		PHONE,
		MAIL,
		LINE,
		TALK
	}
}

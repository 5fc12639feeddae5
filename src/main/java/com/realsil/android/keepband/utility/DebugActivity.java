/*
 * Debug screen for exercising the band link by hand. Typed data is converted to bytes and either
 * queued for sending through DataSendTask, with the reply shown in the list, or fed into DataRecv
 * as if it had been received. A FileSendThread streams a raw resource through DataSend in chunks
 * of a chosen size and delay, reporting progress through the handler to a dialog. The send and
 * receive fields are restored from SharedPreferences in onCreate and saved again in onPause.
 */
package com.realsil.android.keepband.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.crash.PublicFunction;
import com.realsil.android.keepband.redirect.DataRecv;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.redirect.DataSendObject;
import com.realsil.android.keepband.redirect.DataSendTask;
import com.realsil.android.keepband.redirect.OnDataSendListener;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 调试界面
 */
public class DebugActivity extends Activity {
	ListView list;
	EditText editText;
	EditText editTextRecv;
	EditText editTextPhone;
	EditText editTextText;
	Button sendBtn;
	Button recvBtn;
	Button phoneBtn;
	Button textBtn;
	Button fileBtn;
	
	EditText editDelay;
	EditText editPkg;
	
	/**
	 * The file button starts a fresh local thread on each click rather than using this field.
	 */
	FileSendThread fileSendThread;
	
	ArrayList<String> arr = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	
	private ProgressDialog pd;
	/**
	 * Shared between the dialog's cancel listener on the UI thread and FileSendThread; volatile
	 * makes the cancel visible to the loop, which checks it before each chunk.
	 */
	private volatile boolean isSending = false;
	
	/**
	 * Created with the activity, so it handles messages on the main thread; msg.what holds the
	 * bytes sent so far, and dividing by 1024 gives whole kilobytes, e.g. 5120 bytes shows as 5.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pd.setProgress(msg.what / 1024);
		}
	};
	
	/**
	 * Set in onCreate to the most recently created activity, and used by other code to reach the
	 * log list.
	 */
	public static DebugActivity instance;
	
	/**
	 * @return the current instance, or null if none was created
	 */
	public static synchronized DebugActivity getInstance() {
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_debug);
		list = (ListView)findViewById(R.id.list);
		editText = (EditText)findViewById(R.id.editText);
		editTextRecv = (EditText)findViewById(R.id.editText_recv);
		editTextPhone = (EditText)findViewById(R.id.editText_phone);
		editTextText = (EditText)findViewById(R.id.editText_text);
		
		editPkg  = (EditText)findViewById(R.id.input_pkg);
		editDelay  = (EditText)findViewById(R.id.input_delay);
		
		sendBtn = (Button)findViewById(R.id.button);
		recvBtn = (Button)findViewById(R.id.button_recv);
		phoneBtn = (Button)findViewById(R.id.button_phone);
		textBtn = (Button)findViewById(R.id.button_text);
		fileBtn = (Button)findViewById(R.id.button_file);
		
		SharedPreferences sp = getSharedPreferences("WristBandDebug.xml", MODE_PRIVATE);
		editText.setText(sp.getString("sendData", ""));
		editTextRecv.setText(sp.getString("recvData", ""));
		
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				byte[] dataSend = null;
				try {
					dataSend = Format.string2byteset(editText.getEditableText().toString());
				} catch (Exception e) {
					Toast.makeText(getBaseContext(), "发送失败：" + e.toString(), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Sends asynchronously; the listener may run off the UI thread, so it hops to
				// runOnUiThread before touching the list.
				DataSendTask.addTask(
				new DataSendObject(dataSend, (byte)1, new OnDataSendListener() {
					
					@Override
					public void onDataSend(final boolean result, final byte[] data) {
						DebugActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(result) {
									DebugActivity.this.addString("成功发送，返回:" + Format.byteset2string(data,data.length));
								}
								else {
									DebugActivity.this.addString("发送失败");
								}
							}
						});
					}
				}));
			}
		});
		
		recvBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				byte[] recvData = null;
				try {
					recvData = Format.string2byteset(editTextRecv.getEditableText().toString());
				} catch (Exception e) {
					Toast.makeText(getBaseContext(), "发送失败：" + e.toString(), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The parsed bytes are logged first, then handed to DataRecv as if they had come
				// from the band.
				DebugActivity act = DebugActivity.getInstance();
				if(act != null)
				{
					act.addString(recvData);
				}
				
				// Format.string2byteset either returns or throws, and a throw returns early, so
				// this null check can only fail if that method itself returns null.
				if(recvData != null) {
					DataRecv.getInstance().handleData(recvData);
				}
			}
		});
		
		phoneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNo = editTextPhone.getEditableText().toString();
				String contactName = PublicFunction.getContactNameByPhoneNumber_p(getBaseContext(), phoneNo);
				Toast.makeText(getApplicationContext(), "Contact name = " + contactName, Toast.LENGTH_LONG).show();
			}
		});
		
		textBtn.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				String text = editTextText.getEditableText().toString();
				byte[] textByte = PublicFunction.getStringByte(text, 18);
				DebugActivity.this.addString(textByte);
			}
		});
		
		pd = new ProgressDialog(this);
		pd.setTitle("正在发送文件");
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCanceledOnTouchOutside(false);
		// The two placeholders show progress and max, both set in kilobytes.
		pd.setProgressNumberFormat("%1d kb/%2d kb");
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				isSending = false;
			}
		});
		
		fileBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int bufferLen;
				int delay;
				String sBufferLen = editPkg.getEditableText().toString();
				String sDelay = editDelay.getEditableText().toString();
				
				try {
					// Integer.valueOf throws NumberFormatException on empty or non-numeric text,
					// which the same catch turns into a toast; a delay of 0 is allowed and means
					// no pause.
					bufferLen = Integer.valueOf(sBufferLen);
					delay = Integer.valueOf(sDelay);
					if(bufferLen <= 0) throw new Exception("数字必须大于0"); 
					if(delay < 0) throw new Exception("延时必须大于0"); 
				} catch (Exception e) {
					Toast.makeText(getBaseContext(), "数字转换错误：" + e.toString(), Toast.LENGTH_SHORT).show();
					return;
				}
				
				FileSendThread thread = new FileSendThread();
				thread.setBufferLen(bufferLen);
				thread.setDelay(delay);
				thread.start();
			}
		});
		
		adapter = new ArrayAdapter<String>(this,  android.R.layout.simple_expandable_list_item_1,arr );
		list.setAdapter(adapter);
	}
	
	/**
	 * Notifies the adapter directly, so it must be called on the UI thread.
	 */
	public void addString(String str) {
		arr.add(Format.getDateTime() + " : " + str);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Unlike the String overload, it posts the adapter notification to the UI thread, so it can be
	 * called from other threads.
	 */
	public void addString(byte[] data) {
		Log.v("YeYe", Format.byteset2string(data, data.length));
		arr.add(Format.getDateTime() + " : " + Format.byteset2string(data, data.length));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences sp = getSharedPreferences("WristBandDebug.xml", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("recvData", editTextRecv.getEditableText().toString());
		editor.putString("sendData", editText.getEditableText().toString());
		// commit writes synchronously, so the values are on disk before the activity can be
		// killed.
		editor.commit();
	}
	
	
	/**
	 * Reads the raw stream resource in chunks of bufferLen bytes and sends each one with
	 * DataSend.sendData, pausing delay milliseconds between chunks. It stops at end of stream, on
	 * a failed send, or when isSending is cleared by cancelling the dialog.
	 */
	class FileSendThread extends Thread {
		private int bufferLen = 20;
		private int delay = 0;
		
		public void setBufferLen(int bufferLen) {
			this.bufferLen = bufferLen;
		}
		
		
		
		public void setDelay(int delay) {
			this.delay = delay;
		}



		@Override
		public void run() {
			super.run();
			Resources res = getResources();
			try (InputStream io = res.openRawResource(R.raw.stream)) {
				
				// The maximum is in whole kilobytes, so a 5000-byte resource gives 4, and anything
				// under 1024 bytes gives 0.
				pd.setMax(io.available() / 1024);
				
				DebugActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pd.show();
					}
				});
				
				int count = 0;
				byte[] buf = new byte[bufferLen]; 
				int readlen = 0;
				// Set before the loop so that a cancel from an earlier run does not stop this one
				// at once.
				isSending = true;
				while((readlen = io.read(buf)) != -1) {
					if(isSending == false) break;
					// copyOf trims each chunk to the bytes actually read, so a 50-byte resource
					// with bufferLen 20 goes out as 20, 20 and 10 bytes.
					if(DataSend.sendData(Arrays.copyOf(buf, readlen)) == false) {
						pd.dismiss();
						DebugActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(DebugActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
							}
						});
						break;
					}
					count += readlen;
					handler.sendEmptyMessage(count);
					if(delay != 0) {
						Thread.sleep(delay);
					}
				}
				// Reached after normal end, cancel or a failed send; the stream is closed by
				// try-with-resources.
				pd.dismiss();
				
				
			} catch (Exception e) {
				// IO errors and an interrupted sleep are only logged, and the dialog is not
				// dismissed on this path.
				e.printStackTrace();
			}
		}
		
	}
}

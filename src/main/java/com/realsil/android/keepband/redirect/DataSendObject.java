/*
 * Mutable record for one outgoing packet awaiting a reply. It holds the bytes, the first byte
 * expected in the reply, the retry limit and counter, the received flag and reply, and the
 * completion listener. DataSendTask's receive listener sets isRecv and dataRecv, and its runner
 * thread advances retryTime and fires the listener, always under DataSendTask's listLock.
 */
package com.realsil.android.keepband.redirect;

/**
 * DataSendObject（数据包）
 * 
 * 用来装备数据内容
 * 
 * 
 * 数据内容解析
 * 	data
 * 		数据包的内容
 *  recvPattern
 *  	期望收到的下位机数据包格式
 *  retry
 *  	重试次数
 *  onDataSendListener
 *  	重试结束或收到数据后回调的listener 
 */
public class DataSendObject
{
	public DataSendObject(byte[] data, byte recvPattern, int retry, OnDataSendListener onDataSendListener)
	{
		super();
		this.data = data;
		this.recvPattern = recvPattern;
		this.retry = retry;
		this.onDataSendListener = onDataSendListener;
	}
	
	/**
	 * Leaves retry at its default of 5.
	 */
	public DataSendObject(byte[] data, byte recvPattern, OnDataSendListener onDataSendListener)
	{
		super();
		this.data = data;
		this.recvPattern = recvPattern;
		this.onDataSendListener = onDataSendListener;
	}
	
	private byte[] data;
	private byte recvPattern;
	/**
	 * Limit on resends after the initial send made by addTask; the task fails on the first tick
	 * where retryTime has reached this value.
	 */
	private int retry = 5;
	private int retryTime = 0;
	private boolean isRecv = false;
	private byte[] dataRecv;
	private OnDataSendListener onDataSendListener;
	public byte[] getData()
	{
		return data;
	}
	public void setData(byte[] data)
	{
		this.data = data;
	}
	public byte getRecvPattern()
	{
		return recvPattern;
	}
	public void setRecvPattern(byte recvPattern)
	{
		this.recvPattern = recvPattern;
	}
	public int getRetry()
	{
		return retry;
	}
	public void setRetry(int retry)
	{
		this.retry = retry;
	}
	public OnDataSendListener getOnDataSendListener()
	{
		return onDataSendListener;
	}
	public void setOnDataSendListener(OnDataSendListener onDataSendListener)
	{
		this.onDataSendListener = onDataSendListener;
	}
	public boolean isRecv()
	{
		return isRecv;
	}
	public void setRecv(boolean isRecv)
	{
		this.isRecv = isRecv;
	}
	public byte[] getDataRecv()
	{
		return dataRecv;
	}
	public void setDataRecv(byte[] dataRecv)
	{
		this.dataRecv = dataRecv;
	}

	public int getRetryTime()
	{
		return retryTime;
	}
	public void setRetryTime(int retryTime)
	{
		this.retryTime = retryTime;
	}
}

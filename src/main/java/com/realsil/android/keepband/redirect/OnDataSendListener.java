/*
 * Completion callback: ret is true with the reply packet, or false with null once retries run out;
 * it runs on the DataSendTask runner thread.
 */
package com.realsil.android.keepband.redirect;

public interface OnDataSendListener
{
 void onDataSend(boolean ret, byte[] data); 
}

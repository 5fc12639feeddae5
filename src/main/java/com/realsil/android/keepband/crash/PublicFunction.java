/*
 * Static helpers for a band companion app that need no instance state. They estimate distance from
 * RSSI, resolve file paths and look up phone contacts through the ContentResolver. They encode
 * text and contact lists into byte chunks of at most 17 or 19 bytes for sending to the device.
 * They also persist the last heart-beat reading and a bond type in the private "keepBand"
 * SharedPreferences file, so each getter reads what the matching setter wrote.
 */
package com.realsil.android.keepband.crash;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.realsil.android.keepband.util.ContactsPickerHelper;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicFunction {
	
	public static final String TAG = "PublicFunction";

	/**
	 * Estimates distance as 10 raised to (|rssi| - 59) / 20, with 59 as the reference magnitude.
	 */
	public static double getDistanceByRssi(int rssi) {
		double distance = 1;
        int absRssi = Math.abs(rssi);
        // The division is on ints, so the exponent is truncated toward zero: rssi -80 gives 21/20
        // = 1 and a distance of 10.0, while rssi -50 gives -9/20 = 0 and a distance of 1.0.
        distance = Math.pow(10, (absRssi - 59) / 20);
        return distance;
	}
	/**
	 * Returns true only when the folder already existed; a missing folder gets one mkdir attempt,
	 * but the result is false whether or not it was created.
	 */
	public static boolean isFolderExists(String strFolder) {  
        File file = new File(strFolder);  
  
        if (!file.exists()) {  
            if (file.mkdir()) {  
                return false;  
            } else {  
                return false;  
            }  
        }  
        return true;  
    }
	
	 /**
	  * Content URIs are resolved by reading the "_data" column of the first row, and file URIs by
	  * their path part. Any other scheme, an empty result or any exception gives null.
	  */
	 public static String getPath(Context context, Uri uri) {  
	        if ("content".equalsIgnoreCase(uri.getScheme())) {  
	            String[] projection = { "_data" };  
	            Cursor cursor = null;  

	            try {  
	                cursor = context.getContentResolver().query(uri, projection, null, null, null);  
	                // A missing column throws here and a null cursor fails on this call; both land
	                // in the catch and end as null.
	                int column_index = cursor.getColumnIndexOrThrow("_data");  
	                if (cursor.moveToFirst()) {  
	                    return cursor.getString(column_index);  
	                }  
	            } catch (Exception e) {  
	                // Eat it  
	            } finally {
	                if (cursor != null) cursor.close();
	            }  
	        }  
	        else if ("file".equalsIgnoreCase(uri.getScheme())) {  
	            return uri.getPath();  
	        }  
	        return null;  
	    }  
	 /**
	  * Matches the stored NUMBER exactly against address, so a differently formatted number (with
	  * spaces or a country prefix) finds no row. When rows match, only the first row's display
	  * name is used.
	  */
	 public static String getContactNameByPhoneNumber(Context context, String address) {  
	        String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,  
	                ContactsContract.CommonDataKinds.Phone.NUMBER};  
	          
	        Cursor cursor = context.getContentResolver().query(  
	                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  
	                projection, 
	                ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",  
	                new String[] { String.valueOf(address) },  
	                null);  
	  
	        String name = null;  
	          
	        if (cursor == null) {  
	            Log.d(TAG, "getPeople null");  
	            return null;  
	        }  
	   // With no matching rows, name stays null and that is returned.
	   if (cursor.getCount() > 0) {  
	            cursor.moveToPosition(0);  
	          
	        // 取得联系人名字  
	            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);  
	            name = cursor.getString(nameFieldColumnIndex); 
	        }  
	        cursor.close();
	  
	        return name;  
	    } 
	 /**
	  * Scans every phone row and normalizes each stored number before comparing, which makes it
	  * looser than the exact-match variant above. address itself is not normalized, so it must
	  * already be in the stripped form.
	  */
	 public static String getContactNameByPhoneNumber_p(Context context, String address) {  
	        String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,  
	                ContactsContract.CommonDataKinds.Phone.NUMBER};  
	          
	        Cursor cursor = context.getContentResolver().query(  
	                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,  
	                projection,  
	                null,
	                null,
	                null); 
	        if (cursor == null) {  
	            Log.d(TAG, "getPeople null");   
	            return null;  
	        }   
	        for (int pos = 0; pos < cursor.getCount(); pos++) {  
	            cursor.moveToPosition(pos); 
	            // 取得联系人名字   
	            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME); 
	            int numberFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
	            // Removes "+86", dashes and spaces, so a stored "+86 138-0000-0000" compares as
	            // "13800000000".
	            String num = cursor.getString(numberFieldColumnIndex).replace("+86", "").replace("-", "").replace(" ", "");
	            if(num.equals(address)){
	        	String name = cursor.getString(nameFieldColumnIndex);
	        	cursor.close();
	        	return name;
	            }
	        } 
	        cursor.close();
	        return null;
	    } 
	
	 /**
	  * Encodes each character in GB2312 and stops at the first character whose bytes would push
	  * the total past maxlen, so later shorter characters are not squeezed in. Returns null if
	  * encoding throws.
	  */
	 public static byte[] getStringByte(String string,int maxlen){
		
		int len = string.length(); 
		byte[]	buf = new byte[len * 2];
		int n1 = 0;
		for(int i = 0;i < len;i++ ){
			
			String s1 = string.substring(i, i+1);
			Log.e("PublicFunction", "get phone name:"+ s1);
			try {
				byte[] bt = s1.getBytes("GB2312");
					 
				// Two-byte characters copy exactly two bytes; the buffer was sized at len*2 for
				// this case.
				if(bt.length > 1)
				{
					if((n1 + 2) <= maxlen){
						buf[n1++] = (byte ) (bt[0] & 0xff);
						buf[n1++] = (byte ) (bt[1] & 0xff);
						}else{
						break;
						}
				}else{
					if((n1 + 1) <= maxlen){
						buf[n1++] = (byte ) (bt[0] & 0xff);
						}else{
						break;
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		// Trims the buffer to the bytes used: "a中" with maxlen 3 fills 1 + 2 = 3 bytes of a 4-byte
		// buffer and returns those 3.
		if(n1 != len * 2){
			byte[] newByte = new byte [n1];
				for(int j = 0;j < n1;j++){
					newByte[j] = buf[j];
				}
				buf = newByte;
		} 
		return buf;
	 } 
	 
	 /**
	  * Multi-byte characters are copied whole, as two or three bytes. The result is always the full len*3 buffer
	  * with an untouched zero tail, so the caller cannot tell the used length from the array.
	  */
	 public static byte[] getStringByteWithUtf(String string,int maxlen){
			
			int len = string.length(); 
			byte[]	buf = new byte[len * 3];
			int n1 = 0;
			for(int i = 0;i < len;i++ ){
				
				String s1 = string.substring(i, i+1);
				Log.e("PublicFunction", "get phone name:"+ s1);
				try {
					byte[] bt = s1.getBytes("UTF-8");
						 
					if(bt.length > 1)
					{
						// When a character does not fit, the method returns at once, so with
						// maxlen 4 the string "ab中" yields 'a','b' and then stops because the
						// character would need 5 bytes.
						if((n1 + bt.length) <= maxlen){
							buf[n1++] = (byte ) (bt[0] & 0xff);
							buf[n1++] = (byte ) (bt[1] & 0xff);
							if(bt.length > 2) buf[n1++] = (byte ) (bt[2] & 0xff);
							}else{
							return buf;
							}
					}else{
						if((n1 + 1) <= maxlen){
							buf[n1++] = (byte ) (bt[0] & 0xff);
							}else{
							return buf;
							}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			} 
			return buf;
		 }
	 
	 /**
	  * Splits the whole UTF-8 encoding into chunks of 17 bytes for the first and 19 for the rest,
	  * with at most 17 chunks (17 + 16*19 = 321 bytes); bytes past that are dropped. The cut is by
	  * byte, so a multi-byte character can straddle two chunks.
	  */
	 public static ArrayList<byte[]> getStringByteListWithUtf1(String string){
			
		 	ArrayList<byte[]> list ;
		 	list = new ArrayList<byte[]>(); 
			try {
				byte[] utfByte = string.getBytes("UTF-8");
				int num = 17;
				int j = 0; 
				for(int h = 0;h < num;h++ ){
					// 40 bytes of input give chunks of 17, 19 and 4 bytes.
					int groupLen = (h == 0) ? 17 : 19;
					byte[]	buf = new byte[groupLen];
					int n1 = 0;
					for(int i = j;i < utfByte.length;i++ ){ 
					
							if((n1 + 1) <= groupLen){
								buf[n1++] = (byte ) (utfByte[i] & 0xff);
								j++;
								}else{
								break;
								}
						 
					}
					
					// An empty string still produces one chunk: an empty array is added and then j
					// >= 0 ends the loop.
					list.add(Arrays.copyOfRange(buf, 0, n1));
					if(j >= utfByte.length){
						return list;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		 
			return list;
			 
		 }
	 
	 /**
	  * Same 17-then-19 chunk layout, but built character by character so no character is split
	  * across chunks. maxlen caps the total bytes over all chunks.
	  */
	 public static ArrayList<byte[]> getStringByteListWithUtf(String string,int maxlen){
			
			int len = string.length(); 
			ArrayList<byte[]> list ;
			list = new ArrayList<byte[]>();
			int num = 17;
			int j = 0;
			// Running byte total across all chunks, checked against maxlen.
			int changeLen = 0;
			 
			for(int h = 0;h < num;h++ ){
				int groupLen = (h == 0) ? 17 : 19;
				byte[]	buf = new byte[groupLen]; 
				int n1 = 0; 
				// set when the next character would exceed maxlen
				boolean overMax = false;
				int i = j;
				try {
					for(;i < len;i++ ){ 
						
						String s1 = string.substring(i, i+1);
							byte[] bt = s1.getBytes("UTF-8");
							if(bt.length > 1)
							{
								if((changeLen + bt.length) <= maxlen){
									// A character that does not fit the current chunk is not
									// consumed: the break leaves j on it, and the next chunk
									// starts with that character.
									if((n1 + bt.length) <= groupLen){
										buf[n1++] = (byte ) (bt[0] & 0xff);
										buf[n1++] = (byte ) (bt[1] & 0xff);
										if(bt.length > 2) buf[n1++] = (byte ) (bt[2] & 0xff);
										j ++;
										changeLen += bt.length;
										}else{
										break;
										}
							}else{
								overMax = true;
								break;
							}
								}else{
								if((changeLen + 1) <= maxlen){
									if((n1 + 1) <= groupLen){
										buf[n1++] = (byte ) (bt[0] & 0xff);
										changeLen += 1;
										j ++;
										}else{
										break;
										}
								}else{
								overMax = true;
								break;
								}
							}
						 
					} 
					list.add(Arrays.copyOfRange(buf, 0, n1));
					// Stops after the chunk in which maxlen was hit or every character was
					// consumed; otherwise the next chunk resumes at j.
					if(overMax || (j >= len)){
						return list;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return list;
				}
			}
			return list;
			 
		 }
	        
	 
	 
	 /**
	  * Packs the contacts into one 340-byte buffer laid out as a command byte, a two-byte
	  * little-endian frame count, a one-byte contact count, and then for each contact a
	  * length-prefixed UTF-8 name followed by a length-prefixed UTF-8 phone. Content past 340
	  * bytes throws inside the try and yields an empty list.
	  */
	 public static ArrayList<byte[]> getStringContactByte(List<ContactsPickerHelper.ContactsInfo> dataList){
	     byte[] headerBytes = new byte[340];
	     ArrayList<byte[]> bytelist = new ArrayList<byte[]>();
		 int j = 4;
		
		 try {
			// Bytes 1 and 2 are placeholders until the frame count is known after packing.
			headerBytes[0] = 41;
			 headerBytes[1] = 0;
			 headerBytes[2] = 0;
			 headerBytes[3] =(byte) (dataList.size() & 0xff); 
		        for (int i = 0; i < dataList.size(); i++) {
		       
		            byte[] byteUsername = dataList.get(i).name.getBytes("UTF-8");
		            byte[] byteGsmPhone = dataList.get(i).phone.getBytes("UTF-8");
		            // Lengths and the contact count keep only their low 8 bits, so a 300-byte name
		            // would be recorded as 44.
		            headerBytes[j] = (byte) (byteUsername.length & 0xff);
		            j++;
		            for (int k = 0; k < byteUsername.length; k++) {
		                headerBytes[j++] = byteUsername[k];
		            }

		            headerBytes[j] =(byte) (byteGsmPhone.length & 0xff);
		            j++;
		            for (int k = 0; k < byteGsmPhone.length; k++) {
		                headerBytes[j++] = byteGsmPhone[k];
		            }
		            
		        }
		 
	} catch (Exception e) {
		e.printStackTrace();
		return bytelist;
	}
		
		// j is the packed length; 50 bytes gives ceil(50/19) = 3 frames covering bytes 0-18, 19-37
		// and 38-49.
		double doubleFrame = j / 19.0;
        int frame = (int) Math.ceil(doubleFrame);
        headerBytes[1] = (byte) (frame & 0xff);
        headerBytes[2] = (byte) ((frame >> 8) & 0xff);
        for(int i = 0 ;i < frame;i++){
          	if(i == (frame -1)){
          		bytelist.add(Arrays.copyOfRange(headerBytes, i * 19, j));
             }else{
            	 bytelist.add(Arrays.copyOfRange(headerBytes, i * 19, (i + 1) * 19)); 
            }
         }
		return bytelist;
		 
	 } 
	 
	 
	 /**
	  * Builds one line per contact: the display name, then a tab before each of that contact's
	  * numbers, with lines joined by "\n". No contacts gives an empty string.
	  */
	 public static String getContacts(Context context){
			StringBuilder temp = new StringBuilder();
				//得到ContentResolver对象
			ContentResolver cr = context.getContentResolver();
			//取得电话本中开始一项的光标
			Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null,null, null);
			if (cursor.moveToFirst()) {
				do {
				//取得联系人的ID索引值
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				//取得联系人的名字索引值
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				if(temp.length()==0){
					temp.append(name);
				}else{
					temp.append("\n"+name);
				}
				// Runs a second query per contact to fetch the phone rows whose CONTACT_ID equals
				// this contact's id.
				Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
				while (phones.moveToNext()) {
					String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					temp.append("\t"+phoneNumber);
				}
				phones.close();
				} while (cursor.moveToNext());
			}
			cursor.close();
			  return  temp.toString();
		}
	 
	 /**
	  * Saves rate, pressure and date in milliseconds as a single JSON string under
	  * "heart_beat_json", overwriting the previous reading. Returns false only when building the
	  * JSON fails.
	  */
	 public static boolean setHeartBeatValue(Context context,int rate,int pressure,Date date){
			
			SharedPreferences sp = context.getSharedPreferences("keepBand", context.MODE_PRIVATE);
			SharedPreferences.Editor spe = null;
		 
			try {
				JSONObject object = new JSONObject();
				object.put("rate", rate);
				object.put("pressure", pressure);
				object.put("date", date.getTime());
				spe = sp.edit();
				spe.putString("heart_beat_json", object.toString());
				// commit writes synchronously, so the getters below see the new value as soon as
				// this returns.
				spe.commit(); 
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			} 
			
			return true;
		}
		
		public static int getHeartBeatValue(Context context){
			SharedPreferences sp = context.getSharedPreferences("keepBand", context.MODE_PRIVATE);
			int rate = -1;
			try {
				// With nothing stored, the "{}" default has no "rate", so getInt throws and -1 is
				// returned.
				JSONObject object = new JSONObject(sp.getString("heart_beat_json", "{}"));
				rate = object.getInt("rate");
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			return rate;
		}
		
		/**
		 * Reads the same JSON as getHeartBeatValue and returns -1 when no reading is stored.
		 */
		public static int getHeartBeatPressureValue(Context context){
			SharedPreferences sp = context.getSharedPreferences("keepBand", context.MODE_PRIVATE);
			int pressure = -1;
			try {
				JSONObject object = new JSONObject(sp.getString("heart_beat_json", "{}"));
				pressure = object.getInt("pressure");
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			return pressure;
		}
		
		/**
		 * Stored under "bondType" in the same preferences file that getBondType reads.
		 */
		public static void setBondType(Context context, int type) {
			SharedPreferences.Editor spe = null;
			SharedPreferences sp = context.getSharedPreferences("keepBand", context.MODE_PRIVATE);
			spe = sp.edit();
			spe.putInt("bondType", type);
	        spe.commit();
	    }
		
		/**
		 * Returns 0 when no bond type was ever saved.
		 */
		public static int getBondType(Context context) {
			SharedPreferences sp = context.getSharedPreferences("keepBand", context.MODE_PRIVATE);
			int type = 0;
			type = sp.getInt("bondType", 0);
	        return type;
	    }
}

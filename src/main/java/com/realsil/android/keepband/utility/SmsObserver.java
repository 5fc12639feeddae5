/*
 * Watches the SMS content provider for changes. On each change it reads the newest message dated
 * within the last second and, when the stored sender name is missing, looks one up in contacts. It
 * reports each received message to a listener once. init must supply the activity and listener
 * first; until then onChange queries nothing. The dates of delivered messages are kept in a static
 * list shared by all instances, which stops repeat reports.
 */
package com.realsil.android.keepband.utility;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class SmsObserver extends ContentObserver {

    /**
     * Queried with a date filter and newest-first order on each change, not per message.
     */
    public static Uri SMS_INBOX = Uri.parse("content://sms/");
    /**
     * Dates of messages already passed to a listener. Later onChange calls that find the same date
     * here ignore that message.
     */
    private static ArrayList<Long> history = new ArrayList<Long>();
    Activity activity = null;
    SmsCommingListener listener = null;

    public SmsObserver(Handler handler) {
        super(handler);
    }

    public void init(Activity activity, SmsCommingListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        getSmsFromPhone();
    }

    /**
     * Returns the display name of the first contact that matches the number through the phone
     * filter URI, or an empty string when none matches. A null or empty number returns a non-empty
     * placeholder, so the caller takes that placeholder as the name.
     */
    private String getPeopleNameFromPerson(String strPhoneNumber) {
        if (strPhoneNumber == null || strPhoneNumber.isEmpty()) {
            return "( no address )\n";
        }
        String strPerson = "";
        String[] strColumns = new String[]{Phone.DISPLAY_NAME, Phone.NUMBER};
        Uri personNameUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                strPhoneNumber);
        Cursor cursorPerson = activity.getContentResolver().query(personNameUri, strColumns, null, null, null);
        if (cursorPerson.moveToFirst()) {
            String strPeopleName = cursorPerson.getString(cursorPerson.getColumnIndex(Phone.DISPLAY_NAME));
            Log.e("SmsObserver", "strPeopleName:" + strPeopleName);
            strPerson = new String(strPeopleName);
            Log.e("SmsObserver", "strPerson:" + strPerson);
        }
        cursorPerson.close();
        Log.e("SmsObserver", "strPerson11:" + strPerson);
        return strPerson;
    }

    public void getSmsFromPhone() {
        try {
            if (activity != null) {
                ContentResolver cr = activity.getContentResolver();
                String[] projection = new String[]{"address", "person", "body", "type", "date"};

                // only messages from the last second
                String where = " date >  " + (System.currentTimeMillis() - 1000);
                Cursor cur = cr.query(SMS_INBOX, projection, where, null, "date desc");
                if (null == cur)
                    return;
                // Only the first row is examined, which is the newest because of the date desc
                // order.
                if (cur.moveToNext()) {
                    String number = cur.getString(cur.getColumnIndex("address"));//手机号
                    String name = cur.getString(cur.getColumnIndex("person"));
                    // The person column can be empty or 0. The looked-up contact name replaces it
                    // only when that name is non-empty.
                    if (TextUtils.isEmpty(name) || name.equals("0")) {
                        String fristName = getPeopleNameFromPerson(number);
                        if (!TextUtils.isEmpty(fristName)) {
                            name = fristName;
                        }
                        Log.e("SmsObserver", "name:" + name);
                    }
                    String body = cur.getString(cur.getColumnIndex("body"));
                    int type = cur.getInt(cur.getColumnIndex("type"));

                    long date = cur.getLong(cur.getColumnIndex("date"));
                    // The date is recorded only when the message is delivered. A message of
                    // another type, or one seen with no listener set, can still be reported by a
                    // later call.
                    if (!history.contains(date)) {

                        // type 1 is a received message
                        if (type == 1 && listener != null) {
                            history.add(date);
                            Log.e("SmsObserver", "name1:" + name + " number:" + number);
                            listener.onSmsCommingListener(number, name, body);
                        }
                    }
                }
                cur.close();
            }
        } catch (Exception e) {
            Log.e("SmsObserver", e.toString());
        }
    }

    /**
     * Gets the sender number, the stored or looked-up name, and the body of each newly received
     * SMS.
     */
    public interface SmsCommingListener {
        void onSmsCommingListener(String number, String name, String message);
    }
}

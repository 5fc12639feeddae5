/*
 * Builds the contact list for the picker. getContactsListObservable wraps a blocking query of the
 * phone-number table in an RxJava Observable, so the work runs when and on whatever thread the
 * subscriber chooses. Each row becomes a ContactsInfo whose letter getLetter derives from the
 * name. The list is sorted with A to Z first and "#" last.
 */
package com.realsil.android.keepband.util;

import android.content.Context;
import android.database.Cursor;
import android.icu.text.Transliterator;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import io.reactivex.Observable;

/**
 * Reads the phone's contacts (one entry per phone number), each with the index letter of its name,
 * sorted by letter and name.
 */
public class ContactsPickerHelper {
    /** Letter of names that start with no Latin letter (after Han characters are spelt in Latin). */
    private static final String OTHER_LETTER = "#";

    /**
     * Created on first use and then reused. getLetter is synchronized, so only one thread creates
     * or uses it at a time.
     */
    private static Transliterator sToLatin;

    public static class ContactsInfo {
        public String letter;
        public String name;
        public String phone;

        public ContactsInfo(String letter, String name, String phone) {
            this.letter = letter;
            this.name = name;
            this.phone = phone;
        }
    }

    public static Observable<List<ContactsInfo>> getContactsListObservable(final Context context) {
        // fromCallable defers the query until subscription, then emits the list once, or emits the
        // error if the query throws.
        return Observable.fromCallable(new Callable<List<ContactsInfo>>() {
            @Override
            public List<ContactsInfo> call() {
                return getContactsList(context);
            }
        });
    }

    private static List<ContactsInfo> getContactsList(Context context) {
        List<ContactsInfo> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String phone = cursor.getString(1);
                    // Rows without a number are skipped. A nameless contact is listed under its
                    // number, so its letter is "#" unless the number starts with a Latin letter.
                    if (TextUtils.isEmpty(phone)) {
                        continue;
                    }
                    if (TextUtils.isEmpty(name)) {
                        name = phone;
                    }
                    list.add(new ContactsInfo(getLetter(name), name, phone));
                }
            } finally {
                // Closing in finally releases the cursor even if a getString call throws.
                cursor.close();
            }
        }
        // Example: letters "B", "#" and "A" sort as "A", "B", "#". Within one letter, names
        // compare with String.compareTo, so uppercase sorts before lowercase.
        Collections.sort(list, new Comparator<ContactsInfo>() {
            @Override
            public int compare(ContactsInfo a, ContactsInfo b) {
                boolean aOther = OTHER_LETTER.equals(a.letter);
                boolean bOther = OTHER_LETTER.equals(b.letter);
                if (aOther != bOther) {
                    return aOther ? 1 : -1;
                }
                int c = a.letter.compareTo(b.letter);
                return c != 0 ? c : a.name.compareTo(b.name);
            }
        });
        return list;
    }

    private static synchronized String getLetter(String name) {
        String latin = name.trim();
        // Android spells Han characters in Latin from API 29 on; before, such names go under "#".
        if (Build.VERSION.SDK_INT >= 29) {
            if (sToLatin == null) {
                // Spells Han characters in Latin and then reduces Latin to ASCII, so a name
                // starting with an accented letter is filed under its plain letter.
                sToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
            }
            latin = sToLatin.transliterate(latin);
        }
        if (latin.length() > 0) {
            char c = Character.toUpperCase(latin.charAt(0));
            if (c >= 'A' && c <= 'Z') {
                return String.valueOf(c);
            }
        }
        return OTHER_LETTER;
    }
}

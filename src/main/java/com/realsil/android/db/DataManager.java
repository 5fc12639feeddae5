/*
 * Thin layer over one RealmHelper's Realm. insertSportRecord adds a record inside a write
 * transaction, and queryRecordList returns detached copies that the caller may keep using after
 * closeRealm. All calls share the helper's Realm until closeRealm, after which this manager can't
 * be used again.
 */
package com.realsil.android.db;

import com.realsil.android.commmon.bean.SportMotionRecord;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

/**
 * Stores and reads sport records through the Realm of a RealmHelper.
 */
public class DataManager {
    private final RealmHelper mRealmHelper;

    public DataManager(RealmHelper realmHelper) {
        mRealmHelper = realmHelper;
    }

    /**
     * Stores a record under the next free id (one above the highest stored id), which is also set
     * on the given record.
     */
    public void insertSportRecord(SportMotionRecord record) {
        Realm realm = mRealmHelper.getRealm();
        realm.beginTransaction();
        long id = 0;
        // Scanning inside the transaction keeps the maximum and the insert together: an empty
        // store gives id 1, and stored ids 1, 2 and 5 give 6.
        for (SportMotionRecord stored : realm.where(SportMotionRecord.class).findAll()) {
            id = Math.max(id, stored.getId());
        }
        record.setId(id + 1);
        realm.copyToRealm(record);
        realm.commitTransaction();
    }

    /**
     * Detached copies of the records of the given owner that started after from and before to,
     * oldest first.
     */
    public List<SportMotionRecord> queryRecordList(int master, long from, long to) {
        Realm realm = mRealmHelper.getRealm();
        RealmResults<SportMotionRecord> results = realm.where(SportMotionRecord.class)
                .equalTo("master", master)
                .greaterThan("mStartTime", from)
                .lessThan("mStartTime", to)
                .findAllSorted("mStartTime");
        return realm.copyFromRealm(results);
    }

    public void closeRealm() {
        mRealmHelper.closeRealm();
    }
}

/*
 * Opens the default Realm once when constructed and keeps it until closeRealm; a Realm instance is
 * confined to the thread that opened it.
 */
package com.realsil.android.db;

import io.realm.Realm;

/**
 * Holds one Realm instance from creation until closeRealm.
 */
public class RealmHelper {
    private final Realm mRealm;

    public RealmHelper() {
        mRealm = Realm.getDefaultInstance();
    }

    public Realm getRealm() {
        return mRealm;
    }

    public void closeRealm() {
        mRealm.close();
    }
}

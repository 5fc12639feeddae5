// Stand-in for Realm's RealmResults (io.realm): the list a query returns. Here it is a snapshot of
// the stored objects that matched, taken when the query ran.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    /**
     * A fixed snapshot: later writes never show up here, whereas Realm's RealmResults update live.
     */
    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}

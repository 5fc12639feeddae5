// Stand-in for Realm's RealmQuery (io.realm): conditions on named fields, read by reflection from
// the objects of one class in the stand-in Realm's store.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean matches(Object fieldValue);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** Numbers compare by value whatever their boxed type (an int field equals a long value). */
    public RealmQuery<E> equalTo(String fieldName, final Object value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object fieldValue) {
                if (fieldValue instanceof Number && value instanceof Number) {
                    return ((Number) fieldValue).doubleValue() == ((Number) value).doubleValue();
                }
                return Objects.equals(fieldValue, value);
            }
        });
    }

    /**
     * Only a long bound is taken here, while Realm also has int, double, float and Date overloads,
     * and the same holds for lessThan.
     */
    public RealmQuery<E> greaterThan(String fieldName, final long value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object fieldValue) {
                // A non-numeric field just fails to match here, where Realm rejects a field of the
                // wrong type with an exception when the query is built.
                return fieldValue instanceof Number && ((Number) fieldValue).doubleValue() > value;
            }
        });
    }

    public RealmQuery<E> lessThan(String fieldName, final long value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object fieldValue) {
                return fieldValue instanceof Number && ((Number) fieldValue).doubleValue() < value;
            }
        });
    }

    /** Matches in the order the objects were first stored. */
    public RealmResults<E> findAll() {
        List<E> result = new ArrayList<>();
        for (E object : realm.stored(clazz)) {
            boolean match = true;
            for (int i = 0; i < conditions.size() && match; i++) {
                match = conditions.get(i).matches(Realm.readField(object, fields.get(i)));
            }
            if (match) {
                result.add(object);
            }
        }
        return new RealmResults<>(result);
    }

    /** Matches in ascending order of the field; nulls first, ties keep the stored order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(final String fieldName) {
        RealmResults<E> all = findAll();
        List<E> sorted = new ArrayList<>(all);
        Collections.sort(sorted, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                Comparable va = (Comparable) Realm.readField(a, fieldName);
                Comparable vb = (Comparable) Realm.readField(b, fieldName);
                if (va == null || vb == null) {
                    return va == null ? (vb == null ? 0 : -1) : 1;
                }
                return va.compareTo(vb);
            }
        });
        return new RealmResults<>(sorted);
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        Realm.findField(clazz, fieldName);   // an unknown field name fails here, when the query is built
        fields.add(fieldName);
        conditions.add(condition);
        return this;
    }
}

/*
 * Stand-in for Realm's query builder (see Realm in this folder): filters the stored objects of one
 * class by field value.
 */
package io.realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class RealmQuery<E extends RealmObject> {

    private List<E> items;

    RealmQuery(List<E> items) {
        this.items = items;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> matching = new ArrayList<>();
        for (E item : items) {
            if (Objects.equals(item.fieldValue(fieldName), value))
                matching.add(item);
        }
        items = matching;
        return this;
    }

    /** Keeps the first object for each value of the field. */
    public RealmQuery<E> distinct(String fieldName) {
        Set<Object> seen = new HashSet<>();
        List<E> matching = new ArrayList<>();
        for (E item : items) {
            if (seen.add(item.fieldValue(fieldName)))
                matching.add(item);
        }
        items = matching;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(items);
    }
}

/*
 * Stand-in for Realm's Android database (io.realm), which cannot load on this JVM: an in-memory
 * store with only the members the app calls. Objects are kept as inserted and queried by their
 * fields through reflection.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Realm {

    private static final Realm defaultInstance = new Realm();

    private final List<RealmObject> objects = new ArrayList<>();

    public static synchronized void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return defaultInstance;
    }

    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    public void close() {
    }

    public synchronized void deleteAll() {
        objects.clear();
    }

    public synchronized void insert(Collection<? extends RealmObject> items) {
        objects.addAll(items);
    }

    public synchronized <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> matching = new ArrayList<>();
        for (RealmObject object : objects) {
            if (clazz.isInstance(object))
                matching.add(clazz.cast(object));
        }
        return new RealmQuery<>(matching);
    }
}

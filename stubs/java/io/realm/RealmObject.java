/*
 * Stand-in for Realm's base class of stored models (see Realm in this folder).
 */
package io.realm;

import java.lang.reflect.Field;

public abstract class RealmObject {

    Object fieldValue(String name) {
        try {
            Field field = getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + name + " in " + getClass().getName(), e);
        }
    }
}

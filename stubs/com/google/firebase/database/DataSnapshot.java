// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a value read at a path.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public DataSnapshot child(String path) {
        DatabaseReference child = ref.child(path);
        return new DataSnapshot(child, Query.valueAt(value, child.path.substring(ref.path.length())));
    }

    /** The value as stored: a String, Boolean, Number or Map; null where nothing is. */
    public Object getValue() {
        // Numbers keep the type they were stored with; Firebase gives a Long or Double.
        return value;
    }

    /** The value as the given type; a plain object is rebuilt field by field. */
    public <T> T getValue(Class<T> type) {
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Field field : fields(type)) {
                // Values are set as stored, so a number of another type fails here; Firebase
                // converts it.
                field.set(object, ((Map<?, ?>) value).get(field.getName()));
            }
            return object;
        } catch (ReflectiveOperationException | ClassCastException | IllegalArgumentException e) {
            throw new IllegalStateException("Can't read " + ref.path + " as " + type.getName(), e);
        }
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** What the tree holds for value: plain values as they are, maps and objects as sorted maps. */
    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        TreeMap<String, Object> stored = new TreeMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    stored.put(String.valueOf(entry.getKey()), toStored(entry.getValue()));
                }
            } else {
                for (Field field : fields(value.getClass())) {
                    stored.put(field.getName(), toStored(field.get(value)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        stored.values().removeIf(v -> v == null);
        return stored.isEmpty() ? null : stored;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}

// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): reading and writing at a path.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference extends Query {

    private static long lastPushTime;

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    /**
     * Keys are not checked, unlike Firebase, which throws on '.', '#', '$', '[' or ']' in a path.
     */
    public DatabaseReference child(String path) {
        StringBuilder joined = new StringBuilder(this.path);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(key);
            }
        }
        return new DatabaseReference(db, joined.toString());
    }

    /** A new child whose key is unique and sorts after the keys of earlier pushes. */
    public DatabaseReference push() {
        synchronized (DatabaseReference.class) {
            // Keys are "-" and base-36 microseconds, not Firebase's 20-character push IDs.
            lastPushTime = Math.max(System.currentTimeMillis() * 1000, lastPushTime + 1);
            return child("-" + Long.toString(lastPushTime, 36));
        }
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Stores a String, Boolean, Number, Map or plain object (by its fields); null removes. */
    public Task<Void> setValue(Object value) {
        return updateChildren(Collections.singletonMap("", value));
    }

    /** Sets each given child, leaving the others as they are. */
    public Task<Void> updateChildren(Map<String, Object> values) {
        synchronized (db) {
            for (Map.Entry<String, Object> value : values.entrySet()) {
                String[] keys = child(value.getKey()).path.split("/");
                db.root = put(db.root, keys[0].isEmpty() ? new String[0] : keys, 0, DataSnapshot.toStored(value.getValue()));
            }
            for (Watcher watcher : db.watchers) {
                watcher.post(valueAt(db.root, watcher.ref.path));
            }
        }
        TaskCompletionSource<Void> written = new TaskCompletionSource<>();
        written.setResult(null);
        return written.getTask();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** A copy of node with value at keys[i..]; maps left empty are dropped, as the database keeps none. */
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = put(copy.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            copy.remove(keys[i]);
        } else {
            copy.put(keys[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }
}

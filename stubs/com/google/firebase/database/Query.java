// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): listening at a path.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseDatabase db;
    final String path;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    /** Called at once with the current value, then again on each change at or below this path. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        watch(listener);
        return listener;
    }

    /** Replays the existing children in key order, then reports children added, changed and removed. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        watch(listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        unwatch(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        unwatch(listener);
    }

    /**
     * This drops the listener from every path it watches, while the real client removes it only
     * from the location of the query it is called on.
     */
    private void unwatch(Object listener) {
        synchronized (db) {
            db.watchers.removeIf(w -> w.listener == listener);
        }
    }

    private void watch(Object listener) {
        Watcher watcher = new Watcher(new DatabaseReference(db, path), listener);
        synchronized (db) {
            db.watchers.add(watcher);
            watcher.post(valueAt(db.root, path));
        }
    }

    static Object valueAt(Object node, String path) {
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
            }
        }
        return node;
    }

    /** One listener and the value it was last told of; it hears of each value on the main thread. */
    static class Watcher {
        final DatabaseReference ref;
        final Object listener;
        private boolean told;
        private Object last;

        Watcher(DatabaseReference ref, Object listener) {
            this.ref = ref;
            this.listener = listener;
        }

        void post(Object value) {
            new Handler(Looper.getMainLooper()).post(() -> tell(value));
        }

        private void tell(Object value) {
            synchronized (ref.db) {
                if (!ref.db.watchers.contains(this) || (told && Objects.equals(value, last))) {
                    return;
                }
            }
            Object before = last;
            told = true;
            last = value;
            if (listener instanceof ValueEventListener) {
                ((ValueEventListener) listener).onDataChange(new DataSnapshot(ref, value));
                return;
            }
            ChildEventListener children = (ChildEventListener) listener;
            Map<String, Object> old = childrenOf(before), now = childrenOf(value);
            for (Map.Entry<String, Object> child : old.entrySet()) {
                if (!now.containsKey(child.getKey())) {
                    children.onChildRemoved(new DataSnapshot(ref.child(child.getKey()), child.getValue()));
                }
            }
            String previousKey = null;
            for (Map.Entry<String, Object> child : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(ref.child(child.getKey()), child.getValue());
                if (!old.containsKey(child.getKey())) {
                    children.onChildAdded(snapshot, previousKey);
                } else if (!old.get(child.getKey()).equals(child.getValue())) {
                    children.onChildChanged(snapshot, previousKey);
                }
                previousKey = child.getKey();
            }
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> childrenOf(Object node) {
            return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
        }
    }
}

// Stand-in for the Firebase Realtime Database client, which no registry here serves and whose
// server can't be reached: one in-memory tree shared by the whole app.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    /** The whole tree: null, a String, Boolean or Number, or a map; a stored node is never changed. */
    Object root;
    final List<Query.Watcher> watchers = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}

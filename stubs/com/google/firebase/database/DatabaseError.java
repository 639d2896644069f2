// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): the in-memory tree
// refuses no read, so no listener is ever cancelled with one of these.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}

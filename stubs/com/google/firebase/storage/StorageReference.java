// Stand-in for Firebase Storage (see FirebaseStorage): a path in the store.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.FileNotFoundException;

public class StorageReference {

    final FirebaseStorage storage;
    final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String path) {
        return new StorageReference(storage, (this.path + "/" + path).replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    /** Reads the file through the ContentResolver and keeps its bytes under this path. */
    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, uri);
    }

    /** The stored file's address in the service's own form; fails where nothing is stored. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> url = new TaskCompletionSource<>();
        if (storage.files.containsKey(path)) {
            String bucket = ActivityThread.currentApplication().getPackageName() + ".appspot.com";
            // The address has no token parameter, which Firebase adds to each download URL.
            url.setResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/" + bucket + "/o/" + Uri.encode(path) + "?alt=media"));
        } else {
            url.setException(new FileNotFoundException("Object does not exist at location: " + path));
        }
        return url.getTask();
    }
}

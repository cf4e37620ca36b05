// Stand-in for Firebase Storage's StorageReference: a path into the stand-in's objects (see FirebaseStorage).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.io.File;

public class StorageReference {

    final FirebaseStorage storage;
    final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A reference below this one; empty segments and extra slashes are dropped, so "a//b/" is "a/b". */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(storage, joined.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A file Uri of the object's bytes; fails when there is no object at this path. */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        FirebaseStorage.post(new Runnable() {
            @Override
            public void run() {
                try {
                    File object = storage.object(path);
                    if (object == null) source.setException(notFound());
                    else source.setResult(Uri.fromFile(object));
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    /** Copies the object into destinationFile. */
    public FileDownloadTask getFile(File destinationFile) {
        return start(new FileDownloadTask(this, destinationFile));
    }

    /** Stores bytes as the object at this path. */
    public UploadTask putBytes(byte[] bytes) {
        return start(new UploadTask(this, bytes, null));
    }

    /** Stores the content of uri (a file or content Uri) as the object at this path. */
    public UploadTask putFile(Uri uri) {
        return start(new UploadTask(this, null, uri));
    }

    FirebaseException notFound() {
        return new FirebaseException("Object does not exist at location " + getPath());
    }

    private static <T extends StorageTask<?>> T start(final T task) {
        FirebaseStorage.post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
        return task;
    }
}

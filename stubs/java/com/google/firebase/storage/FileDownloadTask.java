// Stand-in for Firebase Storage's FileDownloadTask: copies an object of the stand-in into a local file.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(StorageReference storage, long bytesTransferred, long totalByteCount) {
            super(storage, bytesTransferred, totalByteCount);
        }
    }

    private final File destination;

    FileDownloadTask(StorageReference reference, File destination) {
        super(reference);
        this.destination = destination;
    }

    @Override
    TaskSnapshot transfer() throws Exception {
        File object = reference.storage.object(reference.path);
        // A missing object fails with a plain FirebaseException, where Firebase Storage gives a
        // StorageException with an object-not-found code.
        if (object == null) throw reference.notFound();
        return copy(new FileInputStream(object), object.length(), destination);
    }

    @Override
    TaskSnapshot snapshot(long bytesTransferred, long totalByteCount) {
        return new TaskSnapshot(reference, bytesTransferred, totalByteCount);
    }
}

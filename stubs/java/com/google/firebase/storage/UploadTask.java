// Stand-in for Firebase Storage's UploadTask: stores bytes or a Uri's content as an object of the
// stand-in, in its writable overlay folder, where later reads find it.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(StorageReference storage, long bytesTransferred, long totalByteCount) {
            super(storage, bytesTransferred, totalByteCount);
        }
    }

    private final byte[] bytes;
    private final Uri uri;

    UploadTask(StorageReference reference, byte[] bytes, Uri uri) {
        super(reference);
        this.bytes = bytes;
        this.uri = uri;
    }

    @Override
    TaskSnapshot transfer() throws Exception {
        byte[] data = bytes;
        if (data == null) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            try (InputStream in = FirebaseStorage.application().getContentResolver().openInputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) read.write(buffer, 0, n);
            }
            data = read.toByteArray();
        }
        if (reference.path.isEmpty()) throw new IllegalArgumentException("Cannot upload to the root reference");
        // Nothing is sent over the network here, unlike the real UploadTask, which uploads the
        // data to a Firebase Storage bucket; the object becomes a local file under the overlay
        // folder instead.
        File object = new File(reference.storage.overlay, reference.path);
        object.getParentFile().mkdirs();
        return copy(new ByteArrayInputStream(data), data.length, object);
    }

    @Override
    TaskSnapshot snapshot(long bytesTransferred, long totalByteCount) {
        return new TaskSnapshot(reference, bytesTransferred, totalByteCount);
    }
}

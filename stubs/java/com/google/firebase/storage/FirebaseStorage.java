// Stand-in for Firebase Storage: an object is the file sample/storage/<path> on the class path
// (stubs/resources), or a file in the writable overlay folder <java.io.tmpdir>/firebase-storage-stub-<pid>,
// which holds uploads and copies of read objects and is checked first. The overlay starts empty in
// each process, as the database stand-in starts from its sample data.
package com.google.firebase.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    final File overlay = new File(System.getProperty("java.io.tmpdir"), "firebase-storage-stub-" + ProcessHandle.current().pid());

    private FirebaseStorage() {
        delete(overlay);
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The object's file in the overlay, copied there from the sample data on first read; null when there is no such object. */
    File object(String path) throws IOException {
        if (path.isEmpty()) return null;
        File file = new File(overlay, path);
        if (file.isFile()) return file;
        URL sample = FirebaseStorage.class.getClassLoader().getResource("sample/storage/" + path);
        if (sample == null || ("file".equals(sample.getProtocol()) && new File(sample.getPath()).isDirectory())) return null;
        file.getParentFile().mkdirs();
        try (InputStream in = sample.openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return file;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The running application, for reading content Uris; there is no Context parameter to take it from. */
    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}

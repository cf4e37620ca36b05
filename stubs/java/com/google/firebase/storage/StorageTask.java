// Stand-in for Firebase Storage's StorageTask: a play-services Task of a transfer, with progress
// listeners; the transfer runs on the main thread once the caller has added its listeners.
package com.google.firebase.storage;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Firebase Storage does its transfers on its own background threads and only calls the listeners
 * on the main thread; here the whole copy, progress calls included, runs on the main thread.
 */
public abstract class StorageTask<S extends StorageTask.SnapshotBase> extends Task<S> {

    public static class SnapshotBase {
        private final StorageReference storage;
        private final long bytesTransferred;
        private final long totalByteCount;

        SnapshotBase(StorageReference storage, long bytesTransferred, long totalByteCount) {
            this.storage = storage;
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public StorageReference getStorage() {
            return storage;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    final StorageReference reference;
    private final TaskCompletionSource<S> source = new TaskCompletionSource<>();
    private final Task<S> task = source.getTask();
    private final List<OnProgressListener<? super S>> progressListeners = new CopyOnWriteArrayList<>();

    StorageTask(StorageReference reference) {
        this.reference = reference;
    }

    /** Does the transfer, reporting progress, and returns the final snapshot. */
    abstract S transfer() throws Exception;

    abstract S snapshot(long bytesTransferred, long totalByteCount);

    void run() {
        try {
            source.setResult(transfer());
        } catch (Exception e) {
            // The transfer's exception fails the task as it is, for example a
            // FileNotFoundException, whereas Firebase Storage wraps failures in a
            // StorageException.
            source.setException(e);
        }
    }

    /** Copies in to out, telling the progress listeners after each chunk. */
    S copy(InputStream in, long total, File out) throws IOException {
        long done = 0;
        try (InputStream input = in; OutputStream output = new FileOutputStream(out)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = input.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
                done += n;
                S progress = snapshot(done, total);
                for (OnProgressListener<? super S> listener : progressListeners) listener.onProgress(progress);
            }
        }
        return snapshot(done, done);
    }

    public StorageTask<S> addOnProgressListener(OnProgressListener<? super S> listener) {
        progressListeners.add(listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<S> addOnCompleteListener(@NonNull final OnCompleteListener<S> listener) {
        task.addOnCompleteListener(new OnCompleteListener<S>() {
            @Override
            public void onComplete(@NonNull Task<S> done) {
                listener.onComplete(StorageTask.this);
            }
        });
        return this;
    }

    @NonNull
    @Override
    public StorageTask<S> addOnSuccessListener(@NonNull OnSuccessListener<? super S> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<S> addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super S> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<S> addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super S> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<S> addOnFailureListener(@NonNull OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<S> addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<S> addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public S getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> S getResult(@NonNull Class<X> type) throws X {
        return task.getResult(type);
    }

    /**
     * Nothing here can cancel a task, so this is always false; Firebase Storage tasks can be
     * cancelled, paused and resumed.
     */
    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }
}

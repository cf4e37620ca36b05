// Stand-in for Firebase Storage's OnProgressListener: told the snapshot after each chunk of a transfer.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}

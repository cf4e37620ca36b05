package com.dorvanor.conference.phoenixconvention.glide;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's Glide setup (Glide generates GlideApp from it). It teaches Glide to load a storage
 * object from its StorageReference.
 */
@GlideModule
public final class ConferenceGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.append(StorageReference.class, InputStream.class, new StorageReferenceLoader.Factory());
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    static class StorageReferenceLoader implements ModelLoader<StorageReference, InputStream> {

        @Override
        public LoadData<InputStream> buildLoadData(@NonNull StorageReference reference, int width, int height, @NonNull Options options) {
            return new LoadData<>(new ObjectKey(reference.getPath()), new StorageReferenceFetcher(reference));
        }

        @Override
        public boolean handles(@NonNull StorageReference reference) {
            return true;
        }

        static class Factory implements ModelLoaderFactory<StorageReference, InputStream> {
            @NonNull
            @Override
            public ModelLoader<StorageReference, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
                return new StorageReferenceLoader();
            }

            @Override
            public void teardown() {
            }
        }
    }

    /**
     * Opens the stored object. Glide calls loadData on its own worker thread, where waiting for
     * the download address is allowed.
     */
    static class StorageReferenceFetcher implements DataFetcher<InputStream> {

        private final StorageReference mReference;
        private InputStream mStream;

        StorageReferenceFetcher(StorageReference reference) {
            mReference = reference;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            try {
                Uri uri = Tasks.await(mReference.getDownloadUrl());
                mStream = new FileInputStream(uri.getPath());
                callback.onDataReady(mStream);
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            if (mStream != null) {
                try {
                    mStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}

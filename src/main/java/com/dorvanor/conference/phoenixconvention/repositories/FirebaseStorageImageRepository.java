package com.dorvanor.conference.phoenixconvention.repositories;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;

/**
 * Looks up download addresses of images in Firebase Storage: the event's banner and users'
 * profile pictures.
 */
public class FirebaseStorageImageRepository {

    private final String eventId;
    @Nullable
    private final FirebaseStorage storage;

    /**
     * A null storage means the application's root storage.
     */
    public FirebaseStorageImageRepository(String eventId, @Nullable FirebaseStorage storage) {
        this.eventId = eventId;
        this.storage = storage;
    }

    private FirebaseStorage getStorage() {
        return storage != null ? storage : ConferenceApplication.getInstance().getRootFirebaseStorage();
    }

    /**
     * Emits the download address of the object, or null when it is missing or the lookup fails.
     */
    private static MutableLiveData<Uri> getDownloadUri(StorageReference storageReference) {
        final MutableLiveData<Uri> data = new MutableLiveData<>();
        storageReference.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                data.setValue(task.isSuccessful() ? task.getResult() : null);
            }
        });
        return data;
    }

    /**
     * The event's banner, events/<eventId>/banner.jpg.
     */
    public MutableLiveData<Uri> getEventLogoImage() {
        return getDownloadUri(StorageHelper.getStorageRefForEventBanner(getStorage(), eventId));
    }

    /**
     * The user's profile picture, users/<userKey>/profile.jpg.
     */
    public MutableLiveData<Uri> getUserProfileUri(String userKey) {
        return getDownloadUri(StorageHelper.getStorageRefForUsers(getStorage(), userKey));
    }
}

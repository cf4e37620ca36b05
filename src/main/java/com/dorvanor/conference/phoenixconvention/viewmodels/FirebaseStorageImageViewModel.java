package com.dorvanor.conference.phoenixconvention.viewmodels;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.phoenixconvention.repositories.FirebaseStorageImageRepository;

public class FirebaseStorageImageViewModel extends ViewModel {

    private FirebaseStorageImageRepository firebaseStorageImageRepository;
    private LiveData<Uri> eventLogoImage;

    /**
     * A new repository also drops the banner looked up through the previous one.
     */
    public void init(FirebaseStorageImageRepository firebaseStorageImageRepository) {
        this.firebaseStorageImageRepository = firebaseStorageImageRepository;
        this.eventLogoImage = null;
    }

    /**
     * The event's banner, looked up once and kept for the screens of the activity; null when it
     * is missing.
     */
    public LiveData<Uri> getEventLogoImage() {
        if (eventLogoImage == null) {
            eventLogoImage = firebaseStorageImageRepository.getEventLogoImage();
        }
        return eventLogoImage;
    }

    /**
     * The user's profile picture, or null when there is none; looked up again on each call.
     */
    public LiveData<Uri> getUserProfileUri(String userKey) {
        return firebaseStorageImageRepository.getUserProfileUri(userKey);
    }
}

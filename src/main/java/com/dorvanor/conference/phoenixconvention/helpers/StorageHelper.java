package com.dorvanor.conference.phoenixconvention.helpers;

import androidx.annotation.Nullable;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;

/**
 * Builds Cloud Storage references for event and user files. Read paths sit under events/<eventId>,
 * so eventId "e1" gives events/e1/documents. Write paths sit under users/<uid>/uploads.
 */
public class StorageHelper {

    /**
     * Helper method to reduce repetitive code when calling
     * getStorageRefForReadingDocuments(storage, eventId);
     *
     * @return StorageReference
     */
    public static StorageReference getStorageRefForReadingDocuments(
            FirebaseStorage storage,
            String eventId
    ) {
        return storage.getReference()
                .child("events")
                .child(eventId)
                .child("documents");
    }

    /**
     * Helper method to reduce repetitive code when calling
     * getStorageRefForReadingPosts(storage, eventId);
     *
     * @return StorageReference
     */
    public static StorageReference getStorageRefForReadingPosts(
            FirebaseStorage storage,
            String eventId
    ) {
        return storage.getReference()
                .child("events")
                .child(eventId)
                .child("posts");
    }

    /**
     * Helper method to reduce repetitive code when calling
     * getStorageRefForReadingSpeakers(storage, eventId);
     *
     * @return StorageReference
     */
    public static StorageReference getStorageRefForReadingSpeakers(
        FirebaseStorage storage,
            String eventId
    ) {
        return storage.getReference()
                .child("events")
                .child(eventId)
                .child("speakers");
    }

    /**
     * Helper method to reduce repetitive code when calling
     * getStorageRefForReadingNominees(storage, eventId);
     *
     * @return StorageReference
     */
    public static StorageReference getStorageRefForReadingNominees(
        FirebaseStorage storage,
            String eventId
    ) {
        return storage.getReference()
                .child("events")
                .child(eventId)
                .child("nominees");
    }

    /**
     * Helper method to reduce repetitive code when calling
     * getStorageRefForReadingActivityArea(storage, eventId);
     *
     * @return StorageReference
     */
    public static StorageReference getStorageRefForReadingActivityArea(
        FirebaseStorage storage,
        String eventId
    ) {
        // This points at a single file, not a folder. The safety guidelines and QR code references
        // below work the same way.
        return storage.getReference()
                .child("events")
                .child(eventId)
                .child("activity-area.jpg");
    }

    /**
     * Helper method to reduce repetitive code when calling
     * getStorageRefForReadingSafetyGuidelines(storage, eventId);
     *
     * @return StorageReference
     */
    public static StorageReference getStorageRefForReadingSafetyGuidelines(
        FirebaseStorage storage,
        String eventId
    ) {
        return storage.getReference()
                .child("events")
                .child(eventId)
                .child("safety-guidelines.pdf");
    }

    /**
     * Helper method to reduce repetitive code when calling
     * getStorageRefForReadingHowUseQR(storage, eventId);
     *
     * @return StorageReference
     */
    public static StorageReference getStorageRefForReadingHowUseQR(
            FirebaseStorage storage,
            String eventId
    ){
        return storage.getReference()
                .child("events")
                .child(eventId)
                .child("qr-code.pdf");
    }

    /**
     * Helper method to reduce repetitive code when calling
     * getStorageRefForEventPartners(storage, eventId);
     *
     * @return Storage reference for event sponsors or partner
     */
    public static StorageReference getStorageRefForEventPartners(
        FirebaseStorage storage,
        @Nullable String eventId
    ) {
        // A null eventId points at the shared events/partners folder instead of the event's own
        // partners folder.
        if (eventId != null)
            return storage.getReference()
                    .child("events")
                    .child(eventId)
                    .child("partners");
        else
            return storage.getReference()
                    .child("events")
                    .child("partners");
    }

    /**
     * Helper method to reduce repetitive code when calling
     * getStorageRefForUsers(storage, userId);
     *
     * @return Storage reference for User profile picture
     */
    public static StorageReference getStorageRefForUsers(
        FirebaseStorage storage,
        String userId
    ) {
        // This is the read location for a profile picture, users/<userId>/profile.jpg.
        // getStorageRefWriteForUserProfile writes to a different path, under uploads.
        return storage.getReference()
                .child("users")
                .child(userId)
                .child("profile.jpg");
    }

    /**
     * Helper method to reduce repetitive code when calling
     * getStorageRefForEventBanner(storage, eventId);
     *
     * @return Storage reference for the event banner
     */
    public static StorageReference getStorageRefForEventBanner(
            FirebaseStorage storage,
            String eventId
    ) {
        return storage.getReference()
                .child("events")
                .child(eventId)
                .child("banner.jpg");
    }

    /**
     * Helper method to reduce repetitive code when calling
     * getStorageRefWriteForUserPosts(storage, eventId);
     * the format is events/ + eventId + /posts in the current user's uploads folder
     *
     * @return Storage reference
     */
    public static StorageReference getStorageRefWriteForUserPosts(
            FirebaseStorage storage,
            String eventId
    ) {
        // Uses the signed-in user's uid, so uid "u1" with eventId "e1" gives
        // users/u1/uploads/events/e1/posts.
        if (ConferenceApplication.getInstance().getFirebaseUser() != null)
            return storage.getReference()
                    .child("users")
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .child("uploads")
                    .child("events")
                    .child(eventId)
                    .child("posts");
        else
            // Without a signed-in user the uid segment is left out; an empty child name is refused.
            return storage.getReference()
                    .child("users")
                    .child("uploads")
                    .child("events")
                    .child(eventId)
                    .child("posts");
    }

    /**
     * Helper method to reduce repetitive code when calling
     * getStorageRefWriteForCameraPosts(storage, eventId, userId);
     *
     * @return Storage reference for filter posts in the given user's uploads folder
     */
    public static StorageReference getStorageRefWriteForCameraPosts(FirebaseStorage storage,String eventId,String userId)
    {
        // The user is passed in rather than taken from the signed-in user, and files go to
        // filter-posts, not posts.
        return storage.getReference()
                .child("users")
                .child(userId)
                .child("uploads")
                .child("events")
                .child(eventId)
                .child("filter-posts");


    }


    /**
     * Helper method to reduce repetitive code when calling
     * getStorageRefWriteForUserProfile(storage);
     *
     * @return Storage reference
     */
    public static StorageReference getStorageRefWriteForUserProfile(FirebaseStorage storage) {
        // The uid appears twice in this path: users/<uid>/uploads/users/<uid>/profile.jpg.
        if (ConferenceApplication.getInstance().getFirebaseUser() != null)
            return storage.getReference()
                    .child("users")
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .child("uploads")
                    .child("users")
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .child("profile.jpg");
        else
            return storage.getReference()
                    .child("users")
                    .child("uploads")
                    .child("users")
                    .child("profile.jpg");
    }
}

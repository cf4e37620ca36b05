package com.dorvanor.conference.phoenixconvention;

import android.app.Application;
import android.content.Context;

import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.models.Event;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.squareup.picasso.Picasso;

/**
 * The application: holds the signed-in user, the current event and the current user's details
 * for every screen. The event and user are also stored in preferences, so they outlive the
 * process; logout forgets them.
 */
public class ConferenceApplication extends Application {

    private static ConferenceApplication sInstance;

    public static Picasso sPicasso;

    private FirebaseUser mFirebaseUser;
    private Event mEvent;
    private User mCurrentUser;

    public static ConferenceApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sPicasso = new Picasso.Builder(this).build();
    }

    public DatabaseReference getRootFirebaseDatabaseReference() {
        return FirebaseDatabase.getInstance().getReference();
    }

    public FirebaseStorage getRootFirebaseStorage() {
        return FirebaseStorage.getInstance();
    }

    public void setFirebaseUser(FirebaseUser firebaseUser) {
        mFirebaseUser = firebaseUser;
    }

    /**
     * The user set by sign-in; when none was set in this process, the user the sign-in service
     * still holds from an earlier session.
     */
    public FirebaseUser getFirebaseUser() {
        return mFirebaseUser != null ? mFirebaseUser : FirebaseAuth.getInstance().getCurrentUser();
    }

    public void setEvent(Event event) {
        mEvent = event;
        ConstantsHelper.setEventSharedPreference(this, event);
    }

    /**
     * The current event, or null when none has been set since the last logout.
     */
    public Event getEvent() {
        if (mEvent == null && ConstantsHelper.getPreference(this).contains(ConstantsHelper.PREFS_EVENT)) {
            mEvent = ConstantsHelper.getEventSharedPreference(this);
        }
        return mEvent;
    }

    public void setCurrentUser(User user) {
        mCurrentUser = user;
        ConstantsHelper.setUserSharedPreference(this, user);
    }

    /**
     * The signed-in user's details, or null when none have been set since the last logout.
     */
    public User getCurrentUser() {
        if (mCurrentUser == null && ConstantsHelper.getPreference(this).contains(ConstantsHelper.PREFS_USER)) {
            mCurrentUser = ConstantsHelper.getUserSharedPreference(this);
        }
        return mCurrentUser;
    }

    /**
     * Signs out and forgets the user, the event and everything stored in preferences. The caller
     * opens the sign-in screen.
     */
    public void logout(Context context) {
        FirebaseAuth.getInstance().signOut();
        mFirebaseUser = null;
        mEvent = null;
        mCurrentUser = null;
        ConstantsHelper.clearCredentials();
    }
}

package com.dorvanor.conference.phoenixconvention.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.repositories.UserRepository;

import java.util.List;

public class UserViewmodel extends ViewModel {

    private UserRepository userRepository;
    private LiveData<User> userData;
    private LiveData<User> userNetworking;
    private LiveData<List<String>> userEventsId;

    public void init(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /**
     * Each call reads the user again.
     */
    public LiveData<User> getUserData(String uid) {
        userData = userRepository.getUserData(uid);
        return userData;
    }

    /**
     * The user with eventNetworking set when the user has networking data for the event.
     */
    public LiveData<User> checkUserNetworking(String userKey, String eventId) {
        userNetworking = userRepository.checkUserNetworking(userKey, eventId);
        return userNetworking;
    }

    /**
     * The ids of the user's events, read from the user's node.
     */
    public LiveData<List<String>> getUserEventsId(String uid) {
        userEventsId = userRepository.getUserEventsId(uid);
        return userEventsId;
    }

    /**
     * Removes the owner's observers from the LiveData that the last call of each method returned.
     */
    public void removeObservers(LifecycleOwner owner) {
        if (userData != null) userData.removeObservers(owner);
        if (userNetworking != null) userNetworking.removeObservers(owner);
        if (userEventsId != null) userEventsId.removeObservers(owner);
    }
}

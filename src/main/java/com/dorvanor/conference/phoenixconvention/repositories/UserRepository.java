package com.dorvanor.conference.phoenixconvention.repositories;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.models.EventNetworking;
import com.dorvanor.conference.phoenixconvention.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads participants: the profile at users/<uid>, the ids of the user's events under
 * users/<uid>/events/<eventId>, and a participant's networking choices for an event at
 * event-participant-networking/<eventId>/<userKey>. The user's key is the Firebase uid.
 */
public class UserRepository {

    private static final String EVENTS = "events";
    private static final String EVENT_PARTICIPANT_NETWORKING = "event-participant-networking";

    /**
     * The signed-in user's uid when known; every read names its user itself.
     */
    private final String userId;

    public UserRepository(@Nullable String userId) {
        this.userId = userId;
    }

    private DatabaseReference getUserReference(String uid) {
        return DatabaseTablesHelper.getUserDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), uid);
    }

    /**
     * The user of a snapshot of users/<uid>, keyed by the snapshot key, or null when it is missing.
     */
    private static User toUser(DataSnapshot userSnapshot) {
        User user = userSnapshot.exists() ? userSnapshot.getValue(User.class) : null;
        if (user != null) user.setUserKey(userSnapshot.getKey());
        return user;
    }

    /**
     * One read of the user's profile. Emits null when the user is missing or the read fails.
     */
    public MutableLiveData<User> getUserData(String uid) {
        final MutableLiveData<User> data = new MutableLiveData<>();
        getUserReference(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                data.setValue(toUser(dataSnapshot));
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                data.setValue(null);
            }
        });
        return data;
    }

    /**
     * Reads the user's profile, then the user's networking choices for the event. Emits the user
     * with eventNetworking set, or left null when the user has no networking data for the event;
     * null only when the user is missing or the profile read fails.
     */
    public MutableLiveData<User> checkUserNetworking(final String userKey, final String eventId) {
        final MutableLiveData<User> data = new MutableLiveData<>();
        getUserReference(userKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                final User user = toUser(dataSnapshot);
                if (user == null) {
                    data.setValue(null);
                    return;
                }
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()
                        .child(EVENT_PARTICIPANT_NETWORKING).child(eventId).child(userKey)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot networkingSnapshot) {
                                if (networkingSnapshot.exists()) {
                                    EventNetworking eventNetworking = new EventNetworking(networkingSnapshot);
                                    eventNetworking.setParticipantKey(userKey);
                                    user.setEventNetworking(eventNetworking);
                                }
                                data.setValue(user);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                data.setValue(user);
                            }
                        });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                data.setValue(null);
            }
        });
        return data;
    }

    /**
     * One read of the keys under users/<uid>/events, in key order. Emits an empty list when the
     * user has no events and null when the read fails.
     */
    public MutableLiveData<List<String>> getUserEventsId(String uid) {
        final MutableLiveData<List<String>> data = new MutableLiveData<>();
        getUserReference(uid).child(EVENTS).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<String> eventIds = new ArrayList<>();
                for (DataSnapshot eventSnapshot : dataSnapshot.getChildren()) {
                    eventIds.add(eventSnapshot.getKey());
                }
                data.setValue(eventIds);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                data.setValue(null);
            }
        });
        return data;
    }
}

package com.dorvanor.conference.phoenixconvention.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.database.DataSnapshot;
import com.dorvanor.conference.phoenixconvention.models.Session;
import com.dorvanor.conference.phoenixconvention.repositories.SessionsRepository;

import java.util.List;

public class SessionViewModel extends ViewModel {

    private SessionsRepository sessionsRepository;
    private LiveData<DataSnapshot> sessionAttendanceDetails;

    public void init(SessionsRepository sessionsRepository) {
        this.sessionsRepository = sessionsRepository;
    }

    /**
     * The snapshot of the session, read again on each call.
     */
    public LiveData<DataSnapshot> getSessionAttendanceDetails(String eventId, String sessionId, String uid) {
        sessionAttendanceDetails = sessionsRepository.getSessionAttendanceDetails(eventId, sessionId, uid);
        return sessionAttendanceDetails;
    }

    /**
     * Removes the owner's observers from the LiveData that the last call returned.
     */
    public void removeAllObservers(LifecycleOwner owner) {
        if (sessionAttendanceDetails != null) sessionAttendanceDetails.removeObservers(owner);
    }

    /**
     * The event's sessions in start-time order; each call reads them again.
     */
    public LiveData<List<Session>> getSessionList() {
        return sessionsRepository.getSessionList();
    }
}

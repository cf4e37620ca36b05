package com.dorvanor.conference.phoenixconvention.activities;

import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.models.EventParticipantPoints;
import com.dorvanor.conference.phoenixconvention.themed.ThemedActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.HashSet;
import java.util.Set;

/**
 * A screen that tells the user, in a Snackbar, about each points entry the user earns in the
 * event while it is open. Entries already there when listening starts are not announced, and
 * nothing shows while the points notification preference is off.
 */
public abstract class PointsNotificationActivity extends ThemedActivity {

    private static final String TAG = PointsNotificationActivity.class.getSimpleName();

    private DatabaseReference mPointsDatabaseReference;
    private ChildEventListener mPointsChildEventListener;

    protected abstract String getEventId();

    protected abstract String getPointsUserId();

    protected abstract View getSnackBarParentView();

    /**
     * Reads the user's present entries once, then listens for entries added after them. A second
     * call while listening does nothing.
     */
    protected void startListeningForPoints() {
        if (mPointsDatabaseReference != null) return;
        mPointsDatabaseReference = DatabaseTablesHelper.getEventParticipantPoints(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), getEventId())
                .child(getPointsUserId());
        mPointsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (isDestroyed()) return;
                final Set<String> presentKeys = new HashSet<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) presentKeys.add(child.getKey());
                mPointsChildEventListener = new ChildEventListener() {
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot snapshot, String previousChildName) {
                        if (!presentKeys.contains(snapshot.getKey())) {
                            showPointsSnackbar(new EventParticipantPoints(snapshot, null));
                        }
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {
                    }

                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot snapshot) {
                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Log.e(TAG, "Points listener cancelled: " + databaseError.getMessage());
                    }
                };
                mPointsDatabaseReference.addChildEventListener(mPointsChildEventListener);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "Points read cancelled: " + databaseError.getMessage());
                mPointsDatabaseReference = null;
            }
        });
    }

    private void showPointsSnackbar(EventParticipantPoints points) {
        if (!ConstantsHelper.isPrefsPointsNotificationOn(this)) return;
        String message = "You earned " + points.getValue() + " points";
        if (points.getDescription() != null && !points.getDescription().isEmpty()) {
            message += ": " + points.getDescription();
        }
        Snackbar.make(getSnackBarParentView(), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        if (mPointsDatabaseReference != null && mPointsChildEventListener != null) {
            mPointsDatabaseReference.removeEventListener(mPointsChildEventListener);
        }
        mPointsDatabaseReference = null;
        mPointsChildEventListener = null;
        super.onDestroy();
    }
}

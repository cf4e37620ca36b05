/*
 * Keeps the party screen in step with one boolean flag on the current event in the database. The
 * reference and the listener are built in onCreateView. The listener is attached in onStart and
 * detached in onStop, so the flag is followed only while the screen is started. Each boolean value
 * is copied onto the in-memory event and, when the host is a DashboardActivity, starts or resets
 * that activity's party lights.
 */
package com.dorvanor.conference.phoenixconvention.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * The drawer's party screen. While it is started it follows the event's is_party_feature_enabled
 * flag: true runs the dashboard's light sequence, false hides the lights.
 */
public class PartyFeatureFragment extends ThemedFragment {
    private static final String TAG = PartyFeatureFragment.class.getSimpleName();

    /**
     * Points at the is_party_feature_enabled child of the event whose id is stored in preferences.
     */
    private DatabaseReference partyFeatureDatabaseReference;
    /**
     * A single listener instance is kept so that onStop can remove exactly the one onStart added.
     */
    private ValueEventListener partyFeatureValueEventListener;

    public PartyFeatureFragment() {
        // Required empty public constructor
    }

    public static PartyFeatureFragment newInstance() {
        return new PartyFeatureFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.dashboard_party_title), false);
        View view = inflater.inflate(R.layout.fragment_party_feature, container, false);

        partyFeatureDatabaseReference = DatabaseTablesHelper.getCurrentEventDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConstantsHelper.getPrefsEventId(getActivity())
        ).child("is_party_feature_enabled");

        partyFeatureValueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Missing or non-boolean values are ignored, which leaves the lights and the
                // in-memory event as they were.
                if (dataSnapshot.getValue() instanceof Boolean) {
                    Boolean isPartyFeatureOn = (Boolean) dataSnapshot.getValue();
                    // The in-memory event is updated only when one is loaded.
                    if (ConferenceApplication.getInstance().getEvent() != null) {
                        ConferenceApplication.getInstance().getEvent().setEventIsPartyFeatureEnabled(isPartyFeatureOn);
                    }
                    // Only a DashboardActivity host reacts. True starts the sequence from step 0,
                    // and false resets the party feature.
                    if (getActivity() instanceof DashboardActivity) {
                        if (isPartyFeatureOn) ((DashboardActivity) getActivity()).startSequence(0);
                        else ((DashboardActivity) getActivity()).resetPartyFeature();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "Party flag read cancelled: " + databaseError.getMessage());
            }
        };
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A value listener also reports the current value when it is attached, so the lights match
        // the flag as soon as the screen starts.
        partyFeatureDatabaseReference.addValueEventListener(partyFeatureValueEventListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the listener here stops later flag changes from driving the lights after the
        // screen is stopped.
        partyFeatureDatabaseReference.removeEventListener(partyFeatureValueEventListener);
    }
}

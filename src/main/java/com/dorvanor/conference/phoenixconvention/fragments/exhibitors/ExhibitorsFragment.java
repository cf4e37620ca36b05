/*
 * Hosts the booth list screen. It sets the toolbar title to "Booths" and places a single
 * ExhibitorsListFragment into R.id.container through the child fragment manager. Each onStart adds
 * one to a booth-views counter for the event through a database transaction. The title argument is
 * read into a field but does not affect the toolbar text.
 */
package com.dorvanor.conference.phoenixconvention.fragments.exhibitors;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.pageadapters.ExhibitorsListPageAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

public class ExhibitorsFragment extends ThemedFragment {

    private Activity mActivity;

    private ExhibitorsListPageAdapter exhibitorsListPageAdapter;
    private String title;

    public ExhibitorsFragment() {
    }

    public static ExhibitorsFragment newInstance(String title) {
        ExhibitorsFragment fragment = new ExhibitorsFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_exhibitors, container, false);
        this.mActivity = getActivity();

        if (getArguments() != null) {
            // A missing title falls back to an empty string; without arguments the field stays
            // null.
            this.title = getArguments().getString("title", "");
        }

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "Booths", false);

        FragmentManager fm = getChildFragmentManager();
        ExhibitorsListFragment exhibitorsListFragment = ExhibitorsListFragment.newInstance(true);
        // replace removes whatever the container held before, so creating the view again swaps in
        // a fresh list instead of stacking another one.
        fm.beginTransaction().replace(R.id.container, exhibitorsListFragment).commit();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();


        // onStart runs every time the fragment is started again, not only the first time, and each
        // start adds another booth view.
        runTransaction();


    }



    /**
     * Adds one to event-analytics/<eventId>/booth-views/android; a missing node counts as 0, so
     * the first start writes 1. Unlike the details screen, nothing here catches exceptions thrown
     * while building the path, and the completion result is ignored.
     */
    private void runTransaction() {


        FirebaseDatabase.getInstance().getReference().child("event-analytics").child(ConstantsHelper.getPrefsEventId(mActivity)).child("booth-views").child("android").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {

                if (mutableData != null) {

                    long value = 0;
                    if (mutableData.getValue() != null) {
                        value = (long) mutableData.getValue();
                    }
                    mutableData.setValue(value + 1);

                    return Transaction.success(mutableData);
                }

                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

            }
        });
    }

}

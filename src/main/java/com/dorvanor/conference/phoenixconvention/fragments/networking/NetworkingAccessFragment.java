/*
 * Entry screen for networking when the user has not joined yet. It sets the toolbar title and
 * inflates the access layout. The join button swaps in the share-choices fragment, where joining
 * actually happens.
 */
package com.dorvanor.conference.phoenixconvention.fragments.networking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

/**
 * Shown while the user has no networking data for the event: explains networking and leads to
 * the share choices, which join it.
 */
public class NetworkingAccessFragment extends ThemedFragment {

    /**
     * Takes no arguments, so the screen always looks the same.
     */
    public static NetworkingAccessFragment newInstance() {
        return new NetworkingAccessFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_networking), false);
        View view = inflater.inflate(R.layout.fragment_networking_access, container, false);
        view.findViewById(R.id.button_join_networking).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the tag so the helper can register the share fragment under that name;
                // nothing is written to the database from this screen.
                FragmentNavigationHelper.changeFragment(getActivity(), NetworkingInfoShareFragment.newInstance(),
                        NetworkingInfoShareFragment.TAG);
            }
        });
        return view;
    }
}

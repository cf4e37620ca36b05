package com.dorvanor.conference.phoenixconvention.adapters.pageadapters;

import androidx.fragment.app.FragmentManager;

/**
 * Tabs of the speaker details screen ("Details" and "My Review"), in the order they are added.
 */
public class SpeakerDetailsPageAdapter extends NotificationsListPageAdapter {

    public SpeakerDetailsPageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}

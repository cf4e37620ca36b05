package com.dorvanor.conference.phoenixconvention.adapters.pageadapters;

import androidx.fragment.app.FragmentManager;

/**
 * Tabs of the booths screen, in the order they are added.
 */
public class ExhibitorsListPageAdapter extends NotificationsListPageAdapter {

    public ExhibitorsListPageAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}

/*
 * Hosts the notification pages in a ViewPager with tabs: an announcements page always, plus an
 * activities page when the stored newsfeed setting is on. onCreateView inflates the layout,
 * records this instance in a static weak reference and sets the toolbar title. onStart then builds
 * a new page adapter on every start, so the set of pages follows the current setting, and the tab
 * strip is shown only when there are two pages.
 */
package com.dorvanor.conference.phoenixconvention.fragments.notifications;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.pageadapters.NotificationsListPageAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.lang.ref.WeakReference;

/**
 * Main Notifications Fragment which shows activities and notifications in ViewPager with different tabs.
 */
public class MainNotificationFragment extends ThemedFragment {

    /**
     * Static so other code can reach the current instance; being weak, it does not keep a
     * destroyed fragment alive. It is replaced in every onCreateView.
     */
    public static WeakReference<MainNotificationFragment> mainNotificationFragmentWeakReference;
    //Notifications variables
    private Activity mActivity;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private NotificationsListPageAdapter notificationsListPageAdapter;

    public static MainNotificationFragment newInstance() {
        MainNotificationFragment fragment = new MainNotificationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MainNotificationFragment() {
        // Required empty public constructor
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_notification, container, false);
        mViewPager = view.findViewById(R.id.viewpager);
        mTabLayout = view.findViewById(R.id.tabs);
        mActivity = getActivity();
        mainNotificationFragmentWeakReference = new WeakReference<MainNotificationFragment>(this);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_notifications), false);
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, replacing the adapter and its child page fragments.
        setupViewPager(mViewPager);
    }

    /**
     * Setup the ViewPager with the corresponding Page Adapter and the Newsfeed visibility
     *
     * @param viewPager view pager
     */
    private void setupViewPager(ViewPager viewPager) {
        // getChildFragmentManager needs an attached fragment; when detached, the pager keeps
        // whatever adapter it had.
        if (!isAdded()) {
            return;
        }
        notificationsListPageAdapter = new NotificationsListPageAdapter(getChildFragmentManager());
        notificationsListPageAdapter.addFragment(AnnouncementListFragment.newInstance(), "Announcements");
        // Hidden first and shown again only when the second page is added.
        mTabLayout.setVisibility(View.GONE);
        if (ConstantsHelper.getPrefsNewsfeedEnabled(mActivity)) {
            notificationsListPageAdapter.addFragment(ActivitiesListFragment.newInstance(), "Activities");
            mTabLayout.setVisibility(View.VISIBLE);
        }

        notificationsListPageAdapter.notifyDataSetChanged();

        viewPager.setAdapter(notificationsListPageAdapter);
        // Called after setAdapter so the tabs are built from the adapter's page titles.
        mTabLayout.setupWithViewPager(viewPager);
    }
}

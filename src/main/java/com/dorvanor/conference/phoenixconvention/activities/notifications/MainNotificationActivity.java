/*
 * Shows the notification screen as a tabbed pager. onCreate sets up the layout, the toolbar and a
 * static weak reference to the running instance, and every onStart rebuilds the pager adapter from
 * scratch. The announcements page is always added. The activities page and the tab strip appear
 * only when the newsfeed preference is enabled, so with a single page the tabs stay hidden.
 */
package com.dorvanor.conference.phoenixconvention.activities.notifications;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.pageadapters.NotificationsListPageAdapter;
import com.dorvanor.conference.phoenixconvention.fragments.notifications.ActivitiesListFragment;
import com.dorvanor.conference.phoenixconvention.fragments.notifications.AnnouncementListFragment;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.themed.ThemedActivity;

import java.lang.ref.WeakReference;

public class MainNotificationActivity extends ThemedActivity {

  private ViewPager mViewPager;
  private TabLayout mTabLayout;
  /**
   * Public and static, so code outside can reach the most recently created instance. Being weak,
   * it does not keep a finished activity alive, and each onCreate overwrites it.
   */
  public static WeakReference<MainNotificationActivity> mainNotificationActivityWeakReference;
  private NotificationsListPageAdapter notificationsListPageAdapter;
  private Context mContext;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_notification);
    mContext = this;
    mainNotificationActivityWeakReference = new WeakReference<>(this);
    mViewPager = findViewById(R.id.viewpager);
    mTabLayout = findViewById(R.id.tabs);
    mToolbar = SystemUtils.setupToolbar(this, true);
    mToolbar.setNavigationOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The toolbar's back arrow reports RESULT_CANCELED to the caller before leaving.
            setResult(Activity.RESULT_CANCELED);
            onBackPressed();
          }
        });
  }

  @Override
  public void onStart() {
    super.onStart();
    // Rebuilding here rather than in onCreate means a newsfeed preference change is picked up
    // whenever the screen becomes visible again.
    setupViewPager(mViewPager);
  }


  private void setupViewPager(ViewPager viewPager) {
    notificationsListPageAdapter = new NotificationsListPageAdapter(getSupportFragmentManager());
    notificationsListPageAdapter.addFragment(AnnouncementListFragment.newInstance(), "Announcements");
    // Hidden by default and shown only once a second page exists, because a single tab adds
    // nothing.
    mTabLayout.setVisibility(View.GONE);
    if (ConstantsHelper.getPrefsNewsfeedEnabled(mContext)){
      notificationsListPageAdapter.addFragment(ActivitiesListFragment.newInstance(), "Activities");
      mTabLayout.setVisibility(View.VISIBLE);
    }
    notificationsListPageAdapter.notifyDataSetChanged();
    viewPager.setAdapter(notificationsListPageAdapter);
    // Called after setAdapter so the TabLayout builds one tab per adapter page.
    mTabLayout.setupWithViewPager(viewPager);
  }
}

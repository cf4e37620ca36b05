/*
 * Covers the Info home fragment, the notification lists and NotificationMessagingService. Tests
 * start the dashboard with DashboardTest.startAna, read views of the fragment AppRun.shown
 * returns, and count back-stack entries. The push tests hand a RemoteMessage to the service
 * through receive. They then either read the intent of the posted notification through tapped, or
 * check which fragment the dashboard now shows. setUp clears the screens' static weak references
 * after AppRun.reset, since a push uses them to find an open list or poll screen.
 */
package com.dorvanor.conference.phoenixconvention.dashboard;

import static com.dorvanor.conference.phoenixconvention.dashboard.DashboardTest.EVENT_PATH;
import static com.dorvanor.conference.phoenixconvention.dashboard.DashboardTest.backStack;
import static com.dorvanor.conference.phoenixconvention.dashboard.DashboardTest.db;
import static com.dorvanor.conference.phoenixconvention.dashboard.DashboardTest.drawerItem;
import static com.dorvanor.conference.phoenixconvention.support.AppRun.snapshot;
import static com.dorvanor.conference.phoenixconvention.support.AppRun.shown;
import static com.dorvanor.conference.phoenixconvention.dashboard.DashboardTest.startAna;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleRegistry;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.activities.SplashActivity;
import com.dorvanor.conference.phoenixconvention.activities.info.FeedbackActivity;
import com.dorvanor.conference.phoenixconvention.activities.newsfeed.WriteCommentActivity;
import com.dorvanor.conference.phoenixconvention.activities.notifications.MainNotificationActivity;
import com.dorvanor.conference.phoenixconvention.activities.poll.RecyclerPollActivity;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.NotificationsRecyclerAdapter;
import com.dorvanor.conference.phoenixconvention.fragments.info.InfoDarkFragment;
import com.dorvanor.conference.phoenixconvention.fragments.notifications.ActivitiesListFragment;
import com.dorvanor.conference.phoenixconvention.fragments.notifications.AnnouncementListFragment;
import com.dorvanor.conference.phoenixconvention.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.phoenixconvention.fragments.poll.RecyclerPollFragment;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.models.ConferenceNotifications;
import com.dorvanor.conference.phoenixconvention.services.NotificationMessagingService;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.google.firebase.messaging.RemoteMessage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** Issue 6: the Info home, the notification lists and push messages. */
@RunWith(RobolectricTestRunner.class)
public class InfoNotificationsTest {
    /**
     * Application context used for the notification tray and the stored notification flags.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppRun.reset();
        // screens of earlier tests stay referenced in these statics
        DashboardActivity.dashboardActivityWeakReference = null;
        MainNotificationActivity.mainNotificationActivityWeakReference = null;
        MainNotificationFragment.mainNotificationFragmentWeakReference = null;
        RecyclerPollActivity.recyclerPollActivityWeakReference = null;
        RecyclerPollFragment.recyclerPollFragmentWeakReference = null;
    }

    @Test
    public void infoHomeShowsTheEventAndItsTilesAndMenuOpenTheirScreens() throws InterruptedException {
        DashboardActivity dashboard = startAna();
        View info = shown(dashboard).getView();
        assertEquals("Rise together", text(info, R.id.text_event_tagline));
        assertEquals("Two days of talks, workshops, booths and networking for the Phoenix community.",
                text(info, R.id.text_about_the_event_description));
        // Only the year and the trailing venue line are checked, not the rest of the time text.
        String when = text(info, R.id.text_digicon_time_location);
        assertTrue(when, when.contains("2030") && when.endsWith("\n@ Phoenix Convention Hall, 100 Harbor Road, Pasay City"));
        ImageView logo = info.findViewById(R.id.image_event_logo);
        // eventually keeps checking until the logo drawable has been replaced by a loaded bitmap.
        assertTrue("the event's banner, not its placeholder", AppRun.eventually(() -> logo.getDrawable() instanceof BitmapDrawable));
        assertEquals(View.VISIBLE, info.findViewById(R.id.layout_sponsors).getVisibility());
        assertEquals(2, ((RecyclerView) info.findViewById(R.id.recycler_view_list)).getAdapter().getItemCount());
        // Opening Info once records exactly one Android view under the event's analytics.
        assertEquals(1L, snapshot("event-analytics/" + AppRun.EVENT + "/info-views/android").getValue());

        info.findViewById(R.id.button_feedback_form).performClick(); // the last day is in 2030
        assertEquals("Evaluation form will be available on the last day", ShadowToast.getTextOfLatestToast());
        // While the form is not yet open, the button only shows a toast and starts nothing.
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // Each entry is either a view inside the Info layout or an options menu item id. Each one
        // must push its screen one level deep, and back must return to Info.
        Object[][] tiles = {
                {R.id.llInfo_Schedule, "ScheduleFragment"}, {R.id.llInfo_Speakers, "SpeakerListFragment"},
                {R.id.llInfo_Sponsors, "SponsorsListFragment"}, {R.id.llInfo_Exhibitors, "ExhibitorsFragment"},
                {R.id.llInfo_Camera, "SeparateCameraFragment"}, {R.id.llInfo_Networking, "NetworkingAccessFragment"},
                {R.id.llInfo_FAQ, "FaqFragment"}, {R.id.llInfo_Downloadables, "DocumentsFragment"},
                {R.id.llInfo_Poll, "RecyclerPollFragment"}, {R.id.llInfo_FeedbackForm, "FeedbackFragment"},
                {R.id.llInfo_Nominees, "NomineesFragment"}, {R.id.llInfo_MapVenue, "MapToVenueFragment"},
                {R.id.llInfo_ActivityArea, "ActivityAreaFragment"},
                {R.id.button_view_leaderboards, "OptimizedLeaderboardsFragment"},
                {R.id.item_view_profile, "ProfileFragment"}, {R.id.item_view_notifications, "MainNotificationFragment"}};
        LifecycleRegistry home = (LifecycleRegistry) shown(dashboard).getLifecycle();
        // The home lifecycle's observer count before the loop, compared again after all the
        // screens were opened and closed.
        int observers = home.getObserverCount();
        for (Object[] tile : tiles) {
            int id = (Integer) tile[0];
            if (id == R.id.item_view_profile || id == R.id.item_view_notifications) shadowOf(dashboard).clickMenuItem(id);
            else shown(dashboard).getView().findViewById(id).performClick();
            AppRun.settle();
            assertEquals(tile[1], shown(dashboard).getClass().getSimpleName());
            assertEquals(1, backStack(dashboard));
            dashboard.onBackPressed();
            AppRun.settle();
            assertTrue(shown(dashboard) instanceof InfoDarkFragment);
        }
        assertEquals("the views left for other screens hold no player or logo observer", observers, home.getObserverCount());
        shown(dashboard).getView().findViewById(R.id.llInfo_DataPrivacy).performClick();
        // The privacy row opens the policy URL from resources as an ACTION_VIEW intent instead of
        // a fragment.
        Intent policy = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(dashboard.getString(R.string.privacy_policy_url), policy.getDataString());
    }

    @Test
    public void feedbackButtonOpensTheFormFromTheEventsLastDay() {
        // Two small timestamps put the event's last day far in the past, so the button opens
        // FeedbackActivity instead of showing the toast.
        db(EVENT_PATH + "/timestamp_list").setValue(Arrays.asList(1000L, 2000L));
        DashboardActivity dashboard = startAna();
        shown(dashboard).getView().findViewById(R.id.button_feedback_form).performClick();
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationsFromInfoMenuListAnnouncementsByPageAndActivities() {
        DashboardActivity dashboard = startAna();
        shadowOf(dashboard).clickMenuItem(R.id.item_view_notifications);
        AppRun.settle();
        Fragment main = shown(dashboard);
        ViewPager pager = main.getView().findViewById(R.id.viewpager);
        // Announcements and Activities are the only two pages, and the tab strip is shown.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Activities", pager.getAdapter().getPageTitle(1));
        assertEquals(View.VISIBLE, main.getView().findViewById(R.id.tabs).getVisibility());

        RecyclerView announcements = list(main.getChildFragmentManager(), AnnouncementListFragment.class);
        // The first page holds the five newest announcements in descending key order. Scrolling to
        // its last row loads the remaining ones.
        assertEquals("announcement-07 announcement-06 announcement-05 announcement-04 announcement-03", keys(announcements));
        announcements.scrollToPosition(4);
        AppRun.settle();
        assertTrue(keys(announcements).endsWith("announcement-03 announcement-02 announcement-01"));
        // Robolectric's private controller of the activity is read so the whole lifecycle can be
        // driven.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(dashboard), "controller");
        screen.pause().stop().restart().resume(); // away from the app and back: the first page again, then the rest
        AppRun.settle();
        announcements = list(main.getChildFragmentManager(), AnnouncementListFragment.class);
        announcements.scrollToPosition(4);
        AppRun.settle();
        // After the reload and a second scroll, all seven announcements appear once each, with
        // none repeated from the first page.
        assertEquals("announcement-07 announcement-06 announcement-05 announcement-04 announcement-03 announcement-02 announcement-01", keys(announcements));

        RecyclerView activities = list(main.getChildFragmentManager(), ActivitiesListFragment.class);
        // The Activities page lists the signed-in attendee's entries newest first. Tapping a post
        // opens WriteCommentActivity.
        assertEquals("activity-ana-03 activity-ana-02 activity-ana-01", keys(activities));
        activities.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_post_main).performClick();
        assertEquals(WriteCommentActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scheduledAnnouncementsWaitAndTheSentOnesBeforeThemShow() {
        // Five scheduled entries each get their own send_by_timestamp. The checks below show they
        // are kept out of the list while the sent announcements still fill the first page.
        for (int i = 1; i <= 5; i++) db("event-notifications/" + AppRun.EVENT + "/scheduled-0" + i + "/send_by_timestamp").setValue(4102444800000L + i);
        DashboardActivity dashboard = startAna();
        shadowOf(dashboard).clickMenuItem(R.id.item_view_notifications);
        AppRun.settle();
        RecyclerView announcements = list(shown(dashboard).getChildFragmentManager(), AnnouncementListFragment.class);
        assertTrue(keys(announcements).startsWith("announcement-07 announcement-06 announcement-05 announcement-04"));
        // Because the list has entries, the empty-state layout stays hidden.
        assertEquals(View.GONE, ((View) announcements.getParent()).findViewById(R.id.layout_empty_state).getVisibility());
    }

    private static RecyclerView list(FragmentManager manager, Class<? extends Fragment> page) {
        // Uses the first page fragment of that class and its list view. A missing page fails the
        // test.
        for (Fragment f : manager.getFragments()) if (page.isInstance(f)) return f.getView().findViewById(R.id.recycler_view_list);
        throw new AssertionError("no page " + page.getSimpleName());
    }

    private static String keys(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        // Joins the notification keys in adapter order, separated by single spaces.
        for (ConferenceNotifications n : ((NotificationsRecyclerAdapter) list.getAdapter()).getData()) {
            out.append(out.length() == 0 ? "" : " ").append(n.getConferenceNotificationKey());
        }
        return out.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Hands a push message to the messaging service as Firebase Messaging would. */
    private static void receive(String type) {
        Bundle bundle = new Bundle();
        // Notification fields in the bundle form RemoteMessage reads. A null type leaves the type
        // key out, and the service then treats the message as an announcement.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", "Doors open at 8:00 AM");
        if (type != null) bundle.putString("type", type);
        NotificationMessagingService service = new NotificationMessagingService();
        try { // Robolectric.setupService fails: FirebaseMessagingService names gms cloudmessaging, not on the class path
            // The application is attached as the service's base context, so the service can reach
            // system services such as the notification manager.
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(service, RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /** What a tap on the one posted notification opens; the tray is cleared. */
    private Intent tapped() {
        // Exactly one notification must be posted each time. Clearing the tray lets the next call
        // count only the new one.
        NotificationManager tray = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(tray).getAllNotifications();
        assertEquals(1, posted.size());
        tray.cancelAll();
        // The saved intent of the notification's PendingIntent shows which screen a tap opens.
        return shadowOf(posted.get(0).contentIntent).getSavedIntent();
    }

    @Test
    public void pushWhileTheAppIsOnAnotherScreenPostsNotificationsThatOpenTheLists() {
        DashboardActivity dashboard = startAna();
        receive(null);
        // An untyped push posts a notification that opens MainNotificationActivity, which is
        // started here from that intent.
        MainNotificationActivity shownList = (MainNotificationActivity) AppRun.open(tapped());
        AppRun.settle();
        assertTrue(keys(list(shownList.getSupportFragmentManager(), AnnouncementListFragment.class)).startsWith("announcement-07"));

        receive(null); // the open list is rebuilt, on the main thread
        AppRun.settle();
        // After the second push, the static reference points to a rebuilt list activity rather
        // than the one opened above.
        assertNotSame(shownList, MainNotificationActivity.mainNotificationActivityWeakReference.get());

        // The upper-case "POLL" routes to RecyclerPollActivity, just as the lower-case "poll" used
        // elsewhere does. The dashboard meanwhile stays on Info.
        receive("POLL");
        assertEquals(RecyclerPollActivity.class.getName(), tapped().getComponent().getClassName());
        assertTrue(shown(dashboard) instanceof InfoDarkFragment);
    }

    @Test
    public void pushRefreshesTheNotificationsOrPollScreenTheDashboardShows() {
        DashboardActivity dashboard = startAna();
        shadowOf(dashboard).clickMenuItem(R.id.item_view_notifications);
        AppRun.settle();
        Fragment before = shown(dashboard);
        // With the notifications screen shown, a push replaces it with a new
        // MainNotificationFragment and keeps the back stack at one entry.
        receive(null);
        AppRun.settle();
        assertTrue(shown(dashboard) instanceof MainNotificationFragment);
        assertNotSame(before, shown(dashboard));
        assertEquals(1, backStack(dashboard));

        dashboard.onNavigationItemSelected(drawerItem(dashboard, "Poll"));
        AppRun.settle();
        before = shown(dashboard);
        // With the poll screen shown, a poll push rebuilds it and posts nothing to the tray.
        receive("poll");
        AppRun.settle();
        assertTrue(shown(dashboard) instanceof RecyclerPollFragment);
        assertNotSame(before, shown(dashboard));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void pushWithTheAppClosedLeavesTheFlagTheNextStartConsumes() {
        // Once the dashboard is finished, a push leads to SplashActivity and sets the stored
        // has-notifications flag.
        startAna().finish();
        receive(null);
        assertEquals(SplashActivity.class.getName(), tapped().getComponent().getClassName());
        assertTrue(ConstantsHelper.getPrefsHasNotifs(app));
        // The next start opens the notifications over Info, one level deep, and clears the flag.
        DashboardActivity dashboard = AppRun.start(DashboardActivity.class);
        assertTrue(shown(dashboard) instanceof MainNotificationFragment);
        assertEquals(1, backStack(dashboard));
        assertFalse(ConstantsHelper.getPrefsHasNotifs(app));

        dashboard.finish();
        receive("poll");
        // A poll push sets its own flag. The next start shows the poll screen as the root, with an
        // empty back stack, and clears that flag.
        assertTrue(ConstantsHelper.getPrefsHasPollNotif(app));
        dashboard = AppRun.start(DashboardActivity.class);
        assertTrue(shown(dashboard) instanceof RecyclerPollFragment);
        assertEquals(0, backStack(dashboard));
        assertFalse(ConstantsHelper.getPrefsHasPollNotif(app));
    }
}

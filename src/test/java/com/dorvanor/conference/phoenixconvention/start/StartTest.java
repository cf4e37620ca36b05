/*
 * Robolectric tests that run the app from its launcher through the AppRun helpers and check where
 * start-up lands. The routes covered are: the sign-in screen with no session, the dashboard with a
 * stored session, the profile setup screen, and the events list for a user with two events. They
 * also check what the setup and event choice leave in the database, in the stored preferences and
 * in ConferenceApplication's current event. setUp resets the sample data, the signed-in user and
 * the permissions before each test, so the tests can run in any order.
 */
package com.dorvanor.conference.phoenixconvention.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.activities.welcome.EventsListActivity;
import com.dorvanor.conference.phoenixconvention.activities.welcome.ProfileGeneralDetailsSetupActivity;
import com.dorvanor.conference.phoenixconvention.activities.welcome.SignInActivity;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The application context; the ConstantsHelper preference reads and writes below go through
     * it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Without this, a session or a preference written by one test would change where the next
        // one's start lands.
        AppRun.reset();
    }

    @Test
    public void withoutSessionTheSignInShows() {
        // start throws an AssertionError if SignInActivity is not resumed within AppRun.follow's
        // twelve steps.
        SignInActivity signIn = AppRun.start(SignInActivity.class);
        assertNotNull(signIn.findViewById(R.id.button_sign_in));
    }

    @Test
    public void storedSessionGoesOnToTheDashboard() {
        DashboardActivity dashboard = AppRun.startSignedIn(AppRun.ANA, AppRun.ANA_CODE, DashboardActivity.class);
        Menu menu = ((NavigationView) dashboard.findViewById(R.id.navigation_view)).getMenu();
        assertEquals("Home", menu.getItem(0).getTitle().toString());
    }

    @Test
    public void profileSetupSavesTheDetailsAndIsSkippedNextTime() {
        // This signs in but, unlike startSignedIn, leaves the skip-welcome preference unset, so
        // start goes through the welcome flow and reaches the setup screen.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(AppRun.ANA, AppRun.ANA_CODE);
        ProfileGeneralDetailsSetupActivity setup = AppRun.start(ProfileGeneralDetailsSetupActivity.class);
        EditText position = setup.findViewById(R.id.edit_text_position);
        // The position and company fields are prefilled from the signed-in user's sample data.
        assertEquals("Marketing Manager", position.getText().toString());
        assertEquals("Solano Foods", ((TextView) setup.findViewById(R.id.edit_text_company)).getText().toString());
        position.setText("Head of Marketing");
        setup.findViewById(R.id.button_continue).performClick();

        // The click only asks for the next activity, so follow has to build it before the saved
        // values are checked.
        AppRun.follow(DashboardActivity.class);
        assertEquals("Head of Marketing", AppRun.read("users/attendee-ana/position"));
        assertEquals("Ana", AppRun.read("users/attendee-ana/first_name"));
        // Finishing setup also stores the event id, here AppRun.EVENT, in preferences.
        assertEquals(AppRun.EVENT, ConstantsHelper.getPrefsEventId(app));

        // the next start goes past the welcome page (start fails if the app stops anywhere before the dashboard)
        AppRun.start(DashboardActivity.class);
    }

    @Test
    public void twoEventUserPicksAnEvent() {
        EventsListActivity list = AppRun.startSignedIn(AppRun.BEN, AppRun.BEN_CODE, EventsListActivity.class);
        RecyclerView events = list.findViewById(R.id.recycler_view_events);
        assertEquals(2, events.getAdapter().getItemCount());
        // RecyclerView creates no view holders until it is measured and laid out, and
        // findViewHolderForAdapterPosition would return null without these two calls.
        events.measure(0, 0);
        events.layout(0, 0, 1000, 2000);
        TextView second = events.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.text_event_name);
        assertEquals("Phoenix Expo 2030", second.getText().toString());

        // Position 1 is the second of the two events; tapping it is expected to store that event
        // and open the dashboard.
        events.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppRun.follow(DashboardActivity.class);
        assertEquals("phoenix-expo-2026", ConstantsHelper.getPrefsEventId(app));
        assertEquals("phoenix-expo-2026", ConferenceApplication.getInstance().getEvent().getEventId());
    }

    @Test
    public void twoEventUserWithAChosenEventGoesStraightToItsDashboard() {
        // The event id is stored before start, so routing should skip the events list even though
        // this user has two events.
        ConstantsHelper.setPrefsEventId(app, "phoenix-expo-2026");
        AppRun.startSignedIn(AppRun.BEN, AppRun.BEN_CODE, DashboardActivity.class);
        // The single-event flag stays false because Ben has more than one event.
        assertFalse(ConstantsHelper.getPrefsSingleEventOnly(app));
        assertEquals("phoenix-expo-2026", ConferenceApplication.getInstance().getEvent().getEventId());
    }
}

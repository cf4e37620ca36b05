/*
 * Drives DashboardActivity after AppRun.startSignedIn signs in the ANA account. Tests write values
 * under the event's database path, then assert on the drawer menu, the shown fragment, the
 * back-stack depth and the dialog fragments. Writes made before startAna shape what the dashboard
 * loads at start, while writes after it exercise the dashboard's listeners. idle advances the
 * paused main looper by a set time, and AppRun.settle runs after each action before asserting.
 * startAna, db, backStack, drawerItem and EVENT_PATH are also imported by InfoNotificationsTest.
 */
package com.dorvanor.conference.phoenixconvention.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.activities.welcome.EventsListActivity;
import com.dorvanor.conference.phoenixconvention.activities.welcome.SignInActivity;
import com.dorvanor.conference.phoenixconvention.fragments.info.InfoDarkFragment;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.dorvanor.conference.phoenixconvention.views.NegativeCustomDialog;
import com.dorvanor.conference.phoenixconvention.views.PositiveCustomDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Issue 6: the dashboard's drawer, back handling, party lights, points and lucky draw. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Database path of the event the signed-in account belongs to. Tests append field names to it
     * to change that event.
     */
    static final String EVENT_PATH = "events/" + AppRun.EVENT;

    @Before
    public void setUp() {
        AppRun.reset();
    }

    static DashboardActivity startAna() {
        return AppRun.startSignedIn(AppRun.ANA, AppRun.ANA_CODE, DashboardActivity.class);
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    static int backStack(DashboardActivity dashboard) {
        return dashboard.getSupportFragmentManager().getBackStackEntryCount();
    }

    /**
     * Matches menu items by title text, so it must be given the feature's name rather than its
     * key. The first matching item wins.
     */
    static MenuItem drawerItem(DashboardActivity dashboard, String title) {
        Menu menu = ((NavigationView) dashboard.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        throw new AssertionError("no drawer item " + title);
    }

    /** The dialog fragment of that class the dashboard shows, or null. */
    static Dialog dialog(DashboardActivity dashboard, Class<? extends DialogFragment> type) {
        // Returns the dialog of the first matching fragment. getDialog itself can be null if the
        // fragment is not showing one.
        for (Fragment f : dashboard.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return ((DialogFragment) f).getDialog();
        return null;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Draws frames while time passes, so the drawer's slide runs to its end. */
    private static void frames(Activity activity) {
        // The bitmap only gives the draw pass a target. Thirty rounds of 50 ms let 1.5 s of looper
        // time pass, with a full draw after each round.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            idle(50);
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static void idle(long millis) {
        // Runs every main-looper task that falls due within the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void drawerFollowsEventFeaturesAndEachKeyOpensItsScreenAsRoot() {
        // Set before start so the colour the dashboard loads is the one the drawer icon tint is
        // checked against.
        db(EVENT_PATH + "/app_primary_color").setValue("#00796B");
        DashboardActivity dashboard = startAna();
        NavigationView nav = dashboard.findViewById(R.id.navigation_view);
        DataSnapshot features = AppRun.snapshot("event-features/" + AppRun.EVENT);
        assertEquals("Home", nav.getMenu().getItem(0).getTitle().toString());
        // One menu item per feature child, plus Home at index 0.
        assertEquals(features.getChildrenCount() + 1, nav.getMenu().size());
        for (DataSnapshot f : features.getChildren()) { // drawer position = order, after Home
            // Each feature's order value is used as its menu index. For this to pass, the orders
            // in the event's features must run from 1 without gaps or repeats.
            assertEquals(f.child("name").getValue(String.class), nav.getMenu().getItem(f.child("order").getValue(Long.class).intValue()).getTitle().toString());
        }
        assertEquals(Color.parseColor("#00796B"), nav.getItemIconTintList().getDefaultColor());
        // With no other screen chosen, the dashboard starts on InfoDarkFragment.
        assertTrue(AppRun.shown(dashboard) instanceof InfoDarkFragment);

        // key -> screen; null: the key opens nothing
        String[][] table = {
                {"speakers", "SpeakerListFragment"}, {"schedule", "ScheduleFragment"},
                {"my-agenda", "MyAgendaFragment"}, {"news-feed", "PaginatedNewsFeedFragment"},
                {"social-feed", "SocialFeedFragment"}, {"exhibitors", "ExhibitorsFragment"},
                {"Infinity Awards Winners", "ExhibitorsFragment"}, {"sponsors", "SponsorsListFragment"},
                {"documents", "DocumentsFragment"}, {"networking", "NetworkingAccessFragment"},
                {"game-mechanics", "GameMechanicsFragment"}, {"poll", "RecyclerPollFragment"},
                {"nominees", "NomineesFragment"}, {"faqs", "FaqFragment"},
                {"feedback-form", "FeedbackFragment"}, {"Evaluation Form", "FeedbackFragment"},
                {"camera-filters", "SeparateCameraFragment"}, {"Camera", "SeparateCameraFragment"},
                {"trade-x", null}, {"leaderboard", null}, {"party", "PartyFeatureFragment"}};
        // The table must hold exactly one row per feature child. Adding a feature to the event
        // without a row fails here.
        assertEquals(features.getChildrenCount(), table.length);
        dashboard.findViewById(R.id.llInfo_Speakers).performClick(); // pushed, cleared by the next root
        AppRun.settle();
        for (String[] row : table) {
            // The class shown before the selection is kept, because rows with a null screen expect
            // it to stay unchanged.
            String before = AppRun.shown(dashboard).getClass().getSimpleName();
            // The drawer lists names, so the key is turned into its title through the snapshot
            // before the item is looked up.
            dashboard.onNavigationItemSelected(drawerItem(dashboard, features.child(row[0]).child("name").getValue(String.class)));
            AppRun.settle();
            assertEquals(row[0], row[1] == null ? before : row[1], AppRun.shown(dashboard).getClass().getSimpleName());
            // Every selection, including those that open nothing, must leave the back stack empty.
            // The screen pushed from the Speakers tile is therefore gone after the first row.
            assertEquals(0, backStack(dashboard));
        }
    }

    @Test
    public void backClosesDrawerThenPopsPushedScreenThenAsksBeforeExit() {
        DashboardActivity dashboard = startAna();
        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        // The drawer slides open over time, so frames must run before its state is checked.
        drawer.openDrawer(GravityCompat.START);
        frames(dashboard);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // While the drawer is open, back only closes it; no exit dialog is shown.
        dashboard.onBackPressed();
        frames(dashboard);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertNull(dialog(dashboard, NegativeCustomDialog.class));

        // A tile click pushes ScheduleFragment over Info, so the next back press pops it instead
        // of asking to exit.
        dashboard.findViewById(R.id.llInfo_Schedule).performClick();
        AppRun.settle();
        assertEquals("ScheduleFragment", AppRun.shown(dashboard).getClass().getSimpleName());
        dashboard.onBackPressed();
        AppRun.settle();
        assertTrue(AppRun.shown(dashboard) instanceof InfoDarkFragment);
        assertNull(dialog(dashboard, NegativeCustomDialog.class));

        // On Info with an empty back stack, back shows the Exit dialog, and its positive button
        // finishes the activity.
        dashboard.onBackPressed();
        AppRun.settle();
        Dialog exit = dialog(dashboard, NegativeCustomDialog.class);
        assertEquals("Exit", text(exit, R.id.text_title));
        exit.findViewById(R.id.text_button_positive).performClick();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void eventOfAnotherCompanyForcesLogoutOrBackToTheEventList() {
        // The event's company_id is changed to one that is not the signed-in account's. At start,
        // this brings up a dialog that offers only a log-out.
        db(EVENT_PATH + "/company_id").setValue("another-company");
        DashboardActivity dashboard = startAna();
        Dialog force = dialog(dashboard, NegativeCustomDialog.class);
        assertEquals("No Valid Event Found", text(force, R.id.text_title));
        assertEquals("Log-Out", text(force, R.id.text_button_positive));
        // Log-out signs out of Firebase Auth and starts SignInActivity.
        force.findViewById(R.id.text_button_positive).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(SignInActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // Ben is in two events: the button drops the chosen event and returns to the list.
        AppRun.reset();
        db(EVENT_PATH + "/company_id").setValue("another-company");
        // The chosen event is stored before start. The dialog title then differs, and its button
        // clears the stored event id to the empty string and opens EventsListActivity.
        ConstantsHelper.setPrefsEventId(RuntimeEnvironment.getApplication(), AppRun.EVENT);
        dashboard = AppRun.startSignedIn(AppRun.BEN, AppRun.BEN_CODE, DashboardActivity.class);
        force = dialog(dashboard, NegativeCustomDialog.class);
        assertEquals("Not a Valid Event", text(force, R.id.text_title));
        force.findViewById(R.id.text_button_positive).performClick();
        assertEquals("", ConstantsHelper.getPrefsEventId(dashboard));
        assertEquals(EventsListActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void partyFlagRunsTheLightSequenceAndFalseHidesIt() {
        DashboardActivity dashboard = startAna();
        View party = dashboard.findViewById(R.id.layout_party_feature);
        View text = dashboard.findViewById(R.id.text_illuminate);
        View bulb = dashboard.findViewById(R.id.image_light_bulb);
        int black = ContextCompat.getColor(dashboard, R.color.color_black);
        int cyan = ContextCompat.getColor(dashboard, R.color.color_cyan);
        // Timeline from setting the flag: at 1 s the layout is shown on black with the bulb
        // hidden. At 3 s it has turned cyan with the text and bulb shown. By 8 s it is gone again.
        db(EVENT_PATH + "/is_party_feature_enabled").setValue(true);
        idle(1000);
        assertEquals(View.VISIBLE, party.getVisibility());
        assertEquals(black, ((ColorDrawable) party.getBackground()).getColor());
        assertEquals(View.GONE, bulb.getVisibility());
        idle(2000);
        assertEquals(cyan, ((ColorDrawable) party.getBackground()).getColor());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.VISIBLE, bulb.getVisibility());
        idle(5000);
        assertEquals(View.GONE, party.getVisibility());

        // Turning the flag off and on restarts the sequence, so the bulb is back after 3 s, as in
        // the first run.
        db(EVENT_PATH + "/is_party_feature_enabled").setValue(false);
        AppRun.settle();
        db(EVENT_PATH + "/is_party_feature_enabled").setValue(true);
        idle(3000);
        assertEquals(View.VISIBLE, bulb.getVisibility());
        // Turning the flag off mid-sequence hides the layout within 100 ms.
        db(EVENT_PATH + "/is_party_feature_enabled").setValue(false);
        idle(100);
        assertEquals(View.GONE, party.getVisibility());
        idle(8000); // the pending step was cancelled
        assertEquals(View.GONE, party.getVisibility());
    }

    @Test
    public void newPointsEntryShowsASnackbar() {
        DashboardActivity dashboard = startAna();
        ViewGroup bar = dashboard.findViewById(R.id.coordinator_layout_snackbar);
        assertNull("entries present at start are not announced", snackbarText(bar));
        Map<String, Object> entry = new HashMap<>();
        entry.put("value", 30L);
        entry.put("description", "Booth visit");
        // push creates a new child under the attendee's points. The dashboard then announces that
        // child's value and description.
        db("event-participant-points/" + AppRun.EVENT + "/attendee-ana").push().setValue(entry);
        idle(300);
        assertEquals("You earned 30 points: Booth visit", snackbarText(bar));
    }

    private static String snackbarText(ViewGroup parent) {
        // The Snackbar adds its layout as the coordinator's first child. Any other first child, or
        // none, reads as null.
        View bar = parent.getChildCount() == 0 ? null : parent.getChildAt(0);
        return bar instanceof Snackbar.SnackbarLayout ? ((TextView) bar.findViewById(R.id.snackbar_text)).getText().toString() : null;
    }

    @Test
    public void answeredFeedbackWithEveryBoothScannedShowsLuckyDraw() {
        // Marks each of these three exhibitor keys scanned before start, which the test name
        // treats as every booth of the event.
        for (String booth : new String[]{"-LtyFKFq-fAUCw1-LL6y", "-LtyGWOp9sFst_7ilFEW", "-LtyIA_1td-wU9YVVvDn"}) {
            db("event-participant-exhibitors/" + AppRun.EVENT + "/attendee-ana/" + booth + "/scanned_at_timestamp")
                    .setValue(1780394400000L);
        }
        DashboardActivity dashboard = startAna();
        dashboard.onNavigationItemSelected(drawerItem(dashboard, "Feedback Form"));
        AppRun.settle();
        RecyclerView questions = AppRun.shown(dashboard).getView().findViewById(R.id.recycler_view_feedback_questions);
        // Each question row is scrolled into view first so its view holder exists. Then it is
        // answered according to which of the three input layouts is visible.
        for (int i = 0; i < questions.getAdapter().getItemCount(); i++) {
            questions.scrollToPosition(i);
            AppRun.settle();
            View row = questions.findViewHolderForAdapterPosition(i).itemView;
            if (row.findViewById(R.id.linear_layout_rating).getVisibility() == View.VISIBLE) {
                row.findViewById(R.id.linear_layout_button_rating_5).performClick();
            } else if (row.findViewById(R.id.linear_layout_multiple_choices).getVisibility() == View.VISIBLE) {
                ((ViewGroup) row.findViewById(R.id.linear_layout_multiple_choices)).getChildAt(0).performClick();
            } else {
                ((TextView) row.findViewById(R.id.edit_text_comments_suggestions)).setText("More workshops");
            }
        }
        // No lucky-draw dialog may appear before submitting.
        assertNull(dialog(dashboard, PositiveCustomDialog.class));
        // Submitting the answered form shows the lucky-draw dialog and returns the dashboard to
        // the Info screen.
        shadowOf(dashboard).clickMenuItem(R.id.item_submit);
        AppRun.settle();
        Dialog luckyDraw = dialog(dashboard, PositiveCustomDialog.class);
        assertEquals("Congratulations! You are now officially part of the Lucky Draw!", text(luckyDraw, R.id.text_message));
        assertTrue(AppRun.shown(dashboard) instanceof InfoDarkFragment);
    }
}

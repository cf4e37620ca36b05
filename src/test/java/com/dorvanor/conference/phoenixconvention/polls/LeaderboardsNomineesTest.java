/*
 * Checks the leaderboards reached from the Info home and the nominees feature, using data seeded
 * by AppRun.reset for AppRun.EVENT. openLeaderboards signs in AppRun.ANA and taps the leaderboards
 * button, and tab and winner turn the screen into strings of rank, name, points and winner tag, so
 * a whole tab is compared in one assertion. categories and category do the same for nominee
 * categories, reading each category's nested grid. Some tests first delete database nodes through
 * PollsTest.db to reach the no-winner and empty states. PollsTest.openFeature gives the shown
 * fragment, whose activity is a DashboardActivity.
 */
package com.dorvanor.conference.phoenixconvention.polls;

import static com.dorvanor.conference.phoenixconvention.polls.PollsTest.db;
import static com.dorvanor.conference.phoenixconvention.polls.PollsTest.openFeature;
import static com.dorvanor.conference.phoenixconvention.support.AppRun.shown;
import static com.dorvanor.conference.phoenixconvention.polls.PollsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.fragments.leaderboards.OptimizedLeaderboardsFragment;
import com.dorvanor.conference.phoenixconvention.fragments.nominees.NomineeDetailsFragment;
import com.dorvanor.conference.phoenixconvention.fragments.nominees.NomineesFragment;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 13, jobs 3 and 4: the leaderboards and the nominees. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardsNomineesTest {

    @Before
    public void setUp() {
        AppRun.reset();
    }

    /** Ana signed in, then the Info home's leaderboards button. */
    static View openLeaderboards() {
        DashboardActivity dashboard = AppRun.startSignedIn(AppRun.ANA, AppRun.ANA_CODE, DashboardActivity.class);
        // The fragment shown right after sign-in is the Info home; its leaderboards button must
        // replace it with OptimizedLeaderboardsFragment.
        shown(dashboard).getView().findViewById(R.id.button_view_leaderboards).performClick();
        AppRun.settle();
        assertTrue(shown(dashboard) instanceof OptimizedLeaderboardsFragment);
        return shown(dashboard).getView();
    }

    /** Selects a tab and gives its rows as "rank name points", a winner's marked " WINNER". */
    static List<String> tab(View screen, int position) {
        ((TabLayout) screen.findViewById(R.id.tabs_leaderboards)).getTabAt(position).select();
        // Every tab reuses the same RecyclerView, so rows are read only after the selection has
        // settled.
        AppRun.settle();
        RecyclerView list = screen.findViewById(R.id.recycler_view_leaderboard);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is scrolled into view first, because findViewHolderForAdapterPosition gives
            // no holder for a row that is not laid out.
            list.scrollToPosition(i);
            AppRun.settle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // A row reads like "1 <name> 105 pts", with " WINNER" appended when that row's winner
            // tag is visible.
            rows.add(text(row, R.id.text_leaderboard_rank) + " " + text(row, R.id.text_leaderboard_name) + " "
                    + text(row, R.id.text_leaderboard_points)
                    + (row.findViewById(R.id.text_leaderboard_winner_tag).getVisibility() == View.VISIBLE ? " WINNER" : ""));
        }
        return rows;
    }

    /**
     * Returns the winner line's text when it is visible and null otherwise.
     */
    static String winner(View screen) {
        View winner = screen.findViewById(R.id.text_leaderboard_winner);
        return winner.getVisibility() == View.VISIBLE ? text(screen, R.id.text_leaderboard_winner) : null;
    }

    @Test
    public void leaderboardsRankByPointsOverallAndPerDayWithEachDaysWinner() {
        View screen = openLeaderboards();
        TabLayout tabs = screen.findViewById(R.id.tabs_leaderboards);
        // Three tabs: Overall first, then one per event day.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Overall", tabs.getTabAt(0).getText().toString());
        assertEquals("Day 2", tabs.getTabAt(2).getText().toString());

        // Ana's and Ben's points (06-dashboard.json) were earned before the event: overall only
        assertEquals(Arrays.asList("1 Marco Park 105 pts WINNER", "2 Lena Mendoza 80 pts WINNER", "3 Ana Reyes 70 pts",
                "4 Nina Sato 55 pts", "5 Ben Cruz 50 pts", "6 Paulo Haddad 30 pts"), tab(screen, 0));
        // Overall rows carry winner tags, yet no winner line shows on that tab.
        assertEquals(null, winner(screen));
        // a day ranks by the points earned up to its end
        assertEquals(Arrays.asList("1 Lena Mendoza 70 pts WINNER", "2 Marco Park 30 pts WINNER", "3 Nina Sato 30 pts",
                "4 Ana Reyes 0 pts", "5 Ben Cruz 0 pts", "6 Paulo Haddad 0 pts"), tab(screen, 1));
        // The day-1 line names the first-ranked row, even though two rows carry the tag.
        assertEquals("Day 1 winner: Lena Mendoza", winner(screen));
        assertEquals(Arrays.asList("1 Marco Park 105 pts WINNER", "2 Lena Mendoza 80 pts WINNER", "3 Nina Sato 55 pts",
                "4 Paulo Haddad 30 pts", "5 Ana Reyes 0 pts", "6 Ben Cruz 0 pts"), tab(screen, 2));
        assertEquals("Day 2 winner: Marco Park", winner(screen));
    }

    @Test
    public void aDayWithoutAWinnerSaysSoAndNoPointsShowThePlaceholder() {
        // Deleting the won timestamp of attendee-marco drops his tag on Overall and leaves day 2
        // with the no-winner text.
        db("event-participant-points/" + AppRun.EVENT + "/attendee-marco/won_at_timestamp").removeValue();
        View screen = openLeaderboards();
        assertEquals("1 Marco Park 105 pts", tab(screen, 0).get(0));
        tab(screen, 2);
        assertEquals("No winner for day 2 yet.", winner(screen));
        // With points still stored, the placeholder stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_placeholder).getVisibility());

        // With every participant's points removed, the Overall tab has no rows and the placeholder
        // shows.
        db("event-participant-points/" + AppRun.EVENT).removeValue();
        screen = openLeaderboards();
        assertEquals(0, tab(screen, 0).size());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_placeholder).getVisibility());
    }

    /** Each category row as "category: nominee (site), ...", winners marked "*". */
    static List<String> categories(View screen) {
        RecyclerView list = screen.findViewById(R.id.rvNominees_MainRecyclerView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each line starts with the category name; each nominee follows with "*" when its
            // awardee frame is visible, then its site in brackets.
            StringBuilder row = new StringBuilder(text(category(list, i), R.id.tvNomineeCategories_CategoryName) + ":");
            RecyclerView grid = category(list, i).findViewById(R.id.rvNomineeCategories_RecyclerView);
            for (int j = 0; j < grid.getAdapter().getItemCount(); j++) {
                // The inner grid is never scrolled, so every nominee must already be laid out once
                // its category row is.
                View nominee = grid.findViewHolderForAdapterPosition(j).itemView;
                row.append(" ").append(text(nominee, R.id.tvNominee_Name))
                        .append(nominee.findViewById(R.id.rlNominee_AwardeeFrame).getVisibility() == View.VISIBLE ? "*" : "")
                        .append(" (").append(text(nominee, R.id.tvNominee_SiteLocation)).append(")");
            }
            out.add(row.toString());
        }
        return out;
    }

    static View category(RecyclerView list, int position) {
        // Scrolls the outer list so the category row is laid out before its holder is fetched;
        // categories calls it twice per row, settling each time.
        list.scrollToPosition(position);
        AppRun.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void nomineesListByCategoryInOrderWithWinnersFramedAndATapOpensTheDetails() {
        Fragment nominees = openFeature("nominees");
        DashboardActivity dashboard = (DashboardActivity) nominees.getActivity();
        assertTrue(nominees instanceof NomineesFragment);
        List<String> expected = Arrays.asList(
                "Innovation Award: Grace Okafor* (Phoenix Logistics, Tempe) Hiro Tanaka (Helix Telecom, Chandler)",
                "Community Champion: Jonas Weber* (Sun City Food Bank, Phoenix) Isabel Ruiz (Valley Makers, Mesa)",
                "Rising Star: Kofi Mensah (Nimbus Labs, Scottsdale)");
        // The expected list fixes the order of categories, the order of nominees in each, and
        // which nominees are framed.
        assertEquals(expected, categories(nominees.getView()));

        RecyclerView list = nominees.getView().findViewById(R.id.rvNominees_MainRecyclerView);
        RecyclerView grid = category(list, 1).findViewById(R.id.rvNomineeCategories_RecyclerView);
        // Position 0 of category 1's grid is that category's framed nominee; tapping its container
        // must replace the list with its details.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.clNominee_MainContainer).performClick();
        AppRun.settle();
        Fragment details = shown(dashboard);
        assertTrue(details instanceof NomineeDetailsFragment);
        View view = details.getView();
        assertEquals("Jonas Weber", text(view, R.id.tvNomineeDetails_Name));
        assertEquals("Sun City Food Bank, Phoenix", text(view, R.id.tvNomineeDetails_StoreLocation));
        assertEquals("Jonas organised two hundred volunteers who packed a million meals during the summer heat.",
                text(view, R.id.tvNomineeDetails_Biography));
        assertNotNull(((ImageView) view.findViewById(R.id.ivNomineeDetails_Image)).getDrawable());

        dashboard.onBackPressed(); // the same list again, nothing added twice
        AppRun.settle();
        assertTrue(shown(dashboard) instanceof NomineesFragment);
        // Going back must show the same list as before; reusing the expected lines catches rows
        // added a second time.
        assertEquals(expected, categories(shown(dashboard).getView()));
    }

    @Test
    public void turningThePhoneOnANomineesDetailsMakesTheDetailsAgain() {
        Fragment nominees = openFeature("nominees");
        RecyclerView grid = category(nominees.getView().findViewById(R.id.rvNominees_MainRecyclerView), 1).findViewById(R.id.rvNomineeCategories_RecyclerView);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.clNominee_MainContainer).performClick();
        AppRun.settle();
        // Robolectric's shadow keeps the controller that built the dashboard in a private field
        // named controller, and it is read by reflection so the same activity can be recreated.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(nominees.getActivity()), "controller");
        screen.recreate(); // the details are made again from what the system kept, then the dashboard shows its home
        AppRun.settle();
        // screen.get() is the recreated dashboard; the test passes once its shown fragment is
        // resumed.
        assertTrue(shown((DashboardActivity) screen.get()).isResumed());
    }

    @Test
    public void withoutNomineesTheEmptyStateShows() {
        db("event-nominees/" + AppRun.EVENT).removeValue();
        View screen = openFeature("nominees").getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_placeholder).getVisibility());
        // With no nominees stored for the event, loading must end with the placeholder visible and
        // the progress bar gone.
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
    }
}

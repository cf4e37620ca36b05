/*
 * Robolectric tests that drive the event's poll screen the way the signed-in attendee Ana would.
 * Each test opens the screen through the dashboard drawer, scrolls to a poll, taps answers or the
 * change-vote button, then checks both the stored answer record and the shares the rows show. The
 * static helpers carry the shared steps: openFeature and select reach the screen, poll and answer
 * fetch laid-out rows, vote taps and answers the confirmation dialog, and results reduces a poll
 * to a list such as "42%*". Taps are usually followed by AppRun.settle before anything is read,
 * and one test holds it back on purpose.
 */
package com.dorvanor.conference.phoenixconvention.polls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.activities.notifications.MainNotificationActivity;
import com.dorvanor.conference.phoenixconvention.activities.poll.RecyclerPollActivity;
import com.dorvanor.conference.phoenixconvention.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.phoenixconvention.fragments.poll.RecyclerPollFragment;
import com.dorvanor.conference.phoenixconvention.services.NotificationMessagingService;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.dorvanor.conference.phoenixconvention.themed.utils.ThemeUtil;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Issue 13, jobs 1 and 2: the event's polls, voting, and poll pushes. */
@RunWith(RobolectricTestRunner.class)
public class PollsTest {
    /**
     * Ana's answers live under this prefix, one record per poll id such as poll-03, holding a map
     * from the chosen option id to true, e.g. {option-b=true}.
     */
    static final String ANSWERS = "event-participant-poll-answers/" + AppRun.EVENT + "/attendee-ana/";

    @Before
    public void setUp() {
        // Tests delete and overwrite sample records, yet each one expects the untouched sample
        // data, so the reset runs before every test whatever their order.
        AppRun.reset();
        // screens of earlier tests stay referenced in these statics
        DashboardActivity.dashboardActivityWeakReference = null;
        MainNotificationActivity.mainNotificationActivityWeakReference = null;
        MainNotificationFragment.mainNotificationFragmentWeakReference = null;
        RecyclerPollActivity.recyclerPollActivityWeakReference = null;
        RecyclerPollFragment.recyclerPollFragmentWeakReference = null;
    }

    static DatabaseReference db(String path) {
        // Each call builds a reference from the default FirebaseDatabase instance, so tests can
        // write or remove any path before or after opening a screen.
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** Ana signed in, then the drawer item of the event feature with that key tapped. */
    static Fragment openFeature(String key) {
        DashboardActivity dashboard = AppRun.startSignedIn(AppRun.ANA, AppRun.ANA_CODE, DashboardActivity.class);
        // The drawer title is read from the feature's name record rather than written here, so the
        // tap follows whatever title the sample data gives that key. A missing record reads as
        // null, which select treats as the first item.
        select(dashboard, (String) AppRun.read("event-features/" + AppRun.EVENT + "/" + key + "/name"));
        // The fragment returned is whatever the dashboard shows after the tap; callers use its
        // view or its activity.
        return AppRun.shown(dashboard);
    }

    /** Taps the drawer item with that title; null taps the first one, the Info home. */
    static void select(DashboardActivity dashboard, String title) {
        Menu menu = ((NavigationView) dashboard.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // A null title matches at index 0, so select(dashboard, null) always taps the first
            // item. Otherwise the title must match exactly, case included, and only the first
            // match is tapped.
            if (title == null || menu.getItem(i).getTitle().toString().equals(title)) {
                dashboard.onNavigationItemSelected(menu.getItem(i));
                AppRun.settle();
                return;
            }
        }
        // Reaching the end of the menu means no title matched, and the error names the title that
        // was sought.
        throw new AssertionError("no drawer item " + title);
    }

    /** The poll at that position, scrolled into view as a user would. */
    static View poll(View screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is scrolled and settled first; without this, a poll below the fold would throw on
        // itemView.
        list.scrollToPosition(position);
        AppRun.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int pollCount(View screen) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // A list that never received an adapter counts as 0 polls, as the test with every poll
        // removed expects.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static View answer(View poll, int position) {
        // Each poll row nests its own list of answers, and this reaches into it by answer
        // position. That row must already be laid out, or itemView throws on a null holder.
        return ((RecyclerView) poll.findViewById(R.id.recycler_view_poll)).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Each answer's shown share ("" while it is a tappable option), with "*" after the one marked chosen. */
    static List<String> results(View poll) {
        // One slot per answer the inner adapter reports, so the list's length equals the poll's
        // option count.
        String[] out = new String[((RecyclerView) poll.findViewById(R.id.recycler_view_poll)).getAdapter().getItemCount()];
        // The chosen answer is recognised by colour: its share is drawn in the event's primary
        // theme colour, and a match appends "*".
        int chosen = ThemeUtil.getInstance(poll.getContext()).getPrefsEventPrimaryColor();
        for (int i = 0; i < out.length; i++) {
            View row = answer(poll, i);
            TextView share = row.findViewById(R.id.textview_poll_answer_result);
            // A hidden result layout means the row still offers a tappable option, recorded as "".
            // Otherwise the shown share is taken, e.g. "42%" becomes "42%*" when drawn in the
            // primary colour.
            out[i] = row.findViewById(R.id.layout_poll_answer_result).getVisibility() != View.VISIBLE ? ""
                    : share.getText() + (share.getCurrentTextColor() == chosen ? "*" : "");
            // The answer label and its share must have one colour, so a chosen row is marked in
            // both places and any mismatch fails here.
            assertEquals(share.getCurrentTextColor(), ((TextView) row.findViewById(R.id.textview_poll_answer_value)).getCurrentTextColor());
        }
        return Arrays.asList(out);
    }

    /** Taps an option; a poll that cannot be changed first asks, and the given button answers. */
    static void vote(View poll, int option, Integer confirm) {
        // The tap goes to the answer layout, the option's touch target; the already-answered test
        // taps the result layout instead.
        answer(poll, option).findViewById(R.id.layout_poll_answer).performClick();
        AppRun.settle();
        // A null confirm means no dialog is expected, the path for changeable polls. Otherwise the
        // latest dialog must carry the submit warning before the given button, BUTTON_POSITIVE or
        // BUTTON_NEGATIVE, is pressed.
        if (confirm != null) {
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Changes can't be made. Do you want to submit your answer now?", message(ask));
            ask.getButton(confirm).performClick();
            AppRun.settle();
        }
    }

    static String message(Dialog dialog) {
        // The text is found by the platform id android.R.id.message, where AlertDialog places its
        // message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void pollsShowAnsweredStateTakeVotesAndLetAChangeablePollBeChanged() {
        View screen = openFeature("poll").getView();
        assertEquals(3, pollCount(screen));
        View first = poll(screen, 0);
        assertEquals("POLL QUESTION #1", text(first, R.id.textview_poll_question_header));
        assertEquals("Which keynote topic are you most excited about?", text(first, R.id.textview_poll_question));
        // Shares are count over total rounded to whole percent: 5, 4, 3 of 12 gives 41.7, 33.3 and
        // 25, and 3, 4, 1 of 8 gives 37.5, 50 and 12.5, shown as 38%, 50% and 13%, so halves round
        // up.
        assertEquals(Arrays.asList("42%*", "33%", "25%"), results(first)); // 5, 4, 3 of 12
        assertEquals(Arrays.asList("38%", "50%*", "13%"), results(poll(screen, 1))); // 3, 4, 1 of 8
        View third = poll(screen, 2);
        assertEquals(Arrays.asList("", "", ""), results(third));
        assertEquals("Chicken", text(answer(third, 1), R.id.textview_poll_answer));
        // The third poll is unanswered and offers no change button, which is why the vote below
        // passes through the confirmation.
        assertEquals(View.GONE, third.findViewById(R.id.button_change_vote).getVisibility());

        vote(third, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonMap("option-b", true), AppRun.read(ANSWERS + "poll-03"));
        assertEquals("Answer saved! Thank you for participating in the poll.", message(ShadowDialog.getLatestDialog()));
        // Rows are fetched again after each vote, since the redraw may rebind them and leave
        // earlier references stale.
        third = poll(screen, 2);
        assertEquals(Arrays.asList("0%", "100%*", "0%"), results(third));
        assertEquals(View.GONE, third.findViewById(R.id.button_change_vote).getVisibility());

        first = poll(screen, 0);
        // Change-vote turns poll one's shares back into options, and the next vote needs no
        // dialog; moving Ana's vote from a to b shifts one count, keeping the total at 12.
        first.findViewById(R.id.button_change_vote).performClick();
        AppRun.settle();
        assertEquals(Arrays.asList("", "", ""), results(first));
        vote(first, 1, null);
        assertEquals(Collections.singletonMap("option-b", true), AppRun.read(ANSWERS + "poll-01"));
        first = poll(screen, 0);
        assertEquals(Arrays.asList("33%", "42%*", "25%"), results(first)); // 4, 5, 3 of 12: the old answer unmarked
        assertEquals(View.VISIBLE, first.findViewById(R.id.button_change_vote).getVisibility());
    }

    @Test
    public void aSecondTapBeforeTheAnswersAreRedrawnDoesNothing() {
        View screen = openFeature("poll").getView();
        View first = poll(screen, 0);
        first.findViewById(R.id.button_change_vote).performClick();
        AppRun.settle();
        View option = answer(first, 2).findViewById(R.id.layout_poll_answer);
        // The first tap saves option c, moving Ana's vote from a to c. Settling is held back here
        // so the second tap lands before the answers are redrawn.
        option.performClick();
        RecyclerView answers = first.findViewById(R.id.recycler_view_poll);
        // the saved vote shows the answers again; the frame that redraws them has yet to run
        for (int i = 0; i < 20 && answers.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The second tap hits the same option view. The expected 4, 4, 4 of 12 is exactly one move
        // from a to c, so this tap must neither save again nor count another vote.
        option.performClick();
        AppRun.settle();
        assertEquals(Collections.singletonMap("option-c", true), AppRun.read(ANSWERS + "poll-01"));
        assertEquals(Arrays.asList("33%", "33%", "33%*"), results(poll(screen, 0))); // 4, 4, 4 of 12
    }

    @Test
    public void theStoredTotalsFollowAFirstVoteAndItsChangeOnReopening() {
        // Only the answer record goes; the totals stay 5, 4, 3. The first vote on c makes 5, 4, 4
        // of 13, and the change back to a makes 6, 4, 3 of 13, shown as 46%, 31% and 23%.
        db(ANSWERS + "poll-01").removeValue(); // Ana has yet to vote on the first poll
        Fragment polls = openFeature("poll");
        vote(poll(polls.getView(), 0), 2, null);
        poll(polls.getView(), 0).findViewById(R.id.button_change_vote).performClick();
        AppRun.settle();
        vote(poll(polls.getView(), 0), 0, null);

        DashboardActivity dashboard = (DashboardActivity) polls.getActivity();
        // Leaving for the Info home and selecting the polls again means the checked shares belong
        // to a screen created after both votes.
        select(dashboard, null);
        select(dashboard, (String) AppRun.read("event-features/" + AppRun.EVENT + "/poll/name"));
        assertEquals(Arrays.asList("46%*", "31%", "23%"), results(poll(AppRun.shown(dashboard).getView(), 0))); // 6, 4, 3 of 13
    }

    /** Hands a poll push to the messaging service as Firebase Messaging would. */
    static void pollPush() {
        // The bundle carries a notification body and a data field "type" of "poll". RemoteMessage
        // wraps it, and the service set up by Robolectric receives it directly.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.body", "A new poll is open");
        bundle.putString("type", "poll");
        Robolectric.setupService(NotificationMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        AppRun.settle();
    }

    @Test
    public void pollPushRefreshesTheOpenPollScreenOrPostsANotificationOpeningThePolls() {
        Fragment before = openFeature("poll");
        DashboardActivity dashboard = (DashboardActivity) before.getActivity();
        // A fourth poll is written before the push, so the refreshed screen has something new to
        // list.
        db("event-polls/" + AppRun.EVENT + "/poll-04/question").setValue("Will you join the closing party?");
        db("event-polls/" + AppRun.EVENT + "/poll-04/options/option-a/name").setValue("Yes");
        pollPush();
        // With the poll screen showing, the push puts a different RecyclerPollFragment in place,
        // listing four polls, hence assertNotSame.
        Fragment after = AppRun.shown(dashboard);
        assertTrue(after instanceof RecyclerPollFragment);
        assertNotSame(before, after);
        assertEquals(4, pollCount(after.getView()));
        assertEquals("Will you join the closing party?", text(poll(after.getView(), 3), R.id.textview_poll_question));

        select(dashboard, null); // the Info home
        pollPush();
        // From the Info home the same push instead posts a notification; exactly one is expected,
        // carrying the body sent in the push.
        List<Notification> posted = shadowOf(dashboard.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("A new poll is open", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The notification's PendingIntent is opened through its saved intent. It must start
        // RecyclerPollActivity with all four polls and Ana's existing shares.
        Activity polls = AppRun.open(shadowOf(posted.get(0).contentIntent).getSavedIntent());
        assertTrue(polls instanceof RecyclerPollActivity);
        AppRun.settle();
        View screen = polls.findViewById(android.R.id.content);
        assertEquals(4, pollCount(screen));
        assertEquals(Arrays.asList("42%*", "33%", "25%"), results(poll(screen, 0)));
        // Poll three is unanswered and cannot be changed, so the vote needs a positive
        // confirmation; option c, as 1 of 1, then reads 0%, 0%, 100%.
        vote(poll(screen, 2), 2, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.singletonMap("option-c", true), AppRun.read(ANSWERS + "poll-03"));
        assertEquals(Arrays.asList("0%", "0%", "100%*"), results(poll(screen, 2)));
    }

    @Test
    public void aPollThatCannotBeChangedAsksFirstAndAnAnsweredOneSaysSo() {
        View screen = openFeature("poll").getView();
        View third = poll(screen, 2);
        vote(third, 0, DialogInterface.BUTTON_NEGATIVE); // "Go back" sends nothing
        assertNull(AppRun.read(ANSWERS + "poll-03"));
        // After "Go back" the options stay tappable, each reading "".
        assertEquals(Arrays.asList("", "", ""), results(poll(screen, 2)));

        View second = poll(screen, 1);
        assertEquals(View.GONE, second.findViewById(R.id.button_change_vote).getVisibility());
        // Poll two is answered and cannot be changed, so it has no change button. Tapping its
        // result layout brings up the already-answered dialog, and the stored option-b answer
        // stays.
        answer(second, 0).findViewById(R.id.layout_poll_answer_result).performClick();
        AppRun.settle();
        assertEquals("You already answered this poll.", message(ShadowDialog.getLatestDialog()));
        assertEquals(Collections.singletonMap("option-b", true), AppRun.read(ANSWERS + "poll-02"));
    }

    @Test
    public void withoutPollsTheScreenSaysNoPollsFound() {
        // Removing the event's whole poll table leaves the screen in its empty state: the message
        // shown, no poll rows and the progress bar hidden.
        db("event-polls/" + AppRun.EVENT).removeValue();
        View screen = openFeature("poll").getView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textview_state_text).getVisibility());
        assertEquals("No Polls Found", text(screen, R.id.textview_state_text));
        assertEquals(0, pollCount(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
    }
}

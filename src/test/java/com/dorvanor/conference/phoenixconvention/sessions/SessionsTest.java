/*
 * Drives the dashboard's schedule, My Agenda, session details, live questions, attendance scanning
 * and session rating screens under Robolectric as a signed-in attendee, and checks both what the
 * screens show and what is stored in the database. Each test starts from a reset app and a new
 * dashboard. It opens a drawer feature by key through AppRun.openFeature, then works the screen
 * with the Drive helpers, which tap views and call AppRun.settle before rows or toasts are read
 * back. Database paths are built from the event, attendee and session keys in the constants below,
 * and absent entries are expected to read back as null.
 */
package com.dorvanor.conference.phoenixconvention.sessions;

import static com.dorvanor.conference.phoenixconvention.sessions.Drive.*;
import static com.dorvanor.conference.phoenixconvention.support.AppRun.openFeature;
import static com.dorvanor.conference.phoenixconvention.support.AppRun.read;
import static com.dorvanor.conference.phoenixconvention.support.AppRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.activities.review.WriteReviewActivity;
import com.dorvanor.conference.phoenixconvention.activities.session.WriteQuestionActivity;
import com.dorvanor.conference.phoenixconvention.fragments.session.SessionDetailsFragment;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.dorvanor.conference.phoenixconvention.support.QrScan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Issue 7: schedule, My Agenda, session details, live Q&A and attendance, run from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    /**
     * Event key segment with its trailing slash, so the paths below can append keys directly;
     * every per-event path in these tests nests under it.
     */
    private static final String EVENT = "phoenix-con-2026/";
    /**
     * Agenda of the signed-in attendee: a joined session is stored as true under its session key
     * and is removed when the attendee leaves it.
     */
    private static final String AGENDA = "event-participant-agenda/" + EVENT + "attendee-ana/";
    /**
     * Attendance records of the attendee, one per session, each holding a type and a map of logs;
     * the hidden-questions test clears these logs to make the attendee count as not attending.
     */
    private static final String ATTENDED = "event-participant-sessions/" + EVENT + "attendee-ana/";
    /**
     * Likes on the AI session's questions, keyed by question and then by attendee.
     */
    private static final String LIKES = "event-session-question-likes/" + EVENT + "session-ai-logistics/";
    private static final String AI = "AI in Logistics";
    /**
     * Question texts exactly as the sample data stores them; Q3 never appears in any question list
     * the attendee sees in these tests.
     */
    private static final String Q1 = "How do you handle bad sensor data from older trucks?";
    private static final String Q2 = "Which tools work best for a small fleet?";
    private static final String Q3 = "Off-topic: where is the coffee station?";
    private static final String Q4 = "Will the slides be shared after the talk?";

    /**
     * Recreated before each test, so no screen state carries over from one test to the next.
     */
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        // The reset runs before the dashboard starts, so the dashboard is built on the state the
        // reset leaves.
        AppRun.reset();
        dashboard = AppRun.startSignedIn(AppRun.ANA, AppRun.ANA_CODE, DashboardActivity.class);
    }

    /**
     * Root view of whichever fragment the dashboard shows now; it is fetched again on every call
     * because opening a feature or tapping a row replaces that fragment.
     */
    private View screen() {
        return shown(dashboard).getView();
    }

    /**
     * Session names in the order the list lays out its rows, which is the order the assertions
     * compare against.
     */
    private List<String> sessionNames() {
        return texts(screen(), R.id.recycler_view_sessions, R.id.text_session_name);
    }

    /**
     * Finds the row by its session name and taps the given button inside it; it throws an
     * AssertionError if no row has that name.
     */
    private void tapInRow(String session, int button) {
        tap(row(screen(), R.id.recycler_view_sessions, R.id.text_session_name, session).findViewById(button));
    }

    /** Opens a session's details from its row in the schedule. */
    private SessionDetailsFragment details(String session) throws Exception {
        // Details always start from the schedule, so the row exists whatever feature was shown
        // before.
        openFeature(dashboard, "schedule");
        tapInRow(session, R.id.image_button_view_session_details);
        // The cast fails the test if the tap leads to any screen other than session details.
        return (SessionDetailsFragment) shown(dashboard);
    }

    /**
     * Looks up the row again on every call, because rows() lays the list out afresh and so picks
     * up changed like counts.
     */
    private View question(String text) {
        return row(screen(), R.id.recycler_view_session_questions, R.id.text_question, text);
    }

    /**
     * Only the newest toast is read, so each check has to follow directly after the tap that
     * raised it.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void scheduleListsSessionsByTimeWithTrackTagsAndFilterNarrowsIt() throws Exception {
        openFeature(dashboard, "schedule");
        // Sessions are ordered by start time, as the test name states.
        assertEquals(Arrays.asList("Opening Keynote: The Next Wave of Events", AI, "Brand Storytelling Workshop",
                "Cloud Operations Panel", "Resilient Supply Chains", "Data-Driven Marketing", "Closing Remarks"),
                sessionNames());
        // Each tag lines up position by position with the name in the list above, for example the
        // third row, Brand Storytelling Workshop, is Business.
        assertEquals(Arrays.asList("Business", "Technology", "Business", "Technology", "Business", "Technology",
                "Business"), texts(screen(), R.id.recycler_view_sessions, R.id.text_session_tag));

        // The filter opens an AlertDialog with a choice list; the loop clicks the item labelled
        // Technology wherever it sits, and the positive button then applies the choice.
        tap(screen().findViewById(R.id.button_filter_sessions));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if ("Technology".equals(choices.getItemAtPosition(i).toString())) choices.performItemClick(null, i, i);
        }
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // With Technology chosen, the Business sessions drop out; the keynote and the closing
        // remarks remain because sessions open to all always show.
        assertEquals(Arrays.asList("Opening Keynote: The Next Wave of Events", AI, "Cloud Operations Panel",
                "Data-Driven Marketing", "Closing Remarks"), sessionNames());
        // The choice is kept in preferences as the track key, not as the label shown in the
        // dialog.
        assertEquals(Arrays.asList("track-technology"), ConstantsHelper.getPrefsUserSelectedFilters(dashboard));
    }

    @Test
    public void savedRecommendedFilterNeedsAKeywordMatchAndWithATrackBoth() throws Exception {
        // The filter is saved before the schedule opens, so it is applied on opening rather than
        // through the dialog.
        ConstantsHelper.setPrefsUserSelectedFilters(dashboard, ConstantsHelper.IS_FILTER_RECOMMENDED_ON);
        openFeature(dashboard, "schedule");
        // Ana's keyword is Marketing; sessions open to all always show.
        assertEquals(Arrays.asList("Opening Keynote: The Next Wave of Events", "Brand Storytelling Workshop",
                "Data-Driven Marketing", "Closing Remarks"), sessionNames());

        // Saved filters form one comma-joined string. Recommended plus the technology track keeps
        // only sessions that meet both: Data-Driven Marketing matches the keyword and is tagged
        // Technology, while Brand Storytelling Workshop is Business and drops out. The sessions
        // open to all stay.
        ConstantsHelper.setPrefsUserSelectedFilters(dashboard, "isRecommended,track-technology");
        openFeature(dashboard, "schedule");
        assertEquals(Arrays.asList("Opening Keynote: The Next Wave of Events", "Data-Driven Marketing",
                "Closing Remarks"), sessionNames());
    }

    @Test
    public void joiningAddsToMyAgendaClashAndExpiredAreRefusedLeavingRemoves() throws Exception {
        // Moves Data-Driven Marketing so that it started before now and is still running, so
        // trying to join it counts as expired.
        String started = "event-sessions/" + EVENT + "session-data-marketing/";
        // 60000 ms puts the start one minute before now, and 3600000 ms puts the end one hour
        // after now.
        write(started + "start_timestamp", System.currentTimeMillis() - 60000);
        write(started + "end_timestamp", System.currentTimeMillis() + 3600000);
        openFeature(dashboard, "schedule");

        // A successful join stores true under the session key in the agenda.
        tapInRow(AI, R.id.image_button_join_session);
        assertEquals(true, read(AGENDA + "session-ai-logistics"));

        // This session clashes in time with one already on the agenda, so the join is refused with
        // the conflict toast.
        tapInRow("Brand Storytelling Workshop", R.id.image_button_join_session);
        assertEquals(dashboard.getString(R.string.error_message_session_time_conflict), toast());
        tapInRow("Data-Driven Marketing", R.id.image_button_join_session);
        assertEquals(dashboard.getString(R.string.error_message_session_joining_expired), toast());
        // Neither refused join writes anything to the agenda.
        assertNull(read(AGENDA + "session-brand-storytelling"));
        assertNull(read(AGENDA + "session-data-marketing"));

        // My Agenda also lists the keynote, supply chains and closing remarks, which come from the
        // sample data because this test joined only the AI session.
        openFeature(dashboard, "my-agenda");
        assertEquals(Arrays.asList("Opening Keynote: The Next Wave of Events", AI, "Resilient Supply Chains",
                "Closing Remarks"), sessionNames());

        // In My Agenda the same join button leaves the session: the row disappears from the list
        // and the database entry is removed.
        tapInRow(AI, R.id.image_button_join_session);
        assertFalse(sessionNames().contains(AI));
        assertNull(read(AGENDA + "session-ai-logistics"));
    }

    @Test
    public void sessionDetailsOpenFromARow() throws Exception {
        details(AI);
        assertEquals(AI, text(screen(), R.id.text_session_title));
        assertEquals("Room A", text(screen(), R.id.text_session_venue));
        assertEquals("Lena Ortiz", text(screen(), R.id.text_session_speaker));
        assertEquals("Technology", text(screen(), R.id.text_session_tag));
        assertEquals("How machine learning plans routes, predicts demand and keeps fleets moving.",
                text(screen(), R.id.text_session_description));
    }

    @Test
    public void liveQaListsByLikesLikesUnlikesAndTakesANewQuestion() throws Exception {
        details(AI);
        // Questions are ordered by likes, most liked first.
        assertEquals(Arrays.asList(Q1, Q2, Q4), texts(screen(), R.id.recycler_view_session_questions, R.id.text_question));

        // Liking Q2 stores true under the attendee and raises its shown count to 3, which means it
        // already had 2 likes.
        tap(question(Q2).findViewById(R.id.image_button_like));
        assertEquals(true, read(LIKES + "question-02/attendee-ana"));
        assertEquals("3", text(question(Q2), R.id.text_question_likes));
        // Q1 is already liked by this attendee, so the tap removes the like and its entry instead
        // of adding one.
        tap(question(Q1).findViewById(R.id.image_button_like));
        assertNull(read(LIKES + "question-01/attendee-ana"));

        tap(screen().findViewById(R.id.button_write_question_button));
        Activity ask = next(dashboard);
        assertTrue(ask instanceof WriteQuestionActivity);
        // Submitting with the question field empty shows the empty-question toast and keeps the
        // activity open.
        shadowOf(ask).clickMenuItem(R.id.item_submit);
        assertEquals(dashboard.getString(R.string.sessions_error_empty_question), toast());
        assertFalse(ask.isFinishing());
        ((EditText) ask.findViewById(R.id.edit_text_question)).setText("Is the demo code public?");
        // The second submit has text, so the activity finishes; settle lets the new question reach
        // the database and the list on the dashboard.
        shadowOf(ask).clickMenuItem(R.id.item_submit);
        AppRun.settle();
        assertTrue(ask.isFinishing());
        assertTrue(texts(screen(), R.id.recycler_view_session_questions, R.id.text_question)
                .contains("Is the demo code public?"));
    }

    @Test
    public void hiddenQuestionsShowOnlyToTheAskerAndNonParticipantsMayNotInteract() throws Exception {
        write("event-session-questions/" + EVENT + "session-ai-logistics/question-02/is_hidden", true);
        // Gives the attendee one attendance log for the AI session before the details open.
        write(ATTENDED + "session-ai-logistics/logs/log-1/scanned_timestamp", 1L);
        details(AI);
        // Ana's own hidden question stays; Ben's hidden one does not show to her.
        assertEquals(Arrays.asList(Q1, Q2, Q4), texts(screen(), R.id.recycler_view_session_questions, R.id.text_question));
        assertFalse(texts(screen(), R.id.recycler_view_session_questions, R.id.text_question).contains(Q3));

        // Removing the logs while the details are open makes the attendee count as not attending.
        // The like, write-question and rate buttons are then all refused with toasts, and no like
        // is stored.
        write(ATTENDED + "session-ai-logistics/logs", null);
        tap(question(Q4).findViewById(R.id.image_button_like));
        assertEquals("You should confirm your attendance first before you can interact", toast());
        assertNull(read(LIKES + "question-04"));
        tap(screen().findViewById(R.id.button_write_question_button));
        assertEquals(dashboard.getString(R.string.error_message_prohibited_interaction_session), toast());
        tap(screen().findViewById(R.id.button_rate_session));
        assertEquals(dashboard.getString(R.string.sessions_error_prohibited_rating), toast());
        // None of the three refused taps started an activity.
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // A session open to all and ratable still takes questions.
        details("Opening Keynote: The Next Wave of Events");
        // Clearing the keynote's logs still leaves its write-question button working, unlike the
        // AI session above.
        write(ATTENDED + "session-opening-keynote/logs", null);
        tap(screen().findViewById(R.id.button_write_question_button));
        assertTrue(next(dashboard) instanceof WriteQuestionActivity);
    }

    @Test
    public void scanInSessionDetailsMarksAttendanceAndRefusesAnotherSessionsCode() throws Exception {
        // The scanner activity needs a camera to start, so a back camera is registered first.
        QrScan.addBackCamera();
        details(AI);
        tap(screen().findViewById(R.id.button_confirm_attendance));
        ScanQrWithToolbarActivity scanner = (ScanQrWithToolbarActivity) next(dashboard);
        // Scanning another session's code on this session's details shows the mismatch dialog and
        // records no attendance for the scanned session.
        QrScan.show(scanner, "session-cloud-ops");
        assertEquals("QR Code Mismatched!", dialogTitle(scanner));
        assertNull(read(ATTENDED + "session-cloud-ops"));

        tap(screen().findViewById(R.id.button_confirm_attendance));
        scanner = (ScanQrWithToolbarActivity) next(dashboard);
        // The matching code records a walkin attendance with exactly one log; the scanner then
        // returns RESULT_OK and finishes.
        QrScan.show(scanner, "session-ai-logistics");
        assertEquals("walkin", read(ATTENDED + "session-ai-logistics/type"));
        assertEquals(1, ((Map<?, ?>) read(ATTENDED + "session-ai-logistics/logs")).size());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertTrue(scanner.isFinishing());

        // The profile counts the keynote from the sample data and this session.
        openFeature(dashboard, "Home");
        // The profile is opened from the dashboard menu while Home is shown, and settle lets its
        // statistics load before they are read.
        shadowOf(dashboard).clickMenuItem(R.id.item_view_profile);
        AppRun.settle();
        assertEquals("2", text(screen(), R.id.tvStatistics_Sessions_Attended));
    }

    @Test
    public void scanFromScheduleMarksATrackedSessionAndRefusesUnknownOrUntrackedCodes() throws Exception {
        QrScan.addBackCamera();
        openFeature(dashboard, "schedule");
        tap(screen().findViewById(R.id.button_scan_session));
        ScanQrWithToolbarActivity scanner = (ScanQrWithToolbarActivity) next(dashboard);
        // Scanned from the schedule, any tracked session's code is accepted. Here it records
        // walkin, and the attended count in preferences becomes 1.
        QrScan.show(scanner, "session-cloud-ops");
        assertEquals("walkin", read(ATTENDED + "session-cloud-ops/type"));
        assertEquals(1, ConstantsHelper.getAttendedSessions(RuntimeEnvironment.getApplication()));

        // An unknown key and a session that is not tracked for attendance both end in the Error
        // dialog and a cancelled result, and no record is written for either.
        for (String code : new String[] {"no-such-session", "session-brand-storytelling"}) {
            tap(screen().findViewById(R.id.button_scan_session));
            scanner = (ScanQrWithToolbarActivity) next(dashboard);
            QrScan.show(scanner, code);
            assertEquals("Error", dialogTitle(scanner));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
            assertNull(read(ATTENDED + code));
        }
    }

    @Test
    public void ratingASessionWritesTheReviewWithSessionAndTopic() throws Exception {
        details(AI);
        tap(screen().findViewById(R.id.button_rate_session));
        Activity review = next(dashboard);
        assertTrue(review instanceof WriteReviewActivity);
        ((RatingBar) review.findViewById(R.id.rating_bar_review)).setRating(4);
        ((EditText) review.findViewById(R.id.edit_text_review)).setText("Clear and practical");
        ((EditText) review.findViewById(R.id.etReview_Session)).setText("Well run");
        ((EditText) review.findViewById(R.id.etReview_Topic)).setText("Very timely");
        // Posting stores the rating and three texts under their own keys. The rating reads back as
        // a Long, 4L, because the Firebase database returns whole numbers as long.
        shadowOf(review).clickMenuItem(R.id.item_write_review);
        AppRun.settle();

        Map<?, ?> stored = (Map<?, ?>) read("event-session-ratings/" + EVENT + "session-ai-logistics/attendee-ana");
        assertEquals(4L, stored.get("rating"));
        assertEquals("Clear and practical", stored.get("review"));
        assertEquals("Well run", stored.get("review_session"));
        assertEquals("Very timely", stored.get("review_topic"));
        assertTrue(review.isFinishing());
    }
}

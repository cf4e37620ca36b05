/*
 * Works the speakers list, a speaker's details and its tabs, the jump from a speaker to their
 * sessions, and the review flow for speakers and exhibitor booths, checking both the screens and
 * the stored ratings. Each test starts from a reset app and a signed-in dashboard. speaker() opens
 * the list and taps a name, and tab() selects a tab of the details and finds that page among the
 * child fragments. postReview() fills in WriteReviewActivity, posts the review and hands the
 * result back to the dashboard so the details screen can refresh.
 */
package com.dorvanor.conference.phoenixconvention.speakers;

import static com.dorvanor.conference.phoenixconvention.sessions.Drive.*;
import static com.dorvanor.conference.phoenixconvention.support.AppRun.openFeature;
import static com.dorvanor.conference.phoenixconvention.support.AppRun.read;
import static com.dorvanor.conference.phoenixconvention.support.AppRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.activities.review.WriteReviewActivity;
import com.dorvanor.conference.phoenixconvention.fragments.exhibitors.ExhibitorDetailsFragment;
import com.dorvanor.conference.phoenixconvention.fragments.session.SessionDetailsFragment;
import com.dorvanor.conference.phoenixconvention.fragments.speaker.SpeakerDetailsFragment;
import com.dorvanor.conference.phoenixconvention.fragments.speaker.SpeakerInnerDetailsFragment;
import com.dorvanor.conference.phoenixconvention.fragments.speaker.SpeakerMyReviewFragment;
import com.dorvanor.conference.phoenixconvention.models.Speaker;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

/** Issue 8: speakers, their details and sessions, and reviews of speakers and booths. */
@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {
    /**
     * Speaker records of the event; each speaker's key follows the slash.
     */
    private static final String SPEAKERS = "event-speakers/phoenix-con-2026/";

    /**
     * Recreated before each test, so no screen state carries over between tests.
     */
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        AppRun.reset();
        dashboard = AppRun.startSignedIn(AppRun.ANA, AppRun.ANA_CODE, DashboardActivity.class);
    }

    private View screen() {
        return shown(dashboard).getView();
    }

    /**
     * Opens the list first every time, so the tapped row belongs to the current list; the cast
     * fails if the tap shows any other fragment.
     */
    private SpeakerDetailsFragment speaker(String name) throws Exception {
        openFeature(dashboard, "speakers");
        tap(row(screen(), R.id.recycler_view_speakers, R.id.text_speaker_name, name));
        return (SpeakerDetailsFragment) shown(dashboard);
    }

    /**
     * Selects the tab and settles before searching the child fragments, so the page has been
     * attached by then. It returns the first child of the requested type and throws an
     * AssertionError if there is none.
     */
    private <T extends Fragment> T tab(Fragment details, int position, Class<T> type) {
        ((TabLayout) details.getView().findViewById(R.id.tabs)).getTabAt(position).select();
        AppRun.settle();
        for (Fragment page : details.getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) return type.cast(page);
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Gives stars and text in WriteReviewActivity, posts it, and hands its result back. */
    private void postReview(Activity review, int stars, String text) {
        assertTrue(review instanceof WriteReviewActivity);
        ((RatingBar) review.findViewById(R.id.rating_bar_review)).setRating(stars);
        ((EditText) review.findViewById(R.id.edit_text_review)).setText(text);
        // Posting finishes the activity, but Robolectric does not deliver its result by itself, so
        // returnResult passes it back to the dashboard by hand.
        shadowOf(review).clickMenuItem(R.id.item_write_review);
        AppRun.settle();
        assertTrue(review.isFinishing());
        returnResult(dashboard, review);
    }

    @Test
    public void speakersListAndATapShowsNamePhotoRatingAndCountsAView() throws Exception {
        openFeature(dashboard, "speakers");
        assertEquals(Arrays.asList("Lena Ortiz", "Marcus Hale", "Priya Nair"),
                texts(screen(), R.id.recycler_view_speakers, R.id.text_speaker_name));

        SpeakerDetailsFragment details = speaker("Lena Ortiz");
        assertEquals("Lena Ortiz", text(screen(), R.id.text_person_name));
        // The rating is a float, so it is compared within 0.01.
        assertEquals(4.5f, ((RatingBar) screen().findViewById(R.id.rating_bar_person)).getRating(), 0.01f);
        // The number of ratings is shown in parentheses.
        assertEquals("(2)", text(screen(), R.id.text_person_ratings_count));
        // The speaker object is read from the fragment's arguments under speaker_object so the
        // test can check its image URL.
        Speaker shownSpeaker = details.getArguments().getParcelable("speaker_object");
        assertTrue(shownSpeaker.getSpeakerUserObject().getImageUrl().toString()
                .endsWith("speakers/speaker-lena-ortiz.jpg"));
        assertNotNull(((ImageView) screen().findViewById(R.id.image_person_profile_photo)).getDrawable());
        // Opening the details counts one view under the android counter, which therefore had no
        // count before.
        assertEquals(1L, read(SPEAKERS + "speaker-lena-ortiz/views/android"));
    }

    @Test
    public void detailsTabShowsBiographyAndGoesToTheSpeakersSessions() throws Exception {
        // Tab 0 is the details page that holds the biography.
        SpeakerInnerDetailsFragment inner = tab(speaker("Marcus Hale"), 0, SpeakerInnerDetailsFragment.class);
        assertTrue(text(inner.getView(), R.id.textview_speaker_biography).startsWith("Marcus has run warehouses"));

        // The go-to-session button replaces the screen with this speaker's sessions, two here, and
        // tapping a row opens that session's details.
        tap(inner.getView().findViewById(R.id.button_go_to_session_button));
        assertEquals(Arrays.asList("Cloud Operations Panel", "Resilient Supply Chains"),
                texts(screen(), R.id.recycler_view_sessions, R.id.text_session_name));
        tap(row(screen(), R.id.recycler_view_sessions, R.id.text_session_name, "Resilient Supply Chains"));
        assertTrue(shown(dashboard) instanceof SessionDetailsFragment);
        assertEquals("Resilient Supply Chains", text(screen(), R.id.text_session_title));

        // Once a speaker's sessions are removed, the same button shows the no-sessions toast
        // instead of opening a list.
        write(SPEAKERS + "speaker-priya-nair/sessions", null);
        inner = tab(speaker("Priya Nair"), 0, SpeakerInnerDetailsFragment.class);
        tap(inner.getView().findViewById(R.id.button_go_to_session_button));
        assertEquals("Sorry, this speaker has no sessions", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void participantWritesASpeakerReviewOthersMayNot() throws Exception {
        SpeakerDetailsFragment details = speaker("Priya Nair");
        SpeakerMyReviewFragment myReview = tab(details, 1, SpeakerMyReviewFragment.class);
        View page = myReview.getView();
        // Before any review is posted, the My Review tab shows its placeholder.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_placeholder).getVisibility());

        // isUserParticipating is set directly on the details fragment so that both branches of the
        // write-review button can be tested.
        details.isUserParticipating = false;
        tap(page.findViewById(R.id.button_write_review_button));
        assertEquals(dashboard.getString(R.string.error_message_prohibited_write_speaker_review),
                ShadowToast.getTextOfLatestToast());

        details.isUserParticipating = true;
        tap(page.findViewById(R.id.button_write_review_button));
        Activity review = next(dashboard);
        // The server's rating function has counted the review by the time the screen reads the speaker again.
        write(SPEAKERS + "speaker-priya-nair/ratings_count", 1L);
        write(SPEAKERS + "speaker-priya-nair/average_rating", 5L);
        postReview(review, 5, "Inspiring and clear");

        // The review is stored under the speaker key and then the attendee key, and the rating
        // reads back as a Long.
        Map<?, ?> stored = (Map<?, ?>) read("event-speaker-ratings/phoenix-con-2026/speaker-priya-nair/attendee-ana");
        assertEquals(5L, stored.get("rating"));
        assertEquals("Inspiring and clear", stored.get("review"));
        // After the result comes back, the tab shows the posted review in place of the
        // placeholder, and the header shows the new count and average.
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_speaker_review).getVisibility());
        assertEquals("Inspiring and clear", text(page, R.id.textview_review));
        assertEquals(5f, ((RatingBar) page.findViewById(R.id.rating_bar_review)).getRating(), 0.01f);
        assertEquals("(1)", text(screen(), R.id.text_person_ratings_count));
        assertEquals(5f, ((RatingBar) screen().findViewById(R.id.rating_bar_person)).getRating(), 0.01f);
    }

    @Test
    public void boothReviewIsStoredAndShownInPlaceOfTheOldOne() throws Exception {
        openFeature(dashboard, "exhibitors");
        // Booth details open from the exhibitors list and show the attendee's earlier review from
        // the sample data.
        tap(row(screen(), R.id.recycler_view_list, R.id.text_exhibitor_name, "Phoenix Pavilion"));
        assertTrue(shown(dashboard) instanceof ExhibitorDetailsFragment);
        assertEquals("Friendly staff and a very handy event guide.", text(screen(), R.id.textview_review));

        // The first commit hides this button for exhibitors (ExhibitorDetailsFragment), so it is tapped as is.
        tap(screen().findViewById(R.id.textview_write_review_button));
        Activity review = next(dashboard);
        // The review activity opens with the earlier review already filled into the text field.
        assertEquals("Friendly staff and a very handy event guide.", text(review.getWindow().getDecorView(), R.id.edit_text_review));
        // Three stars and new text replace the stored review under the exhibitor's key.
        postReview(review, 3, "Helpful, but the queue was long.");

        Map<?, ?> stored = (Map<?, ?>) read("event-exhibitor-ratings/phoenix-con-2026/-LtyFKFq-fAUCw1-LL6y/attendee-ana");
        assertEquals(3L, stored.get("rating"));
        assertEquals("Helpful, but the queue was long.", stored.get("review"));
        // The details screen shows the new text and rating in place of the old ones.
        assertEquals("Helpful, but the queue was long.", text(screen(), R.id.textview_review));
        assertEquals(3f, ((RatingBar) screen().findViewById(R.id.rating_bar_review)).getRating(), 0.01f);
    }
}

/*
 * Checks how the model classes are built from database snapshots. Each test writes a JSON tree
 * with Snapshots.put, reads the snapshot back, and passes it to a model constructor or to
 * getValue, then asserts on the getters. The feature test reads the flags that
 * setFeatureAvailability stores through ConstantsHelper. The poll test renders the poll with
 * PollRecyclerAdapter inside a Robolectric activity to read the percentages the list shows. Each
 * test starts after AppRun.reset.
 */
package com.dorvanor.conference.phoenixconvention.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.PollRecyclerAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.models.EventDocuments;
import com.dorvanor.conference.phoenixconvention.models.EventPartners;
import com.dorvanor.conference.phoenixconvention.models.FeaturesObject;
import com.dorvanor.conference.phoenixconvention.models.polls.PollObject;
import com.dorvanor.conference.phoenixconvention.models.polls.UserPollTally;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The models the screens build from database snapshots: features, partners, documents, polls. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotModelsTest {
    /**
     * Application context that the ConstantsHelper flag getters read from and that
     * setFeatureAvailability writes through.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppRun.reset();
    }

    @Test
    public void featureKeysEnableOnlyTheirScreens() throws Exception {
        // Four children with different shapes: 'Speakers' is capitalised, and neither 'Speakers'
        // nor 'info' has an order. Only the child keys decide which flags are set; the names are
        // not used for that.
        DataSnapshot features = Snapshots.put("event-features", "{'schedule':{'name':'Schedule','order':2},"
                + "'partners':{'name':'Partners','order':3},'Speakers':{'name':'Speakers'},'info':{'name':'Info'}}");
        for (DataSnapshot child : features.getChildren()) {
            FeaturesObject feature = child.getValue(FeaturesObject.class);
            // The key comes from the snapshot child rather than the value, so it must be set
            // before setFeatureAvailability. Otherwise the object has no key to match.
            feature.setFeatureKey(child.getKey());
            feature.setFeatureAvailability(app);
        }
        // A feature with no key goes through the same call. It must not throw, and the false
        // assertions below show it switches on none of the checked flags.
        new FeaturesObject().setFeatureAvailability(app);

        assertTrue(ConstantsHelper.getPrefsScheduleEnabled(app));
        assertTrue("partners opens the sponsors screen", ConstantsHelper.getPrefsSponsorsEnabled(app));
        // The child key is 'Speakers', but the match expects 'speakers', so this flag stays off.
        assertFalse("keys are case-sensitive", ConstantsHelper.getPrefsSpeakersEnabled(app));
        assertFalse(ConstantsHelper.getPrefsExhibitorsEnabled(app));
        assertFalse(ConstantsHelper.getPrefsNewsfeedEnabled(app));
        assertFalse(ConstantsHelper.getPrefsPollEnabled(app));
    }

    @Test
    public void partnerAndDocumentKeepDefaultsForWrongTypes() throws Exception {
        // Fields with the wrong type fall back to defaults. ratings_count is 2.5 and order is a
        // string, so both read as 0. The integer average_rating 4 is accepted as 4.0. The
        // capitalised 'Name' does not override 'name'.
        EventPartners partner = new EventPartners(Snapshots.put("partners/acme", "{'type':'Sponsor',"
                + "'category':'co-presenter','name':'Acme','average_rating':4,'ratings_count':2.5,'order':'first',"
                + "'is_featured_sponsor':true,'Name':'ignored'}"));
        assertEquals("acme", partner.getKey());
        assertEquals("Acme", partner.getName());
        assertEquals(4.0, partner.getAverageRating(), 0.0);
        assertEquals(Long.valueOf(0), partner.getTotalRatingCount());
        assertEquals(Long.valueOf(0), partner.getOrder());
        assertTrue(partner.getFeaturedSponsor());

        // Unlike the partner, the document takes its name from the padded ' Name ' key and its
        // extension from 'FILE_EXTENSION'. A numeric file_size gives the empty-string default,
        // just as a missing header does.
        EventDocuments document = new EventDocuments(Snapshots.put("documents/guide",
                "{' Name ':'Guide','FILE_EXTENSION':'pdf','file_size':2048,'other':'x'}"));
        assertEquals("guide", document.getKey());
        assertEquals("Guide", document.getName());
        assertEquals("pdf", document.getFileExtension());
        assertEquals("", document.getFileSize());
        assertEquals("", document.getHeader());
        // A missing uri gives null, not the empty string the other text getters default to.
        assertNull(document.getDocumentUri());
    }

    @Test
    public void pollTallyMarksTheAnswerAndResultsShowShares() throws Exception {
        // Three options in key order with 3, 1 and 8 answers out of a total of 12. These counts
        // produce the shares checked below.
        PollObject poll = new PollObject(Snapshots.put("polls/best-talk", "{'question':'Best talk?',"
                + "'allows_change_vote':true,'total_answers':12,'options':{'a':{'name':'Keynote','total_answers':3},"
                + "'b':{'name':'Panel','total_answers':1},'c':{'name':'Workshop','total_answers':8}}}"));
        // The tally snapshot lives under another parent but keeps the same child key as the poll.
        // That shared key is how the two are matched.
        UserPollTally tally = new UserPollTally(Snapshots.put("answers/best-talk", "{'b':true}"));

        assertEquals("best-talk", poll.getPollObjectKey());
        assertEquals("Best talk?", poll.getPollObjectQuestion());
        assertTrue(poll.getAnswerEditable());
        assertEquals(3, poll.getPollAnswersList().size());
        // Options keep their snapshot order, so index 1 is option 'b'.
        assertEquals("Panel", poll.getPollAnswersList().get(1).getPollAnswerValue());
        assertEquals(tally.getPollKey(), poll.getPollObjectKey());
        assertEquals(Collections.singletonMap("b", true), tally.getPollAnswersMap());

        // Marked answered before rendering, since shownResults reads the result texts of an
        // answered poll.
        poll.setPollAnswered(true);
        // The shares are rounded to whole percents: 3/12 = 25%, 1/12 ≈ 8.3% shows 8%, and 8/12 ≈
        // 66.7% shows 67%.
        assertEquals(Arrays.asList("25%", "8%", "67%"), shownResults(poll));
        poll.setPollTotalAnswers(0L);
        // A total of zero shows 0% for every option instead of dividing by zero.
        assertEquals(Arrays.asList("0%", "0%", "0%"), shownResults(poll));
    }

    /** The result texts the poll list shows for one answered poll. */
    private static List<String> shownResults(PollObject poll) {
        // Builds a new activity on every call, so each render starts from empty views.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        // The second constructor argument is passed as null here.
        PollRecyclerAdapter adapter = new PollRecyclerAdapter(activity, null);
        list.setAdapter(adapter);
        adapter.setData(Collections.singletonList(poll));
        // Settling lets the list lay out and bind its row before the views are read.
        AppRun.settle();
        // The single poll row holds a nested list of answers. Their result texts are collected in
        // child order, which matches the option order.
        RecyclerView answers = list.getChildAt(0).findViewById(R.id.recycler_view_poll);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < answers.getChildCount(); i++) {
            shown.add(((TextView) answers.getChildAt(i).findViewById(R.id.textview_poll_answer_result)).getText().toString());
        }
        return shown;
    }
}

/*
 * Exercises the news feed, the photo-only social feed, likes, posting and comments for AppRun.ANA,
 * who is signed in to a fresh DashboardActivity after AppRun.reset reloads the seeded data before
 * every test. Each test opens a feature by name through openFeature, reads rows with Screen.row
 * and Screen.text, and checks both what the screen shows and what AppRun.read returns under POSTS
 * and the like and comment paths. Activities the app starts, such as WriteCommentActivity, are
 * taken from Screen.next and opened with Screen.open, which asserts their class first. assertHeart
 * and writeComment bundle a repeated check and the send step.
 */
package com.dorvanor.conference.phoenixconvention.newsfeed;

import static com.dorvanor.conference.phoenixconvention.newsfeed.Screen.next;
import static com.dorvanor.conference.phoenixconvention.newsfeed.Screen.open;
import static com.dorvanor.conference.phoenixconvention.support.AppRun.openFeature;
import static com.dorvanor.conference.phoenixconvention.support.AppRun.read;
import static com.dorvanor.conference.phoenixconvention.newsfeed.Screen.row;
import static com.dorvanor.conference.phoenixconvention.support.AppRun.shown;
import static com.dorvanor.conference.phoenixconvention.newsfeed.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.activities.newsfeed.WriteCommentActivity;
import com.dorvanor.conference.phoenixconvention.fragments.notifications.ActivitiesListFragment;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    /**
     * Prefix of each post's stored record in the test event; a post id and a field such as
     * total_likes or total_comments are appended.
     */
    private static final String POSTS = "event-posts/" + AppRun.EVENT + "/";
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        AppRun.reset();
        // Every test starts on the dashboard as the same attendee, so expectations such as whose
        // posts appear on the profile depend on this sign-in.
        dashboard = AppRun.startSignedIn(AppRun.ANA, AppRun.ANA_CODE, DashboardActivity.class);
    }

    private RecyclerView feed() {
        return openFeature(dashboard, "news-feed").getView().findViewById(R.id.recycler_view_news_feed);
    }

    @Test
    public void feedListsNewestFirstAndPagesOnScroll() {
        RecyclerView list = feed();
        // The first page holds five posts, newest first; the rest load only when the list is
        // scrolled to its end.
        assertEquals(5, list.getAdapter().getItemCount());
        View newest = row(list, 0);
        assertEquals("Booth scanning tip: start from the north wing, it gets busy later.", text(newest, R.id.text_post_content));
        assertEquals("Ben Cruz", text(newest, R.id.text_post_author_name));
        assertEquals("2 Likes", text(newest, R.id.text_total_likes));
        assertEquals("1 Comments", text(newest, R.id.text_total_comments));

        // Scrolling far past the end asks for the next page; settling lets that load arrive before
        // the second scroll tries again.
        list.scrollBy(0, 100000);
        AppRun.settle();
        list.scrollBy(0, 100000); // past the last page: nothing more, nothing twice
        AppRun.settle();
        // Eight posts is the five of the first page plus three from one more load; the author
        // order then also shows that no post was added twice.
        assertEquals(8, list.getAdapter().getItemCount());
        String[] authors = {"Ben Cruz", "Dan Okafor", "Carla Mendes", "Ana Reyes", "Dan Okafor", "Carla Mendes", "Ben Cruz", "Ana Reyes"};
        for (int i = 0; i < authors.length; i++) assertEquals(authors[i], text(row(list, i), R.id.text_post_author_name));
        View oldest = row(list, 7);
        assertEquals("Excited for Phoenix Convention! Who else is heading to Hall A on day one?", text(oldest, R.id.text_post_content));
        // The oldest post carries an image, so its image view is visible.
        assertEquals(View.VISIBLE, oldest.findViewById(R.id.image_post).getVisibility());
    }

    @Test
    public void likeAndUnlikeAPost() {
        RecyclerView list = feed();
        // A like is stored as true under the post id and the liker's id; this path must be empty
        // before the first tap.
        String like = "event-post-likes/" + AppRun.EVENT + "/post-dan-02/attendee-ana";
        assertNull(read(like));

        ((ImageButton) row(list, 1).findViewById(R.id.image_button_like)).performClick();
        // The tap writes both the like entry and total_likes; settling lets the row refresh before
        // the heart and count are checked.
        AppRun.settle();
        assertEquals(true, read(like));
        assertEquals(1L, read(POSTS + "post-dan-02/total_likes"));
        // The count text keeps the form "N Likes" even for one like.
        assertHeart(row(list, 1), R.drawable.ic_heart_favorite_large, "1 Likes");

        ((ImageButton) row(list, 1).findViewById(R.id.image_button_like)).performClick();
        AppRun.settle();
        // Unliking deletes the entry instead of writing false, and total_likes falls back to 0.
        assertNull(read(like));
        assertEquals(0L, read(POSTS + "post-dan-02/total_likes"));
        assertHeart(row(list, 1), R.drawable.ic_heart_unfavorite_large, "0 Likes");
    }

    /**
     * Compares the heart by the resource its drawable was created from, read through Robolectric's
     * shadow, together with the likes text, so a row showing only one of the two changes fails.
     */
    private static void assertHeart(View row, int heart, String likes) {
        ImageButton button = row.findViewById(R.id.image_button_like);
        assertEquals(heart, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(likes, text(row, R.id.text_total_likes));
    }

    @Test
    public void newPostTopsTheFeedAndTheAuthorsProfile() {
        View screen = openFeature(dashboard, "news-feed").getView();
        ((EditText) screen.findViewById(R.id.edit_text_post)).setText("Lunch at the rooftop, anyone?");
        screen.findViewById(R.id.button_post).performClick();
        AppRun.settle();
        // After settling, the new post is already row 0 of the same feed, since the feed is newest
        // first.
        View top = row((RecyclerView) screen.findViewById(R.id.recycler_view_news_feed), 0);
        assertEquals("Lunch at the rooftop, anyone?", text(top, R.id.text_post_content));
        assertEquals("Ana Reyes", text(top, R.id.text_post_author_name));

        openFeature(dashboard, "Home");
        // The profile is reached from the dashboard's options menu on Home; three posts there
        // means two by this attendee were seeded plus the new one, listed first.
        shadowOf(dashboard).clickMenuItem(R.id.item_view_profile);
        RecyclerView posts = shown(dashboard).getView().findViewById(R.id.recycler_view_profile_posts);
        assertEquals(3, posts.getAdapter().getItemCount());
        assertEquals("Lunch at the rooftop, anyone?", text(row(posts, 0), R.id.text_post_content));
    }

    @Test
    public void commentFromTheFeedAndFromAnActivityNotification() {
        // Tapping a post's comment count opens WriteCommentActivity for that post.
        row(feed(), 1).findViewById(R.id.text_total_comments).performClick();
        Activity comments = open(next(), WriteCommentActivity.class);
        assertEquals("Dashboard demo ready for the expo floor.", text(comments.getWindow().getDecorView(), R.id.text_post_content));
        writeComment(comments, "Great demo, Dan!");
        @SuppressWarnings("unchecked")
        Map<String, Object> stored = (Map<String, Object>) read("event-post-comments/" + AppRun.EVENT + "/post-dan-02");
        // Comments are stored under the post id with generated keys, so the test takes the only
        // value instead of looking up a known key.
        assertEquals(1, stored.size());
        @SuppressWarnings("unchecked")
        Map<String, Object> comment = (Map<String, Object>) stored.values().iterator().next();
        assertEquals("Great demo, Dan!", comment.get("comment"));
        assertEquals("attendee-ana", comment.get("comment_by"));
        // The stored total_comments rises from 0 to 1 along with the comment itself.
        assertEquals(1L, read(POSTS + "post-dan-02/total_comments"));
        View listed = row((RecyclerView) comments.findViewById(R.id.recycler_view_comments), 0);
        assertEquals("Great demo, Dan!", text(listed, R.id.text_comment));
        assertEquals("Ana Reyes", text(listed, R.id.text_comment_author));

        // Info menu, Notifications, Activities tab: "Ben Cruz commented on a post you follow." (post-ben-01)
        openFeature(dashboard, "Home");
        // The options menu opens the notifications screen; ViewPager page 1 holds the activities
        // list.
        shadowOf(dashboard).clickMenuItem(R.id.item_view_notifications);
        ((ViewPager) shown(dashboard).getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        AppRun.settle();
        RecyclerView activities = null;
        // The activities list is a child fragment of the notifications screen, found by its type
        // among the child fragments.
        for (Fragment page : shown(dashboard).getChildFragmentManager().getFragments()) {
            if (page instanceof ActivitiesListFragment) activities = page.getView().findViewById(R.id.recycler_view_list);
        }
        View notification = null;
        // The notification is found by its message text rather than by position; if several match,
        // the last one wins.
        for (int i = 0; i < activities.getAdapter().getItemCount(); i++) {
            View candidate = row(activities, i);
            if (text(candidate, R.id.textview_notification_message).contains("a post you follow")) notification = candidate;
        }
        notification.findViewById(R.id.layout_post_main).performClick();
        comments = open(next(), WriteCommentActivity.class);
        RecyclerView thread = comments.findViewById(R.id.recycler_view_comments);
        // The followed post already has two comments; sending one more makes three, shown last at
        // row 2, and the stored map also grows to three.
        assertEquals(2, thread.getAdapter().getItemCount());
        writeComment(comments, "Saving a seat.");
        assertEquals(3, thread.getAdapter().getItemCount());
        assertEquals("Saving a seat.", text(row(thread, 2), R.id.text_comment));
        assertEquals(3, ((Map<?, ?>) read("event-post-comments/" + AppRun.EVENT + "/post-ben-01")).size());
    }

    /**
     * Types the comment, taps send and settles, so the stored comment and the refreshed list are
     * both in place before the caller asserts.
     */
    private static void writeComment(Activity comments, String comment) {
        ((EditText) comments.findViewById(R.id.edit_text_comment)).setText(comment);
        comments.findViewById(R.id.button_send_comment).performClick();
        AppRun.settle();
    }

    @Test
    public void socialFeedShowsThePhotoPostsNewestFirst() {
        RecyclerView grid = openFeature(dashboard, "social-feed").getView().findViewById(R.id.recycler_view_social_feed);
        // Only the four posts that carry photos appear in the social grid, newest first; tapping
        // the oldest opens its comments, led by a seeded one.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("Dashboard demo ready for the expo floor.", text(row(grid, 0), R.id.text_social_post_content));
        assertEquals("Excited for Phoenix Convention! Who else is heading to Hall A on day one?", text(row(grid, 3), R.id.text_social_post_content));
        row(grid, 3).performClick();
        Activity comments = open(next(), WriteCommentActivity.class);
        assertEquals("See you at Hall A!", text(row((RecyclerView) comments.findViewById(R.id.recycler_view_comments), 0), R.id.text_comment));
    }

    @Test
    public void blankPostIsIgnoredAndAnEmptyFeedSaysSo() {
        View screen = openFeature(dashboard, "news-feed").getView();
        ((EditText) screen.findViewById(R.id.edit_text_post)).setText("   ");
        screen.findViewById(R.id.button_post).performClick();
        AppRun.settle();
        // A post of only spaces is not stored: the event still holds its eight seeded posts.
        assertEquals(8, ((Map<?, ?>) read("event-posts/" + AppRun.EVENT)).size());

        // Removing every post straight from the database and then reopening the feature makes it
        // load again, so both feeds must fall back to their empty-state text.
        FirebaseDatabase.getInstance().getReference("event-posts/" + AppRun.EVENT).removeValue();
        screen = openFeature(dashboard, "news-feed").getView();
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recycler_view_news_feed)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textview_empty_state_text).getVisibility());
        assertTrue(openFeature(dashboard, "social-feed").getView().findViewById(R.id.textview_empty_state_text).isShown());
    }
}

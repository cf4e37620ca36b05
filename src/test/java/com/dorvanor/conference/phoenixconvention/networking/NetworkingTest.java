/*
 * Drives the networking feature through Robolectric against the data AppRun.reset seeds for
 * AppRun.EVENT. The tests cover joining with chosen sharing options, the A-to-Z participant list
 * with its letter index and favourite marks, the favourites-only filter, adding favourites by QR
 * scan, and a second index screen that jumps on a touch. Each test signs in through signIn, which
 * stores the event id in preferences before DashboardActivity starts, then opens a feature from
 * the dashboard and taps views directly. Rows come from Screen.row, which scrolls and settles
 * first, and stored results are checked with AppRun.read under the NETWORKING and FAVOURITES
 * paths.
 */
package com.dorvanor.conference.phoenixconvention.networking;

import static com.dorvanor.conference.phoenixconvention.newsfeed.Screen.hasText;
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

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.phoenixconvention.fragments.networking.NetworkingFragment;
import com.dorvanor.conference.phoenixconvention.fragments.networking.TestNetworkingFragment;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.dorvanor.conference.phoenixconvention.support.QrScan;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkingTest {
    /**
     * Prefix of each attendee's stored networking choices in the test event; the attendee id is
     * appended as the last key.
     */
    private static final String NETWORKING = "event-participant-networking/" + AppRun.EVENT + "/";
    /**
     * Favourites of the attendee that participants() signs in, one child per favourite's attendee
     * id; a scan writes a method child under that id.
     */
    private static final String FAVOURITES = "event-participant-favorites/" + AppRun.EVENT + "/attendee-ben/";
    private DashboardActivity dashboard;
    /**
     * Set only by participants(), so scanner() and the favourites-only test must run after it or
     * they read a null view.
     */
    private View networking;

    @Before
    public void setUp() {
        // Reloads the seeded data before every test, so a favourite or join stored by one test
        // cannot change what the next one reads.
        AppRun.reset();
    }

    private void signIn(String email, String code) {
        // The event id goes into preferences before the dashboard starts, so the features it opens
        // load the test event.
        ConstantsHelper.setPrefsEventId(RuntimeEnvironment.getApplication(), AppRun.EVENT);
        dashboard = AppRun.startSignedIn(email, code, DashboardActivity.class);
    }

    private RecyclerView participants() {
        // The list assertions below are written for AppRun.BEN, whose favourites decide the marks
        // and the filtered rows.
        signIn(AppRun.BEN, AppRun.BEN_CODE);
        networking = openFeature(dashboard, "networking").getView();
        return networking.findViewById(R.id.recycler_view_participants);
    }

    @Test
    public void joiningStoresTheChoicesAndOpensTheList() {
        signIn(AppRun.ANA, AppRun.ANA_CODE);
        View access = openFeature(dashboard, "networking").getView();
        // With AppRun.ANA signed in, the feature first shows a join screen; its button leads to
        // the screen of share check boxes.
        access.findViewById(R.id.button_join_networking).performClick();
        View share = shown(dashboard).getView();
        ((CheckBox) share.findViewById(R.id.check_box_share_email)).setChecked(true);
        ((CheckBox) share.findViewById(R.id.check_box_share_linkedin)).setChecked(true);
        // Only e-mail and LinkedIn are ticked before sharing, which must switch the shown fragment
        // to the participant list.
        share.findViewById(R.id.button_share_info).performClick();
        assertTrue(shown(dashboard) instanceof NetworkingFragment);

        @SuppressWarnings("unchecked")
        Map<String, Object> stored = (Map<String, Object>) read(NETWORKING + "attendee-ana");
        assertEquals(true, stored.get("shows_email"));
        assertEquals(true, stored.get("shows_linkedin"));
        for (String no : new String[]{"shows_contact_number", "shows_facebook", "shows_twitter", "shows_instagram"}) {
            assertEquals(no, false, stored.get(no));
        }
        // After joining, opening the feature again goes straight to the list instead of the join
        // screen.
        assertTrue(openFeature(dashboard, "networking") instanceof NetworkingFragment);
    }

    @Test
    public void listIsAToZWithALetterIndexAndOpensProfiles() {
        RecyclerView list = participants();
        String[] names = {"Carla Mendes", "Dan Okafor", "Hana Ito", "Ivan Petrov", "Julia Rossi", "Kwame Boateng",
                "Lucia Gomez", "Owen Park", "Rosa Lindqvist", "Tomas Novak"};
        // The count check makes sure no row exists beyond the ten expected names, which are in
        // alphabetical order.
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 0; i < names.length; i++) assertEquals(names[i], text(row(list, i), R.id.text_user_name));
        // Row 0 is one of the signed-in attendee's favourites and row 2 is not, so the mark shows
        // only on the first.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.image_favorite).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.image_favorite).getVisibility());

        RecyclerView index = networking.findViewById(R.id.recycler_view_index);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        // Starting at the top makes the first visible position after each index tap depend only on
        // that tap.
        list.scrollToPosition(0);
        AppRun.settle();
        // Index rows run A to Z, so 'H' - 'A' = 7 picks the H row; the list must jump to position
        // 2, the first name starting with H.
        row(index, 'H' - 'A').performClick();
        AppRun.settle();
        assertEquals(2, rows.findFirstVisibleItemPosition());
        row(index, 'Z' - 'A').performClick(); // nobody: the list stays
        AppRun.settle();
        assertEquals(2, rows.findFirstVisibleItemPosition());

        // Tapping a row starts ViewProfileActivity for that participant; in the seeded data its
        // e-mail layout is hidden and its mobile layout shown.
        row(list, 1).performClick();
        View dan = open(next(), ViewProfileActivity.class).getWindow().getDecorView();
        assertEquals("Dan Okafor", text(dan, R.id.text_user_name));
        assertEquals(View.GONE, dan.findViewById(R.id.layout_email).getVisibility());
        assertEquals(View.VISIBLE, dan.findViewById(R.id.layout_mobile_number).getVisibility());
    }

    @Test
    public void favouritesOnlyShowsTheFavourites() {
        RecyclerView list = participants();
        ((CheckBox) networking.findViewById(R.id.check_box_favorites_only)).setChecked(true);
        AppRun.settle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Dan Okafor", text(row(list, 1), R.id.text_user_name));
    }

    private ScanQrWithToolbarActivity scanner() {
        // A back camera is registered first so the scanner activity can start in the test
        // environment; the scan button lives in networking.
        QrScan.addBackCamera();
        networking.findViewById(R.id.button_scan_qr).performClick();
        return (ScanQrWithToolbarActivity) open(next(), ScanQrWithToolbarActivity.class);
    }

    @Test
    public void scanningAParticipantsQrAddsAFavourite() throws Exception {
        participants();
        // The scanned attendee is not a favourite beforehand, so the stored entry seen next can
        // only come from the scan.
        assertNull(read(FAVOURITES + "attendee-owen"));
        QrScan.show(scanner(), "attendee-owen");
        assertEquals("scanned", read(FAVOURITES + "attendee-owen/method"));
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "You have added this user to your favorites list"));

        // Scanning the signed-in attendee's own code is rejected with a dialog and stores nothing
        // under that id.
        QrScan.show(scanner(), "attendee-ben");
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "QR code invalid!"));
        assertNull(read(FAVOURITES + "attendee-ben"));

        // A barcode with an empty display value is handed straight to onDetectedQrCode; it is
        // rejected with a toast rather than a dialog.
        Barcode empty = new Barcode();
        empty.displayValue = "";
        ScanQrWithToolbarActivity third = scanner();
        third.onDetectedQrCode(empty);
        AppRun.settle();
        assertEquals("Sorry, this is an invalid QR Code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testNetworkingFragmentJumpsToTheTouchedLetter() {
        signIn(AppRun.ANA, AppRun.ANA_CODE);
        // Swaps in the separate test networking fragment, whose user list holds 20 single-letter
        // names from A to X and has its own index list.
        FragmentNavigationHelper.changeFragment(dashboard, TestNetworkingFragment.newInstance());
        View screen = shown(dashboard).getView();
        RecyclerView users = screen.findViewById(R.id.recycler_user_list);
        RecyclerView index = screen.findViewById(R.id.recycler_test);
        assertEquals(20, users.getAdapter().getItemCount());
        assertEquals("A", text(row(users, 0), R.id.text_user_name));
        assertEquals("X", text(row(users, 19), R.id.text_user_name));
        users.scrollToPosition(0);
        AppRun.settle();
        // a finger on the index's "M" jumps to the first M, the tenth user
        View m = row(index, 'M' - 'A');
        long now = SystemClock.uptimeMillis();
        // The touch lands at the vertical middle of the M index row, in the index's own
        // coordinates; a down then an up 50 ms later forms a tap.
        float y = m.getTop() + m.getHeight() / 2f;
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        index.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, y, 0));
        AppRun.settle();
        // Positions count from zero, so the first M user at position 9 must become the first
        // visible row.
        assertEquals(9, ((LinearLayoutManager) users.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("M", text(row(users, 9), R.id.text_user_name));
    }
}

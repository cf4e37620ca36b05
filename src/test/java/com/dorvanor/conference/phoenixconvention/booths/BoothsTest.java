/*
 * Runs the booths feature end to end under Robolectric against the database reached through
 * FirebaseDatabase. Each test resets the app, seeds nodes, opens the exhibitors or sponsors
 * feature from a signed-in dashboard and reads what the screens show. The step helpers act as the
 * user would: open the booth list, open a booth, open the QR scanner or AR screen and hand its
 * result back to the dashboard. The reading helpers pull rows, scanned marks, logos and dialog
 * texts from views they lay out first. The dashboard field is set by openBooths or by the sponsors
 * test, so openBooths must run before back, openBooth, openScanner or scanAr.
 */
package com.dorvanor.conference.phoenixconvention.booths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.ar.ArActivity;
import com.dorvanor.conference.phoenixconvention.fragments.SponsorsListFragment;
import com.dorvanor.conference.phoenixconvention.fragments.exhibitors.ExhibitorDetailsFragment;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.dorvanor.conference.phoenixconvention.support.QrScan;
import com.google.ar.core.Anchor;
import com.google.ar.core.TrackingState;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.ux.ArFragment;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 9: booths, a booth's details, QR and AR check-in, sponsors. */
@RunWith(RobolectricTestRunner.class)
public class BoothsTest {
    /**
     * Keys of three booths, used as QR payloads, as the image shown to the AR camera and as the
     * last segment of scan and view paths.
     */
    private static final String PAVILION = "-LtyFKFq-fAUCw1-LL6y";
    private static final String BLUE_FLAME = "-LtyGWOp9sFst_7ilFEW";
    private static final String PULSE = "-LtyIA_1td-wU9YVVvDn";
    /**
     * Prefix of the signed-in attendee's booth scans for the event; a value at SCANS + key +
     * "/scanned_at_timestamp" makes that booth's scanned mark show, as the first test checks.
     */
    private static final String SCANS = "event-participant-exhibitors/" + AppRun.EVENT + "/attendee-ana/";

    /**
     * Shared by the step and reading helpers; it is null until openBooths or the sponsors test
     * assigns it.
     */
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        AppRun.reset();
        // Clears any image left for the AR camera, here and after each test, so that only scanAr
        // decides what the AR screen sees.
        ArSceneView.showImageToCamera(null);
    }

    @After
    public void tearDown() {
        ArSceneView.showImageToCamera(null);
    }

    @Test
    public void boothsListExhibitorsWithLogosAndScannedMarksAndCountAView() throws Exception {
        // Seeds a scan of the third booth before the list loads, so only the third row's scanned
        // mark is expected to show.
        FirebaseDatabase.getInstance().getReference(SCANS + PULSE + "/scanned_at_timestamp").setValue(1780390800000L);
        RecyclerView list = openBooths();

        assertEquals(Arrays.asList("Blue Flame Energy", "Phoenix Pavilion", "Pulse Fitness Studio"), rows(list, R.id.text_exhibitor_name));
        assertEquals(Arrays.asList(View.GONE, View.GONE, View.VISIBLE), scannedMarks(list));
        // Logos may arrive after the rows, so the check goes through AppRun.eventually and asks
        // every row for a BitmapDrawable rather than the placeholder.
        assertTrue("the logos show", AppRun.eventually(() -> logo(list, 0) instanceof BitmapDrawable
                && logo(list, 1) instanceof BitmapDrawable && logo(list, 2) instanceof BitmapDrawable));
        // Opening the list once leaves the android booth-view counter at 1.
        assertEquals(1L, AppRun.read("event-analytics/" + AppRun.EVENT + "/booth-views/android"));
    }

    @Test
    public void boothDetailsShowTheBoothAndTheUsersReviewCountAViewAndOpenTheWebsite() throws Exception {
        View details = openBooth(openBooths(), "Phoenix Pavilion").getView();

        assertEquals("Phoenix Pavilion", text(details, R.id.text_exhibitor_name));
        // A zero delta means the stored reviews must average to exactly 4.5, and "(2)" is the
        // number of reviews behind that average.
        assertEquals(4.5f, ((RatingBar) details.findViewById(R.id.rating_bar_exhibitor)).getRating(), 0f);
        assertEquals("(2)", text(details, R.id.text_exhibitor_ratings_count));
        assertTrue(text(details, R.id.text_booths_description).startsWith("The organisers' booth"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.layout_exhibitor_review).getVisibility());
        assertEquals("by Ana Reyes", text(details, R.id.textview_review_author));
        assertEquals("Friendly staff and a very handy event guide.", text(details, R.id.textview_review));
        assertEquals(1L, AppRun.read("event-partners/" + AppRun.EVENT + "/" + PAVILION + "/views/android"));

        details.findViewById(R.id.textview_go_to_website_button).performClick();
        // getNextStartedActivity removes the intent from the queue, so this reads the intent the
        // website tap started and no earlier one.
        Intent web = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://phoenix-pavilion.example.com", web.getDataString());
    }

    @Test
    public void qrCheckInCountsTheBoothAndRefusesAnotherBoothsCode() throws Exception {
        ExhibitorDetailsFragment details = openBooth(openBooths(), "Blue Flame Energy");
        ScanQrWithToolbarActivity scanner = openScanner(details);
        QrScan.show(scanner, BLUE_FLAME);

        // Scanning the booth's own key stores a timestamp under that booth, and the dialog counts
        // it as 1 out of the 3 booths.
        assertNotNull(AppRun.read(SCANS + BLUE_FLAME + "/scanned_at_timestamp"));
        assertEquals("You have scanned 1 out of 3 booths! Continue scanning all the other booths!", dialogMessage());
        returnFrom(scanner, Activity.RESULT_OK);
        assertEquals(View.GONE, details.getView().findViewById(R.id.button_scan_qr).getVisibility());
        // With one booth of three scanned, the flag for having scanned all exhibitors stays false.
        assertFalse(ConstantsHelper.getHasScannedAllExhibitors(dashboard));

        scanner = openScanner(openBooth(back(), "Phoenix Pavilion"));
        // The second booth's scanner is shown the first booth's code, which yields the mismatch
        // title, a cancelled result and no node under the second booth.
        QrScan.show(scanner, BLUE_FLAME);
        assertEquals("QR Code Mismatched!", dialogTitle());
        returnFrom(scanner, Activity.RESULT_CANCELED);
        assertNull(AppRun.read(SCANS + PAVILION));
    }

    @Test
    public void lastBoothScannedWithTheFormAnsweredOffersTheLuckyDraw() throws Exception {
        // Two of the three booths are already scanned, so scanning the third completes the set and
        // the answered form makes the lucky draw available.
        scannedWithTheFormAnswered(PAVILION, BLUE_FLAME);
        ScanQrWithToolbarActivity scanner = openScanner(openBooth(openBooths(), "Pulse Fitness Studio"));
        QrScan.show(scanner, PULSE);

        assertEquals("Thank you for visiting all the booths!", dialogMessage());
        returnFrom(scanner, Activity.RESULT_OK);
        // The thank-you dialog comes from the scanner; only after its result reaches the dashboard
        // does the lucky-draw dialog appear.
        assertEquals("Congratulations! You are now officially part of the Lucky Draw!", dialogMessage());
        assertTrue(ConstantsHelper.getHasScannedAllExhibitors(dashboard));
    }

    @Test
    public void arScanShowsTheInfoCardRecordsTheScanAndMarksTheBooth() throws Exception {
        View details = openBooth(openBooths(), "Phoenix Pavilion").getView();
        ArActivity ar = scanAr(details);
        ArFragment arFragment = (ArFragment) ar.getSupportFragmentManager().findFragmentById(R.id.ar_fragment);
        // The scene's first child is the anchor node placed for the recognised image, and its
        // first child carries the info card whose view holds the booth's title and description.
        AnchorNode marker = (AnchorNode) arFragment.getArSceneView().getScene().getChildren().get(0);
        Node card = marker.getChildren().get(0);
        assertEquals("Phoenix Pavilion", text(card.getRenderable().getView(), R.id.tvAR_Title));
        assertEquals("Welcome to the Phoenix Pavilion! Ask us for your booth passport.", text(card.getRenderable().getView(), R.id.tvAR_Description));
        assertNotNull(AppRun.read(SCANS + PAVILION + "/scanned_at_timestamp"));
        // The marker stays in view: each update anchors the card anew and the old anchor leaves the session.
        Anchor earlier = marker.getAnchor();
        AppRun.settle();
        assertEquals(TrackingState.STOPPED, earlier.getTrackingState());
        assertEquals(TrackingState.TRACKING, marker.getAnchor().getTrackingState());

        assertEquals(Activity.RESULT_OK, returnFrom(ar));
        assertEquals("You have scanned 1 out of 3 booths! Continue scanning all the other booths!", dialogMessage());
        assertEquals(View.GONE, details.findViewById(R.id.button_scan_ar).getVisibility());
        // After going back, the list reloads and the booth just scanned, the second row in name
        // order, is now the only one showing its mark.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE, View.GONE), scannedMarks(back()));
    }

    @Test
    public void lastBoothScannedByArWithTheFormAnsweredOffersTheLuckyDraw() throws Exception {
        scannedWithTheFormAnswered(BLUE_FLAME, PULSE);
        // Only the latest dialog is read, so whichever dialogs came before the lucky-draw one are
        // not checked here.
        returnFrom(scanAr(openBooth(openBooths(), "Phoenix Pavilion").getView()));

        assertEquals("Congratulations! You are now officially part of the Lucky Draw!", dialogMessage());
        assertTrue(ConstantsHelper.getHasScannedAllExhibitors(dashboard));
    }

    @Test
    public void sponsorsListTheEventsSponsorsInTheirOrder() throws Exception {
        dashboard = AppRun.startSignedIn(AppRun.ANA, AppRun.ANA_CODE, DashboardActivity.class);
        Fragment sponsors = AppRun.openFeature(dashboard, "sponsors");
        assertTrue(sponsors instanceof SponsorsListFragment);
        RecyclerView list = laidOut(sponsors.getView(), R.id.recycler_view_list);
        // The four sponsors are expected in exactly this order, and the hidden progress bar shows
        // that loading has finished.
        assertEquals(Arrays.asList("Aurora Bank", "Helix Telecom", "Nimbus Cloud", "Orbit Print Works"), rows(list, R.id.text_sponsor_name));
        assertEquals(View.GONE, sponsors.getView().findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void onlyExactExhibitorTypesAreBoothsAndDetailsFallBackForMissingParts() throws Exception {
        // These partners get only a type and a name, so they lack a description, website, logo and
        // reviews, and the test checks the fallbacks for each.
        partner("zz-lab", "exhibitor", "aardvark Labs");
        partner("zz-main", "main exhibitor", "Capital Exhibits");
        partner("zz-art", "installation", "Art Wall");
        partner("zz-zen", "exhibitor", "Zenith Works");
        FirebaseDatabase.getInstance().getReference(SCANS + "zz-zen/scanned_at_timestamp").setValue(1780390800000L);
        RecyclerView list = openBooths();
        // Only type "exhibitor" counts as a booth: "main exhibitor" and "installation" are left
        // out. The order ignores case, since a case-sensitive order would put "aardvark Labs"
        // after "Zenith Works" ('a' is 97, 'Z' is 90).
        assertEquals(Arrays.asList("aardvark Labs", "Blue Flame Energy", "Phoenix Pavilion", "Pulse Fitness Studio", "Zenith Works"),
                rows(list, R.id.text_exhibitor_name));
        assertTrue(AppRun.eventually(() -> logo(list, 1) instanceof BitmapDrawable));
        // This runs after another row's logo has arrived, so a missing bitmap here means no logo
        // was loaded for that row, not that loading was still under way.
        assertFalse("no logo in storage: the placeholder stays", logo(list, 0) instanceof BitmapDrawable);

        View details = openBooth(list, "aardvark Labs").getView();
        assertEquals("No Description Found...", text(details, R.id.text_booths_description));
        assertEquals(View.GONE, details.findViewById(R.id.layout_exhibitor_review).getVisibility());
        // This booth has no scan record, so its QR button is offered.
        assertEquals(View.VISIBLE, details.findViewById(R.id.button_scan_qr).getVisibility());
        details.findViewById(R.id.textview_go_to_website_button).performClick();
        // With no website stored, the tap starts no activity.
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        details = openBooth(back(), "Zenith Works").getView();
        // The seeded scan under this key hides both scan buttons.
        assertEquals(View.GONE, details.findViewById(R.id.button_scan_qr).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.button_scan_ar).getVisibility());
    }

    // ---- the app's steps

    private static void partner(String key, String type, String name) {
        // Two separate writes, so the partner node holds exactly these two children.
        FirebaseDatabase.getInstance().getReference("event-partners/" + AppRun.EVENT + "/" + key + "/type").setValue(type);
        FirebaseDatabase.getInstance().getReference("event-partners/" + AppRun.EVENT + "/" + key + "/name").setValue(name);
    }

    private RecyclerView openBooths() throws Exception {
        dashboard = AppRun.startSignedIn(AppRun.ANA, AppRun.ANA_CODE, DashboardActivity.class);
        AppRun.openFeature(dashboard, "exhibitors");
        return shownBooths();
    }

    /** Back from a booth's details to the booths, which load again. */
    private RecyclerView back() {
        // Going back pops the details and the list fragment loads again, so its rows are laid out
        // anew before they are read.
        dashboard.onBackPressed();
        AppRun.settle();
        return shownBooths();
    }

    private RecyclerView shownBooths() {
        Fragment booths = AppRun.shown(dashboard);
        return laidOut(booths.getView(), R.id.recycler_view_list);
    }

    private ExhibitorDetailsFragment openBooth(RecyclerView list, String name) {
        // Rows are searched only among the laid-out children, so a booth whose row falls outside
        // the 10000-pixel height fails with the error below.
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.text_exhibitor_name))) {
                row.performClick();
                AppRun.settle();
                return (ExhibitorDetailsFragment) AppRun.shown(dashboard);
            }
        }
        // The name matched no laid-out row.
        throw new AssertionError("no booth " + name);
    }

    private ScanQrWithToolbarActivity openScanner(ExhibitorDetailsFragment details) {
        // Registers a back camera before the tap, for the scanner that the tap starts.
        QrScan.addBackCamera();
        details.getView().findViewById(R.id.button_scan_qr).performClick();
        // The tap starts the scanner for a result; getNextStartedActivityForResult takes that
        // request off the queue and AppRun.open brings the activity up.
        return (ScanQrWithToolbarActivity) AppRun.open(shadowOf(dashboard).getNextStartedActivityForResult().intent);
    }

    /** Dismisses the scanner's closing dialog and hands its result back to the booth's details. */
    private void returnFrom(ScanQrWithToolbarActivity scanner, int expectedResult) {
        // Dismissing the scanner's latest dialog is what finishes the scanner with its result.
        ShadowDialog.getLatestDialog().findViewById(R.id.text_button_dismiss).performClick();
        AppRun.settle();
        assertTrue(scanner.isFinishing());
        assertEquals(expectedResult, shadowOf(scanner).getResultCode());
        // Robolectric's receiveResult looks up the pending request by the intent it is given, so
        // the scanner's own intent routes the result back to the booth's details.
        shadowOf(dashboard).receiveResult(scanner.getIntent(), expectedResult, null);
        AppRun.settle();
    }

    /** Ana has scanned these two booths and answered the evaluation form. */
    private static void scannedWithTheFormAnswered(String first, String second) {
        // The two scans are one hour apart: 1780394400000 minus 1780390800000 is 3600000 ms.
        FirebaseDatabase.getInstance().getReference(SCANS + first + "/scanned_at_timestamp").setValue(1780390800000L);
        FirebaseDatabase.getInstance().getReference(SCANS + second + "/scanned_at_timestamp").setValue(1780394400000L);
        // A stored rating for question fq-01 counts as the attendee's answer to the evaluation
        // form.
        FirebaseDatabase.getInstance().getReference("event-participant-feedback-responses/" + AppRun.EVENT
                + "/attendee-ana/fq-01/rating").setValue(5L);
    }

    /** Taps the booth's AR button and shows the booth's image to the camera. */
    private ArActivity scanAr(View details) {
        details.findViewById(R.id.button_scan_ar).performClick();
        // peek leaves the request queued, because returnFrom(ar) later takes that same intent to
        // route the AR result back.
        ArActivity ar = (ArActivity) AppRun.open(shadowOf(dashboard).peekNextStartedActivityForResult().intent);
        // Always shows the first booth's key, which matches the booth that both AR tests open.
        ArSceneView.showImageToCamera(PAVILION);
        AppRun.settle();
        return ar;
    }

    /** Taps done on the AR screen and hands its result back to the booth's details. */
    private int returnFrom(ArActivity ar) {
        ar.findViewById(R.id.text_toolbar_done).performClick();
        // The result code the done tap set on the AR screen is handed to the dashboard along with
        // the request intent still waiting in the queue.
        shadowOf(dashboard).receiveResult(shadowOf(dashboard).getNextStartedActivityForResult().intent, shadowOf(ar).getResultCode(), null);
        AppRun.settle();
        return shadowOf(ar).getResultCode();
    }

    // ---- reading what shows

    private static RecyclerView laidOut(View root, int id) {
        return laidOut((RecyclerView) root.findViewById(id));
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // An exact 1080 by 10000 measure and layout make the list create child views for the rows
        // that fit; the list has no children before a layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        return list;
    }

    private static List<String> rows(RecyclerView list, int textId) {
        laidOut(list);
        List<String> out = new ArrayList<>();
        // Child order equals adapter order because the list is laid out from its top and never
        // scrolled.
        for (int i = 0; i < list.getChildCount(); i++) out.add(text(list.getChildAt(i), textId));
        return out;
    }

    private static List<Integer> scannedMarks(RecyclerView list) {
        laidOut(list);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i).findViewById(R.id.text_exhibitor_scanned).getVisibility());
        return out;
    }

    private static Drawable logo(RecyclerView list, int row) {
        // row is an index among the laid-out child views, not an adapter position.
        return ((ImageView) laidOut(list).getChildAt(row).findViewById(R.id.image_exhibitor_logo)).getDrawable();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Only the most recent dialog is read; earlier dialogs are not checked by this helper.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_message)).getText().toString();
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_title)).getText().toString();
    }
}

/*
 * Robolectric tests drive the signed-in dashboard through its information features: the documents
 * list and its downloads, the game-mechanics PDF, FAQs, the evaluation form both embedded and in
 * its own screen, the venue map with its directions sheet, the activity area and the camera
 * preview. Where a test needs particular data it writes it to the Firebase database, to
 * preferences or to the shadow package manager before start signs in. It then opens a feature
 * through AppRun and reads back views, toasts, dialogs, started intents, saved files and database
 * values. AppRun.settle sits between taps and assertions, and where it falls matters: the
 * documents test taps twice before settling. The private helpers at the end lay lists out at a
 * fixed size and read row texts, tints and dialog text.
 */
package com.dorvanor.conference.phoenixconvention.documents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.activities.info.FeedbackActivity;
import com.dorvanor.conference.phoenixconvention.fragments.info.ActivityAreaFragment;
import com.dorvanor.conference.phoenixconvention.fragments.info.InfoDarkFragment;
import com.dorvanor.conference.phoenixconvention.fragments.info.MapToVenueFragment;
import com.dorvanor.conference.phoenixconvention.fragments.separate_camera.SeparateCameraFragment;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.dorvanor.conference.phoenixconvention.support.QrScan;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 14: documents, game mechanics, FAQs, the evaluation form, map, activity area and camera. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /**
     * Database path of the signed-in attendee's evaluation answers for the current event; the form
     * tests read each answer under it by question id.
     */
    private static final String RESPONSES = "event-participant-feedback-responses/" + AppRun.EVENT + "/attendee-ana";
    /**
     * Package name that installMaps registers, standing for an installed Google Maps app.
     */
    private static final String MAPS = "com.google.android.apps.maps";

    /**
     * Set by start, or directly in the test that signs in to another event; every feature is
     * opened from this activity.
     */
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        // Runs before every test; assertions such as the null read of RESPONSES expect no earlier
        // test's submission to remain.
        AppRun.reset();
    }

    @Test
    public void documentsListHeaderlessFirstDownloadIntoDownloadsAndOpenTheKeptFile() throws Exception {
        // Written before start so the document is part of what the documents screen loads when it
        // first opens.
        DatabaseReference kestrel = FirebaseDatabase.getInstance().getReference("event-documents/" + AppRun.EVENT + "/doc-kestrel-keynote-notes");
        kestrel.child("name").setValue("Kestrel Keynote Notes"); // by name it falls between the two Games documents
        kestrel.child("file_extension").setValue(".pdf");
        kestrel.child("header").setValue("Speakers");
        start();
        View documents = AppRun.openFeature(dashboard, "documents").getView();
        RecyclerView list = laidOut(documents, R.id.recycler_view_documents);
        // Headerless documents come first, then each header's group, with the header text shown
        // only on a group's first row. Kestrel Keynote Notes sorts before Raffle Rules by name but
        // lands after it in the Speakers group, so grouping wins over name order.
        assertEquals(Arrays.asList("Event Programme", "Venue Floor Plan", "Game Mechanics", "Raffle Rules", "Kestrel Keynote Notes", "Speaker Guide"),
                texts(list, R.id.text_document_name));
        assertEquals(Arrays.asList("", "", "Games", "", "Speakers", ""), texts(list, R.id.text_document_header));
        assertEquals(Arrays.asList(".pdf", ".png", ".pdf", ".pdf", ".pdf", ".pdf"), texts(list, R.id.text_document_extension));

        // The second tap comes before settling, so it arrives while the first download is still
        // running; that is what produces the toast below.
        row(list, 0).performClick();
        row(list, 1).performClick();
        AppRun.settle();
        assertEquals("A file is still being downloaded, please try again once it's finished", ShadowToast.getTextOfLatestToast());
        // The refused second tap must leave no file behind, not even an empty one.
        assertFalse(new File(dashboard.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Venue Floor Plan").exists());
        // The saved file is named after the document's name, with no extension added, and its
        // bytes must match the sample stored for that document.
        File kept = new File(dashboard.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Event Programme");
        assertArrayEquals(sample("events/phoenix-con-2026/documents/doc-event-programme.pdf"), Files.readAllBytes(kept.toPath()));
        // The progress text ends at 100% even though its layout has been hidden once the download
        // finished.
        assertEquals("100%", text(documents, R.id.textview_progress));
        assertEquals(View.GONE, documents.findViewById(R.id.layout_document_progress).getVisibility());
        Intent view = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The opened URI is the file provider's downloads path, with the space in the file name
        // encoded as %20.
        assertEquals("content://com.dorvanor.conference.phoenixconvention.provider/downloads/Event%20Programme", view.getDataString());
        // Masks the one flag, since other flags may also be set on the intent.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Backdating the kept file means a second download would show up as a changed modification
        // time.
        kept.setLastModified(1000000L);
        row(list, 0).performClick();
        AppRun.settle();
        // The second tap opens the same URI, and the unchanged time below proves the file was
        // reused, not fetched again.
        assertEquals(view.getData(), shadowOf(dashboard).getNextStartedActivity().getData());
        assertEquals(1000000L, kept.lastModified());
    }

    @Test
    public void gameMechanicsDownloadsItsDocumentIntoThePdfView() throws Exception {
        start();
        View gameMechanics = AppRun.openFeature(dashboard, "game-mechanics").getView();
        // Two pages is the page count of the sample document this feature downloads; the hidden
        // progress bar shows loading has ended.
        assertEquals(2, ((PDFView) gameMechanics.findViewById(R.id.pdf_view)).getPageCount());
        assertEquals(View.GONE, gameMechanics.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void faqsListTheEventsQuestionsAndAnswers() throws Exception {
        start();
        RecyclerView list = laidOut(AppRun.openFeature(dashboard, "faqs").getView(), R.id.recycler_view_faq);
        assertEquals(Arrays.asList("Where do I pick up my badge?", "Is there Wi-Fi at the venue?", "How do I join the raffle?"),
                texts(list, R.id.text_faq_question));
        // Checks only the second row's answer, which belongs to the Wi-Fi question.
        assertEquals("Yes. Connect to PhoenixCon-Guest; the password is printed on the back of your badge.",
                texts(list, R.id.text_faq_answer).get(1));
    }

    @Test
    public void evaluationFormNeedsEveryAnswerThenStoresThemAndIsDoneOnce() throws Exception {
        start();
        RecyclerView form = laidOut(AppRun.openFeature(dashboard, "feedback-form").getView(), R.id.recycler_view_feedback_questions);
        assertEquals(Arrays.asList("How would you rate the event overall?", "Which day did you enjoy most?",
                "How would you rate the venue?", "Any comments or suggestions for next year?"), texts(form, R.id.text_question));
        // Rating 2 is tapped first so that answerAllButTheComment's rating of 5 has to replace it
        // rather than add to it.
        row(form, 0).findViewById(R.id.linear_layout_button_rating_2).performClick();
        answerAllButTheComment(form); // the event's rating changes from 2 to 5
        // Only the fifth circle is tinted, so the earlier choice of 2 was cleared when 5 was
        // picked.
        assertEquals(Arrays.asList(false, false, false, false, true), tinted(row(form, 0)));
        submit(dashboard);
        // With the comment still empty, submitting only shows the requirements toast and writes
        // nothing to the database.
        assertEquals(dashboard.getString(R.string.message_feedback_submission_requirements), ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.read(RESPONSES));

        ((EditText) row(form, 3).findViewById(R.id.edit_text_comments_suggestions)).setText("More vegetarian food");
        submit(dashboard);
        // Whole numbers come back from the database as Long, so ratings are compared with 5L and
        // 4L.
        assertEquals(5L, AppRun.read(RESPONSES + "/fq-01/rating"));
        assertEquals("Day 2", AppRun.read(RESPONSES + "/fq-02/choice"));
        assertEquals(4L, AppRun.read(RESPONSES + "/fq-03/rating"));
        assertEquals("More vegetarian food", AppRun.read(RESPONSES + "/fq-04/comment"));
        // A successful submission also bumps the per-platform counter of form responses to 1.
        assertEquals(1L, AppRun.read("event-analytics/" + AppRun.EVENT + "/feedback-form-responses/android"));
        assertEquals(dashboard.getString(R.string.message_feedback_success_default), dialogMessage());
        assertTrue(AppRun.shown(dashboard) instanceof InfoDarkFragment);

        // Opening the form again after submitting shows the already-submitted text instead of the
        // questions.
        assertEquals("Your evaluation has already been submitted.", text(AppRun.openFeature(dashboard, "feedback-form").getView(), R.id.textview_empty_state_text));
    }

    @Test
    public void onTheLastDayInfosButtonOpensTheFormInItsOwnScreen() throws Exception {
        // The event days end one hour ago, so the current time falls on the last listed day;
        // 86400000 ms is one day and 3600000 ms one hour.
        long now = System.currentTimeMillis();
        FirebaseDatabase.getInstance().getReference("events/" + AppRun.EVENT + "/timestamp_list")
                .setValue(Arrays.asList(now - 2 * 86400000L, now - 86400000L, now - 3600000L));
        start();
        AppRun.shown(dashboard).getView().findViewById(R.id.button_feedback_form).performClick();
        // The started intent must be for FeedbackActivity, or the cast fails; AppRun.open brings
        // that activity up from it.
        FeedbackActivity feedback = (FeedbackActivity) AppRun.open(shadowOf(dashboard).getNextStartedActivity());
        AppRun.settle();

        RecyclerView form = laidOut(feedback.findViewById(R.id.container), R.id.recycler_view_feedback_questions);
        answerAllButTheComment(form);
        ((EditText) row(form, 3).findViewById(R.id.edit_text_comments_suggestions)).setText("Great");
        submit(feedback);
        // After a successful submit the separate screen closes itself and the answered flag is
        // kept in preferences.
        assertTrue(feedback.isFinishing());
        assertTrue(ConstantsHelper.getHasAnsweredFeedbackForm(feedback));
        assertEquals("Great", AppRun.read(RESPONSES + "/fq-04/comment"));
    }

    @Test
    public void formWaitsForTheLastDayAndForTheEventToAllowIt() throws Exception {
        // Turns off the event's permission to show the form; the event's days are left as seeded,
        // which the toast shows are not yet at the last day.
        FirebaseDatabase.getInstance().getReference("events/" + AppRun.EVENT + "/is_show_feedback_form").setValue(false);
        start();
        AppRun.shown(dashboard).getView().findViewById(R.id.button_feedback_form).performClick();
        AppRun.settle();
        assertEquals("Evaluation form will be available on the last day", ShadowToast.getTextOfLatestToast());
        // The button only toasts; no activity is started.
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        View form = AppRun.openFeature(dashboard, "feedback-form").getView();
        // Opening the form feature directly shows the not-yet-available text instead of the
        // questions.
        assertEquals("Evaluation form is not yet available at the moment.\nPlease Try Again Later", text(form, R.id.textview_empty_state_text));
    }

    @Test
    public void mapPinsTheVenueAndGetDirectionsOpensTheChosenMapApp() throws Exception {
        installMaps(true, true);
        start();
        MapToVenueFragment map = (MapToVenueFragment) openInfoTile(R.id.llInfo_MapVenue);
        // Reads the fragment's private map field to reach the markers it placed; the venue pin is
        // the first.
        Marker pin = ((GoogleMap) ReflectionHelpers.getField(map, "mMap")).getMarkers().get(0);
        // A delta of 0.0 demands the exact coordinates.
        assertEquals(14.5352, pin.getPosition().latitude, 0.0);
        assertEquals(120.9822, pin.getPosition().longitude, 0.0);
        assertEquals("Phoenix Convention 2030", pin.getTitle());
        assertEquals("Phoenix Convention Hall, 100 Harbor Road, Pasay City", text(map.getView(), R.id.text_venue_address));

        map.getView().findViewById(R.id.button_get_directions).performClick();
        // The directions sheet is a dialog; its root view is reached through the Waze button so
        // both buttons can be found.
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.button_waze).getRootView();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.button_waze).getVisibility());
        sheet.findViewById(R.id.button_google_maps).performClick();
        Intent directions = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The Google Maps link carries the coordinates with the venue address in parentheses.
        assertEquals("http://maps.google.com/maps?q=loc:14.5352,120.9822 (Phoenix Convention Hall, 100 Harbor Road, Pasay City)",
                directions.getDataString());
    }

    @Test
    public void directionsOfferOnlyInstalledAppsAndSayWhenThereIsNone() throws Exception {
        start();
        View map = openInfoTile(R.id.llInfo_MapVenue).getView();
        map.findViewById(R.id.button_get_directions).performClick();
        // With neither app installed, tapping directions shows a toast instead of the sheet.
        assertEquals(dashboard.getString(R.string.message_no_get_directions_app), ShadowToast.getTextOfLatestToast());

        installMaps(false, true);
        // Going back and opening the tile again gets a fresh map screen now that only Waze is
        // installed.
        dashboard.onBackPressed();
        AppRun.settle();
        openInfoTile(R.id.llInfo_MapVenue).getView().findViewById(R.id.button_get_directions).performClick();
        View sheet = ShadowDialog.getLatestDialog().findViewById(R.id.button_waze).getRootView();
        // Google Maps is not installed this time, so its button is hidden while Waze's remains.
        assertEquals(View.GONE, sheet.findViewById(R.id.button_google_maps).getVisibility());
        sheet.findViewById(R.id.button_waze).performClick();
        // Waze is opened through a waze: link that asks to navigate to the venue's coordinates.
        assertEquals("waze://?ll=14.5352,120.9822&navigate=yes", shadowOf(dashboard).getNextStartedActivity().getDataString());
    }

    @Test
    public void activityAreaShowsItsImageAndKeepsTheSafetyGuidelinesOnceDownloaded() throws Exception {
        start();
        View area = openInfoTile(R.id.llInfo_ActivityArea).getView();
        assertTrue(AppRun.shown(dashboard) instanceof ActivityAreaFragment);
        // The image loads asynchronously, so the test polls until the progress bar is hidden
        // rather than asserting once.
        assertTrue("the area image shows", AppRun.eventually(() -> area.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
        assertEquals(View.GONE, area.findViewById(R.id.textview_empty_state_text).getVisibility());
        assertNotNull(((ImageView) area.findViewById(R.id.photo_view_activity_area_map)).getDrawable());

        File kept = new File(dashboard.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Safety Guidelines.pdf");
        // Opens the safety guidelines twice: the first time downloads them, the second must reuse
        // the kept file.
        for (int open = 0; open < 2; open++) {
            AppRun.shown(dashboard).getView().findViewById(R.id.button_safety_guidelines).performClick();
            AppRun.settle();
            assertEquals(2, ((PDFView) AppRun.shown(dashboard).getView().findViewById(R.id.pdf_view)).getPageCount());
            assertEquals(View.VISIBLE, AppRun.shown(dashboard).getView().findViewById(R.id.pdf_view).getVisibility());
            if (open == 0) {
                // On the first pass the saved bytes must equal the sample; backdating the file
                // then lets the final check detect a second download.
                assertArrayEquals(sample("events/phoenix-con-2026/safety-guidelines.pdf"), Files.readAllBytes(kept.toPath()));
                kept.setLastModified(1000000L);
                dashboard.onBackPressed();
                AppRun.settle();
            }
        }
        // An unchanged modification time shows the second opening did not rewrite the file.
        assertEquals("kept, not downloaded again", 1000000L, kept.lastModified());
    }

    @Test
    public void activityAreaOfAnEventWithoutItsImageSaysSo() throws Exception {
        // Switches the stored event id before signing in, so the dashboard loads an event that has
        // no activity-area image.
        ConstantsHelper.setPrefsEventId(RuntimeEnvironment.getApplication(), "phoenix-expo-2026");
        dashboard = AppRun.startSignedIn(AppRun.BEN, AppRun.BEN_CODE, DashboardActivity.class);
        View area = openInfoTile(R.id.llInfo_ActivityArea).getView();
        assertTrue(AppRun.eventually(() -> area.findViewById(R.id.progress_bar).getVisibility() == View.GONE));
        // With no image the progress bar still hides, and the empty-state text becomes visible in
        // its place.
        assertEquals(View.VISIBLE, area.findViewById(R.id.textview_empty_state_text).getVisibility());
    }

    @Test
    public void cameraScreenShowsTheCameraPreview() throws Exception {
        // Registers a back camera with the shadow camera before the screen opens.
        QrScan.addBackCamera();
        start();
        SeparateCameraFragment camera = (SeparateCameraFragment) AppRun.openFeature(dashboard, "camera-filters");
        SurfaceView surface = camera.getView().findViewById(R.id.surface_view_camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder does not fire its callbacks by itself, so surfaceCreated is called by
        // hand; the callbacks are copied first so changes to the holder's list during a call
        // cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);

        // Reads the fragment's private camera field to check the preview it started.
        Camera opened = (Camera) ReflectionHelpers.getField(camera, "mCamera");
        assertTrue(shadowOf(opened).isPreviewing());
        assertEquals(holder, shadowOf(opened).getPreviewDisplay());
        // The camera's display orientation must be set to 90 degrees.
        assertEquals(90, shadowOf(opened).getDisplayOrientation());
        assertEquals(View.GONE, camera.getView().findViewById(R.id.textview_empty_state_text).getVisibility());
    }

    // ---- the app's steps

    private void start() {
        // Signs in as the default attendee and shows the dashboard; most tests call this after
        // seeding their data.
        dashboard = AppRun.startSignedIn(AppRun.ANA, AppRun.ANA_CODE, DashboardActivity.class);
    }

    /**
     * Taps a tile on whatever fragment is shown, settles, and returns the fragment now shown,
     * which the callers cast to the screen they expect.
     */
    private Fragment openInfoTile(int tile) {
        AppRun.shown(dashboard).getView().findViewById(tile).performClick();
        AppRun.settle();
        return AppRun.shown(dashboard);
    }

    /** Rates the event 5, picks "Day 2" and rates the venue 4; the comment stays empty. */
    private static void answerAllButTheComment(RecyclerView form) {
        // Each rating is a separate button per value, so picking a rating is a click on that
        // value's button.
        row(form, 0).findViewById(R.id.linear_layout_button_rating_5).performClick();
        ViewGroup choices = row(form, 1).findViewById(R.id.linear_layout_multiple_choices);
        for (int i = 0; i < choices.getChildCount(); i++) {
            TextView choice = choices.getChildAt(i).findViewById(R.id.tvFeedBack_ChoiceItem);
            // Choices are matched by their text, so the choices' order does not matter.
            if (choice.getText().toString().equals("Day 2")) choice.performClick();
        }
        row(form, 2).findViewById(R.id.linear_layout_button_rating_4).performClick();
    }

    /** Taps the form's submit item in the toolbar. */
    private static void submit(FragmentActivity host) {
        Menu menu = ((Toolbar) host.findViewById(R.id.toolbar)).getMenu();
        // Fails the test if the submit item is hidden, rather than silently triggering a hidden
        // action.
        assertTrue(menu.findItem(R.id.item_submit).isVisible());
        // Triggers the menu item's action the way a tap in the toolbar would.
        menu.performIdentifierAction(R.id.item_submit, 0);
        AppRun.settle();
    }

    /** Google Maps installed, and an app (Waze) answering waze: links. */
    private static void installMaps(boolean googleMaps, boolean waze) {
        // Changes go into the shadow package manager of the application the app runs in.
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        if (googleMaps) {
            PackageInfo maps = new PackageInfo();
            maps.packageName = MAPS;
            maps.applicationInfo = new ApplicationInfo();
            maps.applicationInfo.packageName = MAPS;
            // Google Maps is registered only as an installed package under MAPS, without any
            // activity.
            pm.installPackage(maps);
        }
        if (waze) {
            ComponentName wazeApp = new ComponentName("com.waze", "com.waze.FreeMapAppActivity");
            pm.addActivityIfNotPresent(wazeApp);
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            // Implicit intents started as activities must match CATEGORY_DEFAULT, so the Waze
            // filter needs it alongside the waze scheme.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("waze");
            pm.addIntentFilterForActivity(wazeApp, filter);
        }
    }

    // ---- reading what shows

    private static RecyclerView laidOut(View root, int id) {
        return laidOut((RecyclerView) root.findViewById(id));
    }

    /** Lays the whole list out, as scrolling through it would show every row. */
    private static RecyclerView laidOut(RecyclerView list) {
        // EXACTLY specs of 1080 by 20000 pixels give the list room to create a child view for
        // every row, so child indexes match row positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list;
    }

    private static View row(RecyclerView list, int index) {
        // Lays the list out again before each lookup, so rows added or rebound since the last call
        // are present.
        return laidOut(list).getChildAt(index);
    }

    /** The text each row shows in textId; "" where that view is hidden. */
    private static List<String> texts(RecyclerView list, int textId) {
        laidOut(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            // A hidden header reads as "", which is how the documents test tells a shown header
            // from one only set in data.
            out.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : "");
        }
        return out;
    }

    /** For each value circle, 1 to 5, of a rating row: whether it carries a tint (the event's colour). */
    private static List<Boolean> tinted(View row) {
        List<Boolean> out = new ArrayList<>();
        for (int id : new int[]{R.id.text_rating_value_1, R.id.text_rating_value_2, R.id.text_rating_value_3,
                R.id.text_rating_value_4, R.id.text_rating_value_5}) {
            Drawable circle = row.findViewById(id).getBackground();
            // Reads the private mTint field of the circle background's constant state; non-null
            // means a tint was applied.
            out.add(ReflectionHelpers.getField(circle.getConstantState(), "mTint") != null);
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Reads the message view of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_message)).getText().toString();
    }

    private static byte[] sample(String storagePath) throws Exception {
        // Loads the expected bytes from the test resources under sample/storage, mirroring the
        // storage path; try-with-resources closes the stream.
        try (InputStream in = DocumentsTest.class.getClassLoader().getResourceAsStream("sample/storage/" + storagePath)) {
            return in.readAllBytes();
        }
    }
}

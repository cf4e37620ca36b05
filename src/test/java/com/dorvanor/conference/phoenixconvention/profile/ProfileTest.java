/*
 * Robolectric tests of profile screens: Ana's own profile with its details, statistics, points,
 * raffle level and posts; the edit screen that saves details and a photo and unlinks Instagram;
 * her QR code and its guide; and another participant's profile as Ben sees it. signIn sets the
 * event id and keeps the started DashboardActivity in the dashboard field, which shown, myProfile
 * and participant then use. Child screens follow one pattern: a tap starts an intent, next takes
 * it, open starts the activity for it, and giveBack is called with the caller, that intent and the
 * child once the child is done. setUp registers an activity for https links and mailto addresses,
 * so those taps resolve.
 */
package com.dorvanor.conference.phoenixconvention.profile;

import static com.dorvanor.conference.phoenixconvention.newsfeed.Screen.giveBack;
import static com.dorvanor.conference.phoenixconvention.newsfeed.Screen.hasText;
import static com.dorvanor.conference.phoenixconvention.newsfeed.Screen.next;
import static com.dorvanor.conference.phoenixconvention.newsfeed.Screen.open;
import static com.dorvanor.conference.phoenixconvention.support.AppRun.read;
import static com.dorvanor.conference.phoenixconvention.newsfeed.Screen.row;
import static com.dorvanor.conference.phoenixconvention.newsfeed.Screen.text;
import static com.dorvanor.conference.phoenixconvention.newsfeed.Screen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.activities.info.EditProfileActivity;
import com.dorvanor.conference.phoenixconvention.activities.networking.WriteNoteActivity;
import com.dorvanor.conference.phoenixconvention.activities.profile.UnlinkSocialMediaActivity;
import com.dorvanor.conference.phoenixconvention.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Root of the user records; Ana's fields sit under users/attendee-ana/.
     */
    private static final String USERS = "users/";
    /**
     * Set by signIn. Each test signs in once, directly or through myProfile or participant, before
     * anything reads it.
     */
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        AppRun.reset();
        // a browser and a mail app, so the profile's links and e-mail button have somewhere to go
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // One component takes both filters. Each filter also needs CATEGORY_DEFAULT, since
        // implicit intents passed to startActivity match only filters that declare it.
        ComponentName apps = new ComponentName("org.example.apps", "org.example.apps.Open");
        packages.addActivityIfNotPresent(apps);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(apps, web);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataScheme("mailto");
        packages.addIntentFilterForActivity(apps, mail);
    }

    private void signIn(String email, String code) {
        // The event id preference is written before the dashboard starts, so it is in place when
        // the dashboard opens.
        ConstantsHelper.setPrefsEventId(RuntimeEnvironment.getApplication(), AppRun.EVENT);
        dashboard = AppRun.startSignedIn(email, code, DashboardActivity.class);
    }

    private Fragment shown() {
        return AppRun.shown(dashboard);
    }

    private View myProfile() {
        signIn(AppRun.ANA, AppRun.ANA_CODE);
        // The own profile opens from the dashboard's options menu and shows as the dashboard's
        // current fragment.
        shadowOf(dashboard).clickMenuItem(R.id.item_view_profile);
        return shown().getView();
    }

    @Test
    public void myProfileShowsDetailsStatisticsPointsAndPosts() throws Exception {
        View profile = myProfile();
        assertEquals("Ana Reyes", text(profile, R.id.text_user_name));
        assertEquals("Marketing Manager at Solano Foods", text(profile, R.id.edit_text_position));
        assertEquals(AppRun.ANA, text(profile, R.id.edit_text_email));
        assertEquals("+1 555 0142", text(profile, R.id.edit_text_mobile_number));
        for (int id : new int[]{R.id.image_button_facebook_link, R.id.image_button_twitter_link,
                R.id.image_button_instagram_link, R.id.image_button_linkedin_link}) {
            assertEquals(View.VISIBLE, profile.findViewById(id).getVisibility());
        }
        profile.findViewById(R.id.image_button_instagram_link).performClick();
        // The Instagram button starts a view intent for the stored handle's page, and next yields
        // it.
        assertEquals(Uri.parse("https://www.instagram.com/ana.reyes"), next().getData());
        assertEquals("Marketing", text(profile, R.id.text_interested_topics));
        // one walk-in session of the tracked ones, no booth scanned yet, no feedback yet
        assertEquals("1", text(profile, R.id.tvStatistics_Sessions_Attended));
        // The totals are counted from the event's sample tables, so these expectations follow the
        // data rather than fixed numbers.
        assertEquals(count("event-sessions", "is_tracked", true), text(profile, R.id.tvStatistics_Sessions_Total));
        assertEquals("0", text(profile, R.id.tvStatistics_Exhibitors_Scanned));
        assertEquals(count("event-partners", "type", "exhibitor"), text(profile, R.id.tvStatistics_Exhibitors_Total));
        assertEquals("Not Answered", text(profile, R.id.tvStatistics_Feedback_Form));
        // Ana's 70 points place her in the minor raffle.
        assertEquals("70", text(profile, R.id.text_points_earned));
        assertEquals("Minor Raffle", text(profile, R.id.tvStatistics_Raffle));
        final ImageView photo = profile.findViewById(R.id.image_profile_photo);
        // The photo arrives asynchronously, so waitFor is given the condition, and the assert
        // after it fails if the condition still doesn't hold.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        RecyclerView posts = profile.findViewById(R.id.recycler_view_profile_posts);
        assertEquals(2, posts.getAdapter().getItemCount());
        assertEquals("My first picks for the agenda: the opening keynote and data-driven marketing.",
                text(row(posts, 0), R.id.text_post_content));
    }

    /** How many of the event's entries under a table have the value (other areas' sample data). */
    private static String count(String table, String field, Object value) {
        // Scans every entry under table/EVENT and counts those whose field equals value; e.g. two
        // sessions with is_tracked true give "2". The result is a string so it can be compared
        // with a TextView's text. Because value.equals is called, value must not be null, and each
        // entry must be a map.
        int count = 0;
        for (Object entry : ((Map<?, ?>) read(table + "/" + AppRun.EVENT)).values()) {
            if (value.equals(((Map<?, ?>) entry).get(field))) count++;
        }
        return String.valueOf(count);
    }

    @Test
    public void editProfileSavesDetailsAndPhotoAndUnlinksAnAccount() throws Exception {
        View profile = myProfile();
        shadowOf(dashboard).clickMenuItem(R.id.item_edit_profile);
        // The menu item starts EditProfileActivity; its intent is kept for the giveBack at the
        // end.
        Intent editStarted = next();
        Activity edit = open(editStarted, EditProfileActivity.class);
        ((EditText) edit.findViewById(R.id.edit_text_position)).setText("Head of Marketing");
        ((EditText) edit.findViewById(R.id.edit_text_mobile_number)).setText("+1 555 0100");

        // Change photo starts an ACTION_GET_CONTENT pick, whose result is supplied by hand below.
        edit.findViewById(R.id.button_change_photo).performClick();
        Intent pick = next();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked photo is a temp copy of a bundled sample image, so the upload can be compared
        // with it byte for byte afterwards.
        File photo = File.createTempFile("new-photo", ".png");
        photo.deleteOnExit();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("sample/storage/users/attendee-carla/profile.jpg")) {
            Files.copy(in, photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // receiveResult delivers RESULT_OK with the file's URI, as a picker would.
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Unlinking starts its own activity, titled with the network and naming the linked handle.
        edit.findViewById(R.id.button_unlink_instagram).performClick();
        Intent unlinkStarted = next();
        Activity unlink = open(unlinkStarted, UnlinkSocialMediaActivity.class);
        assertEquals("Instagram", text(unlink.getWindow().getDecorView(), R.id.text_toolbar_normal_title));
        assertEquals("Connected as ana.reyes", text(unlink.getWindow().getDecorView(), R.id.textview_connection_message));
        unlink.findViewById(R.id.button_unlink).performClick();
        // After unlinking, the stored instagram_username is an empty string rather than absent,
        // and the edit form's field is cleared as well.
        giveBack(edit, unlinkStarted, unlink);
        assertEquals("", read(USERS + "attendee-ana/instagram_username"));
        assertEquals("", text(edit.getWindow().getDecorView(), R.id.edit_text_instagram_username));

        // Saving writes position and contact_number exactly as typed.
        edit.findViewById(R.id.button_save_profile).performClick();
        AppRun.settle();
        assertEquals("Head of Marketing", read(USERS + "attendee-ana/position"));
        assertEquals("+1 555 0100", read(USERS + "attendee-ana/contact_number"));
        final String[] stored = new String[1];
        // The stored photo is read back through its download URL's path as a local file and
        // compared with the picked one.
        FirebaseStorage.getInstance().getReference().child(USERS + "attendee-ana/profile.jpg").getDownloadUrl()
                .addOnSuccessListener(uri -> stored[0] = uri.getPath());
        AppRun.settle();
        assertTrue(Arrays.equals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(stored[0]).toPath())));

        // Back on the dashboard with RESULT_OK, the profile reflects the edit: the position joined
        // with the company, the new number and, with Instagram unlinked, no Instagram button.
        giveBack(dashboard, editStarted, edit);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Head of Marketing at Solano Foods", text(profile, R.id.edit_text_position));
        assertEquals("+1 555 0100", text(profile, R.id.edit_text_mobile_number));
        assertEquals(View.GONE, profile.findViewById(R.id.image_button_instagram_link).getVisibility());
    }

    @Test
    public void myQrCodeDecodesToTheUidAndTheGuideShows() throws Exception {
        View profile = myProfile();
        // Tapping the QR button replaces the profile with the QR fragment.
        profile.findViewById(R.id.button_scan_my_qr_code).performClick();
        View qr = shown().getView();
        // The label reads "ee-ana", while the code itself must decode to the full uid
        // attendee-ana.
        assertEquals("ee-ana", text(qr, R.id.text_qr_code));
        final ImageView image = qr.findViewById(R.id.image_user_qr_code);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Pixels are copied row by row, with the width as the stride, into one int array for
        // RGBLuminanceSource.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // the code is drawn light on the dark background colour
        RGBLuminanceSource shown = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer thresholds the inverted image and QRCodeReader decodes it; decode throws
        // if no code is found.
        assertEquals("attendee-ana", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(shown.invert()))).getText());

        // The how-to button opens a fragment holding a two-page PDF guide.
        qr.findViewById(R.id.button_how_qr).performClick();
        View guide = shown().getView();
        PDFView pdf = guide.findViewById(R.id.pdf_view);
        assertEquals(View.VISIBLE, pdf.getVisibility());
        assertEquals(2, pdf.getPageCount());
    }

    @Test
    public void withoutStoragePermissionNoQrIsMade() {
        View profile = myProfile();
        // The storage permission is denied before the tap. The QR screen then still shows the
        // label but no image, and it hides the guide button.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        profile.findViewById(R.id.button_scan_my_qr_code).performClick();
        View qr = shown().getView();
        assertEquals("ee-ana", text(qr, R.id.text_qr_code));
        assertNull(((ImageView) qr.findViewById(R.id.image_user_qr_code)).getDrawable());
        assertEquals(View.GONE, qr.findViewById(R.id.button_how_qr).getVisibility());
    }

    @Test
    public void raffleLevelFollowsThePoints() {
        signIn(AppRun.BEN, AppRun.BEN_CODE);
        String points = "event-participant-points/" + AppRun.EVENT + "/attendee-ben/";
        // Each case writes one points entry and expects a level. Writes are not undone between
        // cases, so the last one has both of Ben's entries at 50.
        String[][] cases = {{"points-ben-01/value", "49", "Not Eligible"}, {"points-ben-01/value", "50", "Minor Raffle"},
                {"points-ben-02/value", "50", "Major Raffle"}};
        for (String[] c : cases) {
            FirebaseDatabase.getInstance().getReference(points + c[0]).setValue(Long.parseLong(c[1]));
            // The profile is reopened for each case so the level reflects the latest write, and
            // onBackPressed leaves it before the next case.
            shadowOf(dashboard).clickMenuItem(R.id.item_view_profile);
            assertEquals(c[2], text(shown().getView(), R.id.tvStatistics_Raffle));
            dashboard.onBackPressed();
        }
    }

    /** Ben opens "networking" and taps the participant of that name. */
    private Activity participant(String name) {
        signIn(AppRun.BEN, AppRun.BEN_CODE);
        // AppRun.openFeature opens the networking feature on Ben's dashboard, and its rows are
        // scanned in order.
        RecyclerView people = AppRun.openFeature(dashboard, "networking").getView().findViewById(R.id.recycler_view_participants);
        for (int i = 0; i < people.getAdapter().getItemCount(); i++) {
            View row = row(people, i);
            // The first row whose shown name matches exactly is tapped and its ViewProfileActivity
            // opened; with no match the loop ends in an AssertionError.
            if (text(row, R.id.text_user_name).equals(name)) {
                row.performClick();
                return open(next(), ViewProfileActivity.class);
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void participantProfileShowsOnlyWhatTheyShareWithFavouriteAndNote() {
        Activity carla = participant("Carla Mendes");
        View view = carla.getWindow().getDecorView();
        assertEquals("Product Designer at Lumen Studio", text(view, R.id.edit_text_position));
        // Carla shares her e-mail, Facebook and Instagram, not her number
        int[] shown = {R.id.layout_email, R.id.image_button_facebook_link, R.id.image_button_instagram_link};
        int[] hidden = {R.id.layout_mobile_number, R.id.linear_layout_add_to_device, R.id.image_button_twitter_link, R.id.image_button_linkedin_link};
        for (int id : shown) assertEquals(View.VISIBLE, view.findViewById(id).getVisibility());
        for (int id : hidden) assertEquals(View.GONE, view.findViewById(id).getVisibility());
        // Ben's existing note on Carla is shown on her profile.
        assertEquals("Ask Carla about the design workshop slides.", text(view, R.id.text_user_notes));

        String favourite = "event-participant-favorites/" + AppRun.EVENT + "/attendee-ben/attendee-carla";
        // Carla starts as one of Ben's favourites, so the first tap removes the record and hides
        // the notes area. The second tap adds the record back with method "tapped" and shows the
        // notes area again.
        shadowOf(carla).clickMenuItem(R.id.item_favorite);
        AppRun.settle();
        assertNull(read(favourite));
        assertEquals(View.GONE, view.findViewById(R.id.layout_write_notes).getVisibility());
        shadowOf(carla).clickMenuItem(R.id.item_favorite);
        AppRun.settle();
        assertEquals("tapped", read(favourite + "/method"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_write_notes).getVisibility());

        // Tapping the note opens WriteNoteActivity filled with the current text. Saving writes
        // under Ben's networking notes for Carla, and after giveBack the profile shows the new
        // text.
        view.findViewById(R.id.text_user_notes).performClick();
        Intent noteStarted = next();
        Activity note = open(noteStarted, WriteNoteActivity.class);
        EditText noteText = note.findViewById(R.id.edit_text_note);
        assertEquals("Ask Carla about the design workshop slides.", noteText.getText().toString());
        noteText.setText("Send Carla the venue photos.");
        note.findViewById(R.id.button_save_note).performClick();
        AppRun.settle();
        giveBack(carla, noteStarted, note);
        assertEquals("Send Carla the venue photos.",
                read("event-participant-networking/" + AppRun.EVENT + "/attendee-ben/notes/attendee-carla"));
        assertEquals("Send Carla the venue photos.", text(view, R.id.text_user_notes));
    }

    @Test
    public void participantProfileCallsMailsLinksAndAddsTheContact() {
        Activity owen = participant("Owen Park");
        View view = owen.getWindow().getDecorView();
        assertEquals("Harbor Logistics", text(view, R.id.edit_text_position));

        // Call starts ACTION_DIAL with a tel: URI of the stored number, which opens the dialer
        // rather than placing a call.
        view.findViewById(R.id.button_view_contact_number).performClick();
        Intent dial = next();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+1 555 0171"), dial.getData());
        view.findViewById(R.id.button_view_email).performClick();
        // The e-mail tap starts an intent that wraps the ACTION_SENDTO one in EXTRA_INTENT, the
        // way Intent.createChooser does, so the inner intent is the one checked.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("owen.park@phoenixconvention.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        view.findViewById(R.id.image_button_facebook_link).performClick();
        assertEquals(Uri.parse("https://www.facebook.com/owen.park"), next().getData());

        // Adding the contact must apply three content provider operations under the contacts
        // authority and then show a dialog confirming it.
        view.findViewById(R.id.button_add_to_device).performClick();
        AppRun.settle();
        assertEquals(3, shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY).size());
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Contact successfully added to device"));
    }
}

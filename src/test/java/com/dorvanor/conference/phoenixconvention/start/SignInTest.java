/*
 * Drives SignInActivity through sign-in by form and by QR code, field checks, a user who is not in
 * the event, access-code reset and the privacy link. It checks the dialogs, toasts, field errors,
 * the signed-in user and the activity started next. Each test resets the app and starts the
 * sign-in screen. submit() fills in the three fields and taps sign-in, and dialogMessage() asserts
 * that the newest dialog is still showing before it reads its message.
 */
package com.dorvanor.conference.phoenixconvention.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.welcome.ProfileGeneralDetailsSetupActivity;
import com.dorvanor.conference.phoenixconvention.activities.welcome.SignInActivity;
import com.dorvanor.conference.phoenixconvention.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.dorvanor.conference.phoenixconvention.support.QrScan;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private SignInActivity signIn;

    @Before
    public void setUp() {
        AppRun.reset();
        signIn = AppRun.start(SignInActivity.class);
    }

    private void submit(String email, String code, boolean privacyTicked) {
        ((EditText) signIn.findViewById(R.id.edit_text_email)).setText(email);
        ((EditText) signIn.findViewById(R.id.edit_text_access_code)).setText(code);
        ((CheckBox) signIn.findViewById(R.id.checkbox_privacy_policy)).setChecked(privacyTicked);
        signIn.findViewById(R.id.button_sign_in).performClick();
        // Settling after the click lets the sign-in work finish before the test reads the result.
        AppRun.settle();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Reads the framework's standard message view of the dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void signInWritesTheTokenAndOpensProfileSetup() throws Exception {
        // A correct code with the box ticked signs in and leads to profile setup.
        submit(AppRun.ANA, AppRun.ANA_CODE, true);
        AppRun.follow(ProfileGeneralDetailsSetupActivity.class);
        assertEquals("attendee-ana", FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The messaging token is stored under the user, a fixed key and the device serial.
        Object token = AppRun.read("user-company-registration-tokens/attendee-ana/NZ81h5fz3iNiHMqEG5vNfBtes5w2/"
                + Build.getSerial());
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
    }

    @Test
    public void signInWithoutThePhoneStatePermissionStillOpensProfileSetup() {
        // Build.getSerial needs READ_PHONE_STATE; even with that permission denied, sign-in still
        // finishes and opens profile setup.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        submit(AppRun.ANA, AppRun.ANA_CODE, true);
        assertTrue(signIn.isFinishing());
        AppRun.follow(ProfileGeneralDetailsSetupActivity.class);
    }

    @Test
    public void wrongCodeShowsTheSignInServiceMessage() {
        // A wrong code shows the service's message in a dialog, signs no one in and leaves the
        // button enabled so the user can try again.
        submit(AppRun.ANA, "PHX-0000", true);
        assertEquals("The access code is wrong for " + AppRun.ANA + ".", dialogMessage());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(signIn.findViewById(R.id.button_sign_in).isEnabled());
    }

    @Test
    public void invalidFieldsGiveTheFieldErrorOrToast() {
        // An address without a domain gets the email field error together with the general toast.
        submit("ana.reyes@", AppRun.ANA_CODE, true);
        assertEquals("Please input a valid e-mail", ((EditText) signIn.findViewById(R.id.edit_text_email)).getError().toString());
        assertEquals("Please answer all the necessary fields", ShadowToast.getTextOfLatestToast());

        // A blank code clears the earlier email error and sets the code field error.
        submit(AppRun.ANA, "  ", true);
        assertNull(((EditText) signIn.findViewById(R.id.edit_text_email)).getError());
        assertEquals("Please input a valid password", ((EditText) signIn.findViewById(R.id.edit_text_access_code)).getError().toString());

        // An unticked privacy box refuses sign-in with a toast, and no user is signed in.
        submit(AppRun.ANA, AppRun.ANA_CODE, false);
        assertEquals("Please check the data privacy policy checkbox", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void userOfNoEventStaysOnTheSignIn() {
        // With the user's events removed, sign-in is refused with a toast and no activity starts.
        FirebaseDatabase.getInstance().getReference("users/attendee-ana/events").removeValue();
        submit(AppRun.ANA, AppRun.ANA_CODE, true);
        assertEquals("Sorry, user is not a participant of the event", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void forgotAccessCode() {
        // The forgot-code dialog keeps open and sets a field error when the address is invalid.
        signIn.findViewById(R.id.text_view_forgot_access_code).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.edittext_email_dialog);
        email.setText("not-an-email");
        dialog.findViewById(R.id.textview_continue_dialog).performClick();
        AppRun.settle();
        assertEquals("Insert valid email address", email.getError().toString());
        assertTrue(dialog.isShowing());

        // A known address sends the reset link and confirms it with a toast.
        email.setText(AppRun.ANA);
        dialog.findViewById(R.id.textview_continue_dialog).performClick();
        AppRun.settle();
        assertEquals("Password reset link has been sent", ShadowToast.getTextOfLatestToast());

        // An unknown address shows the service's no-account message in a new dialog.
        signIn.findViewById(R.id.text_view_forgot_access_code).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_email_dialog)).setText("nobody@phoenixconvention.test");
        dialog.findViewById(R.id.textview_continue_dialog).performClick();
        AppRun.settle();
        assertEquals("There is no account with the email address nobody@phoenixconvention.test.", dialogMessage());
    }

    @Test
    public void loginQrSignsInAndOpensProfileSetup() throws Exception {
        QrScan.addBackCamera();
        signIn.findViewById(R.id.image_button_scan_qr_code).performClick();
        ScanQrWithToolbarActivity scanner = AppRun.follow(ScanQrWithToolbarActivity.class);

        // A code not in the email:code form is refused with a toast, and the scanner stays open
        // for another scan.
        QrScan.show(scanner, "PHX-4821");
        assertEquals("Sorry, this is an invalid QR Code", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // A code in the form email:access code signs in, finishes the scanner and opens profile
        // setup.
        QrScan.show(scanner, AppRun.ANA + ":" + AppRun.ANA_CODE);
        AppRun.follow(ProfileGeneralDetailsSetupActivity.class);
        assertEquals("attendee-ana", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void privacyLinkOpensThePolicy() {
        // The link opens as a VIEW intent on the policy URL string, and the custom-tabs session
        // extra makes it show in a Custom Tab.
        signIn.findViewById(R.id.text_privacy_policy).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(signIn.getString(R.string.privacy_policy_url), intent.getDataString());
        assertTrue(intent.hasExtra("android.support.customtabs.extra.SESSION"));
    }
}

/*
 * Signs a conference attendee in to Firebase Authentication with an email and access code, records
 * the device's push token in the Firebase Realtime Database, and then opens the dashboard, the
 * event list or profile setup depending on the user's events and stored preferences. On creation
 * an auth-state listener decides whether a saved session exists: if so it refreshes the ID token
 * and continues through checkUser, and if not it removes itself and waits for the form. The
 * sign-in button runs Play Services, field and connectivity checks before loginFunction, whose
 * success feeds writePushNotifTokenToFirebaseNew, and every path of that method ends in
 * checkUserEvents, which does the routing. The signed-in user shared between these steps lives in
 * the ConferenceApplication singleton, and event choices live in ConstantsHelper preferences. A
 * forgot-password dialog sends reset emails, and a QR scan result leads straight to profile setup.
 */
package com.dorvanor.conference.phoenixconvention.activities.welcome;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.ErrorHandlerUtil;
import com.dorvanor.conference.phoenixconvention.helpers.NetworkUtil;
import com.dorvanor.conference.phoenixconvention.helpers.PermissionUtil;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.phoenixconvention.repositories.UserRepository;
import com.dorvanor.conference.phoenixconvention.viewmodels.UserViewmodel;
import com.dorvanor.conference.phoenixconvention.viewmodels.ViewModelHelper;

import java.util.List;

/**
 * Entry screen for authentication; the form, the dialogs and the async Firebase callbacks below
 * all share the fields declared here.
 */
public class SignInActivity extends AppCompatActivity
{
    private static final String TAG = SignInActivity.class.getSimpleName();
    /**
     * Passed to the scanner and matched again in onActivityResult, so both uses must keep the same
     * value.
     */
    private static final int REQUEST_CODE_SCAN_QR = 1;
    private EditText       mEmailEditText;
    private EditText       mAccessCodeEditText;
    private TextView       mForgotAccessCodeText;
    private Button         mSignInButton;
    /**
     * Shown during sign-in and checkUser; the navigation paths do not dismiss it themselves, so
     * onStop closes it.
     */
    private ProgressDialog mSigningInProgressDialog;
    private ProgressDialog mForgotPasswordDialog;
    /**
     * Kept in a field so the Cancel and Continue handlers inside the dialog's own layout can
     * dismiss it.
     */
    private AlertDialog     alertDialogForgotPassword;
    /**
     * Set by showAlertDialog so onStop can dismiss it.
     */
    private AlertDialog     alertDialog;
    private FirebaseAuth    mFirebaseAuth;
    /**
     * Passed to the Play Services error dialog; onActivityResult only matches
     * REQUEST_CODE_SCAN_QR, so a result carrying this code goes to the super call.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Held in a field so the listener can remove itself from inside its own callbacks.
     */
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    /**
     * Always this activity; the casts to Activity further down depend on that.
     */
    private Context                        mContext;
    private ImageButton                    mScanQrCodeImageButton;
    private CheckBox                       cbPrivacyPolicy;
    private TextView                       tvPrivacyPolicy;
    private UserViewmodel userViewmodel;
    /**
     * This activity; it scopes the LiveData observation in checkUserEvents and is the owner whose
     * earlier observers get cleared there.
     */
    private LifecycleOwner lifecycleOwner;
    /**
     * Shown from onCreate until the first auth-state callback, covering the wait while Firebase
     * reports any saved session.
     */
    private ProgressDialog mCheckingCredentialsProgressDialog;
    /**
     * The NEW_TASK and CLEAR_TASK flags start sign-in as the only activity of a fresh task, so
     * Back cannot return to screens opened before it.
     */
    public static Intent newIntent(Context ctx)
    {
        Intent intent = new Intent(ctx, SignInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        mContext = SignInActivity.this;
        // All three progress dialogs are built once here and reused by later show and dismiss
        // calls.
        mSigningInProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.message_signing_in));
        mForgotPasswordDialog =  UiUtil.initializeProgressDialog(mContext, "Sending reset link to email...");

        mCheckingCredentialsProgressDialog = UiUtil.initializeProgressDialog(mContext, "Checking credentials");
        // Firebase calls an auth-state listener once with the current state when it is registered,
        // and that call dismisses this dialog.
        mCheckingCredentialsProgressDialog.show();
        mAuthStateListener = new FirebaseAuth.AuthStateListener()
        {
            @Override
            public void onAuthStateChanged(@NonNull final FirebaseAuth firebaseAuth)
            {
                // Dismissed on every callback, whether or not a user exists.
                mCheckingCredentialsProgressDialog.dismiss();
                Log.i(TAG, "Authorization state changed");
                // Get current user from Firebase
                final FirebaseUser user = firebaseAuth.getCurrentUser();
                // A non-null user means a session was restored; the token is force-refreshed
                // against the server before the app proceeds.
                if (user != null)
                {
                    // Refresh user token
                    user.getIdToken(true)
                            .addOnCompleteListener(new OnCompleteListener<GetTokenResult>()
                            {
                                @Override
                                public void onComplete(@NonNull Task<GetTokenResult> task)
                                {
                                    // checkUser runs before the user is stored in
                                    // ConferenceApplication, so which branch of checkUser is taken
                                    // depends on whether the singleton already held a user;
                                    // reordering these two calls changes that branch. The listener
                                    // is removed afterwards so later auth changes do not route a
                                    // second time.
                                    if (task.isSuccessful()) {
                                        checkUser();
                                        ConferenceApplication.getInstance().setFirebaseUser(user);
                                        FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
                                    } else {
                                        // When the refresh fails, a FirebaseException whose
                                        // message contains "Network Error", one with a null
                                        // message, or a failure that is not a FirebaseException
                                        // still proceeds as a success, so a restored session can
                                        // continue offline. A message without "Network Error"
                                        // shows the error dialog and leaves the listener attached.
                                        try {
                                            FirebaseException exception = (FirebaseException) task.getException();
                                            if (exception.getMessage() != null) {
                                                if (exception.getMessage().contains("Network Error")) {
                                                    checkUser();
                                                    ConferenceApplication.getInstance().setFirebaseUser(user);
                                                    FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
                                                } else showAlertDialog(exception);
                                            } else {
                                                checkUser();
                                                ConferenceApplication.getInstance().setFirebaseUser(user);
                                                FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
                                            }
                                        } catch (ClassCastException cce) {
                                            // A failure that is not a FirebaseException ends up
                                            // here through the cast and is handled like a network
                                            // error.
                                            checkUser();
                                            ConferenceApplication.getInstance().setFirebaseUser(user);
                                            FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
                                        }
                                    }
                                }
                            });
                } else {
                    // No saved session: removing the listener means the later
                    // signInWithEmailAndPassword does not also run this path, and loginFunction
                    // alone drives routing.
                    FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
                }
            }
        };

        // Registration triggers the first callback described above.
        FirebaseAuth.getInstance().addAuthStateListener(mAuthStateListener);

        mEmailEditText = findViewById(R.id.edit_text_email);
        mAccessCodeEditText = findViewById(R.id.edit_text_access_code);
        mForgotAccessCodeText = findViewById(R.id.text_view_forgot_access_code);
        cbPrivacyPolicy = findViewById(R.id.checkbox_privacy_policy);
        tvPrivacyPolicy = findViewById(R.id.text_privacy_policy);
        // Opens the privacy policy URL from resources in a Custom Tab tinted with the app's dark
        // background colour.
        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener()
        {
            public void onClick (View v)
            {
                Uri uri = Uri.parse(getString(R.string.privacy_policy_url));

                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(mContext.getResources().getColor(R.color.colorBackgroundDarkest));
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(mContext, uri);
            }
        });

        mSignInButton = findViewById(R.id.button_sign_in);
        mSignInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checks run in a fixed order: Play Services first, then the form fields, then
                // connectivity. Only when all three pass does loginFunction start.
                if (checkPlayServices())
                {
                    if (validationCheck()) //Check to determine whether all the fields are filled
                    {
                        if(isOnline())
                        {
                            loginFunction();
                        }
                        else
                        {
                            ToastUtil.makeToast(mContext,"Sorry! Please check your internet connection and try again");
                        }

                    } //close if validationcheck
                    else
                    {
                        // validationCheck has already put an error on the email or code field when
                        // either is bad, but an unchecked box alone sets no field error, hence the
                        // toast. Tracing it: a valid email and code with the box unchecked gives
                        // the privacy toast; an invalid email with the box checked gives the field
                        // error plus the "necessary fields" toast.
                        try
                        {
                            if(cbPrivacyPolicy.isChecked() == false)
                            {
                                UiUtil.showToastMessage(mContext,"Please check the data privacy policy checkbox");
                            }
                            else
                            {
                                UiUtil.showToastMessage(mContext,"Please answer all the necessary fields");
                            }

                        }
                        catch(Exception ex)
                        {
                            // Any exception while showing the toast is printed and ignored, so the
                            // click handler returns normally.
                            ex.printStackTrace();
                        }
                    }
                } //close check play service

            }
        });

        mForgotAccessCodeText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showForgotPasswordDialog();
            }
        });

        mScanQrCodeImageButton = findViewById(R.id.image_button_scan_qr_code);
        mScanQrCodeImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The scanner needs Play Services; when they are missing, checkPlayServices has
                // already shown a dialog or finished the activity.
                if (checkPlayServices())
                {
                    Intent intent = ScanQrWithToolbarActivity.newIntent(mContext, REQUEST_CODE_SCAN_QR);
                    startActivityForResult(intent, REQUEST_CODE_SCAN_QR);
                }
            }
        });

        lifecycleOwner = this;
        // The ViewModel comes from the project's provider helper with a null argument and is bound
        // to a UserRepository built with null before any observation starts.
        userViewmodel = ViewModelHelper.getViewModelProvider(this,null).get(UserViewmodel.class);
        userViewmodel.init(new UserRepository(null));
    }

    /**
     * Looks up the event IDs on the signed-in user's record and routes on the result. It requires
     * ConferenceApplication to hold a user, because getUid is called on it directly. Observers are
     * cleared first because this method can run more than once, from the token write and again
     * after a permission grant, and stacked observers would each start navigation.
     */
    private void checkUserEvents()
    {
        userViewmodel.removeObservers(lifecycleOwner);
       userViewmodel.getUserEventsId(ConferenceApplication.getInstance().getFirebaseUser().getUid()).observe(lifecycleOwner, new Observer<List<String>>()
       {
           @Override
           public void onChanged(@Nullable List<String> eventIds)
           {
               // Null and empty lists are treated alike: the user stays on this screen with a
               // toast.
               if(eventIds != null && !eventIds.isEmpty()){

                   //event ids are retrieved from the user reference
                   if(eventIds.size() > 1)
                   {
                       // More than one event: the single-event flag is cleared, and an event
                       // already saved in preferences decides between dashboard and event list.
                       // For example, with skip-welcome set and an empty saved event ID, the event
                       // list opens.
                       ConstantsHelper.setPrefsSingleEventOnly(mContext,false); //sets a flag that indicates more than 1 event

                       if(ConstantsHelper.getSkipWelcomePage(mContext))
                       {
                           if(ConstantsHelper.getPrefsEventId(mContext).length() > 0)
                           {
                               Intent intent = DashboardActivity.newIntent(mContext);
                               startActivity(intent);
                           }
                           else
                           {
                               Intent intent = EventsListActivity.newIntent(mContext);
                               startActivity(intent);
                           }
                       }
                       else
                       {
                           // Without the skip-welcome flag, profile setup comes first whatever the
                           // event count.
                           goToProfileSetup();
                       }

                   }
                   else
                   {
                       // Exactly one event: it is saved as the current event, so the dashboard can
                       // open without an event-list step.
                       ConstantsHelper.setPrefsSingleEventOnly(mContext,true);
                       ConstantsHelper.setPrefsEventId(mContext,eventIds.get(0));

                       if(ConstantsHelper.getSkipWelcomePage(mContext))
                       {
                           Intent intent = DashboardActivity.newIntent(mContext);
                           startActivity(intent);
                       }
                       else
                       {
                           goToProfileSetup();
                       }

                   }


               }
               else
               {
                   // The signing-in dialog is dismissed only on this path, because the user stays
                   // here; the other paths leave it for onStop.
                   mSigningInProgressDialog.dismiss();

                   UiUtil.showToastMessage(mContext,"Sorry, user is not a participant of the event");

               }
           }
       });

    }




    /**
     * Shows a Firebase error with a single button that signs out. Because the listener was not
     * removed on this path, the sign-out triggers another callback with a null user, and that
     * callback removes the listener. The dialog cannot be cancelled, so that button is the only
     * way to close it. A failure while building the dialog is logged rather than thrown.
     */
    private void showAlertDialog(FirebaseException exception)
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this)
                    .setTitle("Error Occurred")
                    .setMessage(exception.getMessage())
                    .setPositiveButton("Log-in Again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            FirebaseAuth.getInstance().signOut();
                        }
                    })
                    .setCancelable(false);
            alertDialog = builder.show();


        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    /**
     * Reports online only when an active network exists and is connected; no active network gives
     * false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Returns true only when Play Services report SUCCESS. A problem the user can fix shows
     * Google's resolution dialog, and one that cannot be fixed shows a toast and finishes the
     * activity; both return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(resultCode))
            {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            }
            else
            {
                ToastUtil.makeToast(mContext, "Sorry! This device is not supported by Google Services");
                finish();
            }
            return false;
        }

        return true;
    }

    private void showForgotPasswordDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The custom layout is inflated against the activity and set on a dialog that cannot be
        // cancelled, so only the layout's Cancel and Continue texts close it.
        View view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.dialog_session_forgot_password, null);
        builder.setView(view);
        builder.setCancelable(false);
        final EditText editTextEmail = view.findViewById(R.id.edittext_email_dialog);
        TextView cancelView = view.findViewById(R.id.textview_cancel);
        TextView continueView = view.findViewById(R.id.textview_continue_dialog);
        cancelView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(alertDialogForgotPassword != null)
                {
                    alertDialogForgotPassword.dismiss();
                }
            }
        });
        continueView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Continue accepts only trimmed text that is non-empty and matches the platform
                // email pattern. Valid input sends the reset and closes the dialog; invalid input
                // sets an error on the field and keeps the dialog open.
                if (editTextEmail.getText().toString().trim().length() > 0
                        && editTextEmail.getText().toString().trim().matches(Patterns.EMAIL_ADDRESS.pattern())) {
                    sendPasswordReset(editTextEmail.getText().toString().trim());
                    if(alertDialogForgotPassword != null)
                    {
                        alertDialogForgotPassword.dismiss();
                    }
                } else {
                    editTextEmail.setError("Insert valid email address");
                }
            }
        });
                // The field is assigned after the listeners are attached, but they read it only at
                // click time, when it is already set.
                alertDialogForgotPassword =builder.show();
    }

    /**
     * Sends a Firebase password-reset email when NetworkUtil reports a connection, and shows a
     * toast otherwise. The progress dialog is shown before the request and dismissed in the
     * completion callback whatever the result. On failure the exception message is shown in an
     * error dialog, and if reading that message or showing the dialog throws, a generic toast is
     * shown instead.
     */
    private void sendPasswordReset(String email)
    {
        if (NetworkUtil.isNetworkConnected(mContext)) {
            ((Activity) mContext).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mForgotPasswordDialog.show();
                }
            });
            FirebaseAuth.getInstance().sendPasswordResetEmail(email).
                    addOnCompleteListener(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<Void> task)
                        {
                            ((Activity) mContext).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mForgotPasswordDialog.dismiss();
                                }
                            });

                            if (task.isSuccessful())
                            {
                                ToastUtil.makeToast(mContext, "Password reset link has been sent");
                            } else
                            {
                                try {
                                    ErrorHandlerUtil.showMessageDialogError(task.getException().getMessage(), SignInActivity.this);
                                }
                                catch (Exception ex)
                                {
                                    ToastUtil.makeToast(mContext,"Sorry, that account does not seem to exist");
                                }

                            }
                        }
                    });
        } else {
            UiUtil.showToastMessage(mContext, "No Network Connection: Please try again");
        }
    }

    /**
     * Dismisses the dialogs it holds so none stays attached to a window once the activity is
     * hidden, including the signing-in dialog that the navigation paths leave showing.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(mSigningInProgressDialog != null)
        {
            mSigningInProgressDialog.dismiss();
        }
        if(mForgotPasswordDialog != null)
        {
            mForgotPasswordDialog.dismiss();
        }
        if(alertDialog != null){
            alertDialog.dismiss();
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Shows the signing-in dialog (skipped while finishing, since a dialog cannot be shown for a
     * closing activity) and then branches. With a user in ConferenceApplication, it fetches the
     * instance token asynchronously and writes it, and that write ends in checkUserEvents. Without
     * one, it routes only on stored preferences: when welcome is skipped and the single-event flag
     * is set, the dashboard opens; when it is not set, a saved event ID opens the dashboard and an
     * empty one opens the event list.
     */
    private void checkUser()
    {
        if(!this.isFinishing()) mSigningInProgressDialog.show();
        if (ConferenceApplication.getInstance().getFirebaseUser() != null)
        {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
                    {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult)
                        {
                            writePushNotifTokenToFirebaseNew(instanceIdResult.getToken(),ConferenceApplication.getInstance().getFirebaseUser().getUid(),
                                    mContext);
                        }
                    });
        } else {
            if(ConstantsHelper.getSkipWelcomePage(mContext))
            {
                if(ConstantsHelper.getPrefsSingleEventOnly(mContext)) //If a single event only
                {
                    Intent intent = DashboardActivity.newIntent(mContext);
                    startActivity(intent);
                }
                else
                {
                    if(ConstantsHelper.getPrefsEventId(mContext).length() > 0)
                    {
                        Intent intent = DashboardActivity.newIntent(mContext);
                        startActivity(intent);
                    }
                    else
                    {
                        if(ConstantsHelper.getPrefsEventId(mContext).length() > 0)
                        {
                            Intent intent = DashboardActivity.newIntent(mContext);
                            startActivity(intent);
                        }
                        else
                        {
                            Intent intent = EventsListActivity.newIntent(mContext);
                            startActivity(intent);
                        }
                    }
                }
            }
            else
            {
                // When welcome is not skipped, profile setup comes first.
                goToProfileSetup();
            }

        }

    }

    /**
     * Stores the push token at user-registration-tokens/userId/deviceKey. On Android O and later
     * the key is Build.getSerial, which needs READ_PHONE_STATE, with ANDROID_ID used when the
     * serial is null or the text "null". Without that permission nothing is written. Before O,
     * Build.SERIAL is used with the same fallback. A null token is replaced by
     * FirebaseInstanceId.getToken. Each branch ends by calling checkUserEvents exactly once.
     */
    public void writePushNotifTokenToFirebase(String token, String userId, Context ctx)
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            PermissionUtil permissionUtil = new PermissionUtil(this, Manifest.permission.READ_PHONE_STATE);
            if(permissionUtil.isPermissionGranted())
            {
                String userDeviceId = Build.getSerial();
                if (userDeviceId == null || userDeviceId.equals("null"))
                {
                    userDeviceId = Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    if(token != null)
                    {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-registration-tokens")
                                .child(userId)
                                .child(userDeviceId)
                                .setValue(token);
                    }
                    else
                    {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-registration-tokens")
                                .child(userId)
                                .child(userDeviceId)
                                .setValue(FirebaseInstanceId.getInstance().getToken());
                    }

                }
                else
                {
                    if(token != null)
                    {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-registration-tokens")
                                .child(userId)
                                .child(userDeviceId)
                                .setValue(token);
                    }
                    else
                    {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-registration-tokens")
                                .child(userId)
                                .child(userDeviceId)
                                .setValue(FirebaseInstanceId.getInstance().getToken());
                    }

                }
                checkUserEvents();

            }
            else
            {
                checkUserEvents();
            }

        }
        else
        {
            String serialNumber = Build.SERIAL;
            if (serialNumber != null && !serialNumber.equals("null"))
            {
                if(token != null)
                {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-registration-tokens")
                            .child(userId)
                            .child(serialNumber)
                            .setValue(token);
                }
                else
                {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-registration-tokens")
                            .child(userId)
                            .child(serialNumber)
                            .setValue(FirebaseInstanceId.getInstance().getToken());
                }

            }
            else
            {
                serialNumber = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if(token != null)
                {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-registration-tokens")
                            .child(userId)
                            .child(serialNumber)
                            .setValue(token);
                }
                else
                {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-registration-tokens")
                            .child(userId)
                            .child(serialNumber)
                            .setValue(FirebaseInstanceId.getInstance().getToken());
                }

            }
            checkUserEvents();

        }

    }

    /**
     * Stores the push token at user-company-registration-tokens/userId/fixed key/deviceKey,
     * choosing the device key as in writePushNotifTokenToFirebase. On O and later a null token is
     * fetched asynchronously, so checkUserEvents can run before that write completes. Before O,
     * the token is read synchronously. On O and later without READ_PHONE_STATE nothing is written,
     * and onRequestPermissionsResult calls this method again once the permission is granted. Every
     * branch calls checkUserEvents once.
     */
    public void writePushNotifTokenToFirebaseNew(String token, String userId, Context ctx)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Log.e("TAG","Went here?");
            PermissionUtil permissionUtil = new PermissionUtil(ctx, Manifest.permission.READ_PHONE_STATE);
            if(permissionUtil.isPermissionGranted())
            {
                // Build.getSerial on O and later throws a SecurityException without
                // READ_PHONE_STATE, which is why it is read only inside the permission check.
                String userDeviceId = Build.getSerial();
                if (userDeviceId != null && !userDeviceId.equals("null"))
                {
                    if(token != null)
                    {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-company-registration-tokens")
                                .child(userId)
                                .child("NZ81h5fz3iNiHMqEG5vNfBtes5w2")
                                .child(userDeviceId)
                                .setValue(token);
                    }
                    else
                    {
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
                                {
                                    @Override
                                    public void onSuccess(InstanceIdResult instanceIdResult)
                                    {
                                        FirebaseDatabase.getInstance().getReference()
                                                .child("user-company-registration-tokens")
                                                .child(userId)
                                                .child("NZ81h5fz3iNiHMqEG5vNfBtes5w2")
                                                .child(userDeviceId)
                                                .setValue(instanceIdResult.getToken());
                                    }
                                });


                    }

                }
                else
                {
                    // userDeviceId and userId are captured by the anonymous listeners, so they
                    // must stay effectively final; the fallback therefore reads ANDROID_ID inline
                    // instead of reassigning userDeviceId.
                    if(token != null)
                    {
                        FirebaseDatabase.getInstance().getReference()
                                .child("user-company-registration-tokens")
                                .child(userId)
                                .child("NZ81h5fz3iNiHMqEG5vNfBtes5w2")
                                .child(Settings.Secure.getString(getContentResolver(),
                                        Settings.Secure.ANDROID_ID))
                                .setValue(token);
                    }
                    else
                    {
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
                                {
                                    @Override
                                    public void onSuccess(InstanceIdResult instanceIdResult)
                                    {
                                        FirebaseDatabase.getInstance().getReference()
                                                .child("user-company-registration-tokens")
                                                .child(userId)
                                                .child("NZ81h5fz3iNiHMqEG5vNfBtes5w2")
                                                .child(Settings.Secure.getString(getContentResolver(),
                                                        Settings.Secure.ANDROID_ID))
                                                .setValue(instanceIdResult.getToken());
                                    }
                                });

                    }

                }
                checkUserEvents();

            }
            else
            {
                checkUserEvents();
            }

        }
        else
        {
            // Below O, Build.SERIAL needs no runtime permission, so this branch skips the
            // permission check.
            String serialNumber = Build.SERIAL;
            if (serialNumber != null && !serialNumber.equals("null"))
            {
                if(token != null)
                {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-company-registration-tokens")
                            .child(userId)
                            .child("NZ81h5fz3iNiHMqEG5vNfBtes5w2")
                            .child(serialNumber)
                            .setValue(token);
                }
                else
                {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-company-registration-tokens")
                            .child(userId)
                            .child("NZ81h5fz3iNiHMqEG5vNfBtes5w2")
                            .child(serialNumber)
                            .setValue(FirebaseInstanceId.getInstance().getToken());
                }

            }
            else
            {
                serialNumber = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                if(token != null)
                {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-company-registration-tokens")
                            .child(userId)
                            .child("NZ81h5fz3iNiHMqEG5vNfBtes5w2")
                            .child(serialNumber)
                            .setValue(token);
                }
                else
                {
                    FirebaseDatabase.getInstance().getReference()
                            .child("user-company-registration-tokens")
                            .child(userId)
                            .child("NZ81h5fz3iNiHMqEG5vNfBtes5w2")
                            .child(serialNumber)
                            .setValue(FirebaseInstanceId.getInstance().getToken());
                }

            }
            checkUserEvents();

        }

    }

    /**
     * Only the READ_PHONE_STATE request code is handled. When the first result is granted and a
     * user is signed in, the token is fetched again and written, and that write calls
     * checkUserEvents again. A denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.e("TAG",  "Request Code is: " + requestCode);
        switch (requestCode)
        {
            case PermissionUtil.PERMISSION_REQUEST_READ_PHONE_STATE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    if(ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getFirebaseUser() != null)
                    {
                        FirebaseInstanceId.getInstance().getInstanceId()
                                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
                                {
                                    @Override
                                    public void onSuccess(InstanceIdResult instanceIdResult)
                                    {
                                        writePushNotifTokenToFirebaseNew(instanceIdResult.getToken(),ConferenceApplication.getInstance().getFirebaseUser().getUid(),
                                                mContext);
                                    }
                                });
                    }
                break;
        }
    }

    /**
     * Unlike the other navigation paths in this class, this one finishes sign-in, so Back from
     * profile setup does not return here.
     */
    private void goToProfileSetup()
    {
        Intent intent = ProfileGeneralDetailsSetupActivity.newIntent(mContext);
        startActivity(intent);
        finish();
    }

    /**
     * Signs in with the trimmed email and access code. The button stays disabled until the
     * completion callback re-enables it, which blocks duplicate submissions. The listener is
     * scoped to the activity, so it is dropped when the activity stops.
     */
    private void loginFunction()
    {
        mSignInButton.setEnabled(false);
        String emailAddress = mEmailEditText.getText().toString().trim();
        String accessCode = mAccessCodeEditText.getText().toString().trim();
        Log.e("TAG","Email is: " + emailAddress);
        Log.e("TAG","Credential: " + EmailAuthProvider.getCredential(emailAddress,accessCode).getSignInMethod());
        if(!this.isFinishing()) mSigningInProgressDialog.show();

        //Email and password sign in
        FirebaseAuth.getInstance().signInWithEmailAndPassword(emailAddress,accessCode).addOnCompleteListener((Activity) mContext,new OnCompleteListener<AuthResult>()
        {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task)
            {
                ((Activity) mContext).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mSignInButton.setEnabled(true);
                    }
                });

                if(task.isSuccessful())
                {
                    Log.d(TAG,"signInWithCredential:success");
                    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    // The access code and email are saved in preferences only after Firebase
                    // accepts them.
                    ConstantsHelper.setPrefsUserAccessCode(mContext,accessCode); //Place access Code
                    ConstantsHelper.setPrefsUserEmail(mContext,emailAddress); //place user email
                    ConferenceApplication.getInstance().setFirebaseUser(firebaseUser);
                    if(ConferenceApplication.getInstance().getFirebaseUser() != null)
                    {
                        // FirebaseInstanceId.getToken can return null;
                        // writePushNotifTokenToFirebaseNew then fetches the token itself, at least
                        // on O and later.
                        writePushNotifTokenToFirebaseNew(FirebaseInstanceId.getInstance().getToken(),
                                ConferenceApplication.getInstance().getFirebaseUser().getUid(),
                                mContext);
                    }
                }
                else
                {
                    // On failure the dialog is dismissed, the error message is shown and the
                    // stored app user is cleared. An exception along the way, for example from a
                    // missing exception message, is printed and ignored, and the button has
                    // already been re-enabled by then.
                    try {
                        Log.e("TAG", "EXCEPTION MESSAGE IS: " + task.getException());
                        mSigningInProgressDialog.dismiss();
                        ErrorHandlerUtil.showMessageDialogError(task.getException().getMessage(), SignInActivity.this);
                        ConferenceApplication.getInstance().setFirebaseUser(null);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                }

            }
        });



    }




    /**
     * Checks in order: email pattern, then non-empty access code, then the privacy checkbox; the
     * first failure returns false. Only the first two set field errors, and a valid email clears
     * an old email error. For example, a well-formed email with a blank code marks the code field
     * and returns false without looking at the checkbox.
     */
    private boolean validationCheck()
    {
        String emailAddress = mEmailEditText.getText().toString().trim();
        String accessCode = mAccessCodeEditText.getText().toString().trim();
        if(emailAddress.matches(Patterns.EMAIL_ADDRESS.pattern()))
        {
            mEmailEditText.setError(null);
            if(accessCode.length() > 0)
            {
              if(cbPrivacyPolicy.isChecked())
              {
                  return true;
              }
              else
              {
                  return false;
              }
            }
            else
            {
                mAccessCodeEditText.setError("Please input a valid password");
                return false;
            }
        }
        else
        {
            mEmailEditText.setError("Please input a valid e-mail");
            return false;
        }
    }

    /**
     * Handles only the scan request. A SUCCESS result with data logs the scanned value and opens
     * profile setup, and the value is not used any further here. A SUCCESS result without data
     * only logs. Any other result code is logged through the formatted error string, and other
     * request codes go to the super implementation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_SCAN_QR)
        {
            if (resultCode == CommonStatusCodes.SUCCESS)
            {
                if (data != null)
                {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    Log.i(TAG, "Scanned QR code: " + barcode.displayValue);

                    goToProfileSetup();
                }
                else
                    {
                    Log.i(TAG, "No QR code scanned");
                }
            }
            else
            {
                Log.e(TAG, String.format(getString(R.string.barcode_error_format),
                        CommonStatusCodes.getStatusCodeString(resultCode)));
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}

/*
 * Runs a camera screen that decodes QR codes and, depending on the mode passed in the launching
 * intent, signs the user in, adds another participant to favorites, records a booth visit, or
 * records attendance at a session in the Firebase Realtime Database. The camera source is built in
 * onCreate when the camera permission is already held, or when it is granted later, and is started
 * by onResume through startCameraSource. Each decoded code reaches onDetectedQrCode from the
 * barcode tracker, which dispatches on mQrCodeType to the Firebase helpers below. Each path ends
 * either by showing a CountdownDialog, whose finish callback closes or leaves the screen, or by
 * clearing mIsProcessingQrCode so the next detection is accepted. Booth and session modes report
 * back to the caller through setResult, with their counts read from the intent extras and updated
 * on success.
 */
package com.dorvanor.conference.phoenixconvention.qr.barcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.welcome.ProfileGeneralDetailsSetupActivity;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.PermissionUtil;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.qr.camera.CameraSource;
import com.dorvanor.conference.phoenixconvention.qr.camera.CameraSourcePreview;
import com.dorvanor.conference.phoenixconvention.views.CountdownDialog;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives decoded codes through the tracker callback and acts on the end of each result dialog
 * through the countdown callback; both callbacks share the processing flag and the current
 * CountdownDialog.
 */
public final class ScanQrWithToolbarActivity extends AppCompatActivity implements BarcodeTracker.BarcodeGraphicTrackerCallback, CountdownDialog.CountdownDialogCallbacks {

    /**
     * Log tag built from the class's simple name, so it follows a rename of the class.
     */
    private static final String TAG = ScanQrWithToolbarActivity.class.getSimpleName();

    // intent request code to handle updating play services if needed.
    private static final int REQUEST_CODE_HANDLE_GMS = 2;

    /**
     * Intent extra key kept public so callers can use the same name; this class only defines it.
     */
    public static final String EXTRA_BARCODE = "Barcode";
    /**
     * Read in onCreate with a default of -1, which matches no mode constant, so a missing extra
     * makes onDetectedQrCode and onCountdownFinish take only their default logging branches.
     */
    public static final String EXTRA_QR_CODE_TYPE = "qrCodeType";
    /**
     * Mode values are compared in two switches, onDetectedQrCode and onCountdownFinish, so a new
     * mode needs a case in both for its scan to be handled and its dialog to close the screen.
     */
    public static final int TYPE_QR_LOGIN = 1;
    public static final int TYPE_QR_NETWORKING = 3;
    public static final int TYPE_QR_EXHIBITOR = 4;
    public static final int TYPE_QR_SESSION = 5;
    /**
     * Unlike TYPE_QR_SESSION, this mode has no expected session ID; the scanned text itself is
     * looked up in the event's session list.
     */
    public static final int TYPE_QR_SESSION_LIST = 6;

    /**
     * Booth extras are written only by newIntentBooth; in exhibitor mode the scanned text must
     * equal the booth UID exactly for the visit to be recorded.
     */
    public static final String EXTRA_BOOTH_UID = "boothUID";
    public static final String EXTRA_TOTAL_BOOTHS = "totalBooths";
    public static final String EXTRA_TOTAL_BOOTHS_SCANNED = "totalBoothsScanned";
    /**
     * Session extras are written by newIntentSession and newIntentSessionList; only
     * newIntentSession supplies the session ID that TYPE_QR_SESSION compares against.
     */
    public static final String EXTRA_SESSION_ID = "sessionID";
    public static final String EXTRA_TOTAL_SESSIONS = "totalSessions";
    public static final String EXTRA_TOTAL_SESSIONS_ATTENDED = "totalSessionsAttended";

    /**
     * Source retention keeps this annotation out of the compiled class, so it has no effect at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface QrCodeType {}

    /**
     * Set to this activity in onCreate; the many casts to Activity in the Firebase callbacks rely
     * on that.
     */
    private Context mContext;

    // progress bar
    private ProgressBar progressBar;

    /**
     * Replaced with a new instance for each result; the IllegalStateException handlers read this
     * field, so it must be assigned before show is attempted.
     */
    private CountdownDialog mCountdownDialog;

    // database references
    private DatabaseReference eventParticipantFavoritesDatabaseReference;
    /**
     * Both participant references are built in onCreate only when a Firebase user exists at that
     * moment; otherwise they stay null, and a login in this screen does not set them.
     */
    private DatabaseReference eventParticipantExhibitorsDatabaseReference;
    private DatabaseReference userFavoritesDatabaseReference;
    /**
     * Assigned in writeAttendanceToDB and then read by writeLogToDB, so the log write only works
     * after the attendance write has set it.
     */
    private DatabaseReference eventSessionParticipantSessionDatabaseReference;

    private Toolbar mToolbar;
    private TextView mToolbarNormalTitleTextView;
    /**
     * The toolbar layout has two title views; setToolbarTitle fills one and blanks the other.
     */
    private TextView mToolbarCenterTitleTextView;

    /**
     * Wraps the camera permission; onCreate checks it once to decide whether the camera source can
     * be created right away.
     */
    private PermissionUtil mCameraPermissionUtil;

    /**
     * Null until the camera permission is held, and set back to null if the preview fails to
     * start, in which case later calls to startCameraSource do nothing.
     */
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private Button mCancelScanButton;
    /**
     * Mode taken from EXTRA_QR_CODE_TYPE; it decides both how a scan is handled and how the screen
     * closes afterwards.
     */
    private int mQrCodeType;

    // boolean value to check if processing qr code
    private boolean mIsProcessingQrCode;

    // session ID of tagged session
    private String sessionID = "";
    /**
     * Session totals come from the intent; totalSessionsAttended is increased by one after a
     * successful attendance log.
     */
    private int totalSessions = 0;
    private int totalSessionsAttended = 0;
    // boothUID
    private String boothUid = "";
    /**
     * Booth totals come from the intent; totalBoothsScanned is increased by one after each
     * successful booth write and compared with totalBooths to pick the success message.
     */
    private int totalBooths = 0;
    private int totalBoothsScanned = 0;

    /**
     * Created in onCreate with the signing-in message through UiUtil.
     */
    private ProgressDialog mSigningInProgressDialog;

    /**
     * Static method to start activity from any activity (must be done with startActivityForResult)
     */
    public static Intent newIntent(Context context, int qrCodeType) {
        // Carries only the mode, so booth and session fields keep their empty or zero defaults
        // when onCreate reads them.
        Intent intent = new Intent(context, ScanQrWithToolbarActivity.class);
        intent.putExtra(EXTRA_QR_CODE_TYPE, qrCodeType);
        return intent;
    }

    /**
     * Used for exhibitor mode; the caller's counts arrive here and come back changed only through
     * setResult and ConstantsHelper, not through a result intent.
     */
    public static Intent newIntentBooth(Context context, int qrCodeType, String boothUID, int totalBooths, int totalBoothsScanned) {
        Intent intent = new Intent(context, ScanQrWithToolbarActivity.class);
        intent.putExtra(EXTRA_QR_CODE_TYPE, qrCodeType);
        intent.putExtra(EXTRA_BOOTH_UID, boothUID);
        intent.putExtra(EXTRA_TOTAL_BOOTHS, totalBooths);
        intent.putExtra(EXTRA_TOTAL_BOOTHS_SCANNED, totalBoothsScanned);
        return intent;
    }

    /**
     * Method to start activity from any activity (must be done with startActivityForResult)
     */
    public static Intent newIntentSession(Context context, int qrCodeType, String sessionID, int totalSessions, int totalSessionsAttended) {
        // The session ID given here is the only value a scan is accepted against in
        // TYPE_QR_SESSION.
        Intent intent = new Intent(context, ScanQrWithToolbarActivity.class);
        intent.putExtra(EXTRA_QR_CODE_TYPE, qrCodeType);
        intent.putExtra(EXTRA_SESSION_ID, sessionID);
        intent.putExtra(EXTRA_TOTAL_SESSIONS, totalSessions);
        intent.putExtra(EXTRA_TOTAL_SESSIONS_ATTENDED, totalSessionsAttended);
        return intent;
    }

    /**
     * Omits the session ID, so sessionID stays empty and the scanned value is looked up in the
     * database instead.
     */
    public static Intent newIntentSessionList(Context context, int qrCodeType, int totalSessions, int totalSessionsAttended) {
        Intent intent = new Intent(context, ScanQrWithToolbarActivity.class);
        intent.putExtra(EXTRA_QR_CODE_TYPE, qrCodeType);
        intent.putExtra(EXTRA_TOTAL_SESSIONS, totalSessions);
        intent.putExtra(EXTRA_TOTAL_SESSIONS_ATTENDED, totalSessionsAttended);
        return intent;
    }

    /**
     * Reads every extra, builds database references and UI, and creates the camera source when
     * permission is held; the camera itself is only started in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_with_toolbar);

        // get intent extras from activity
        Bundle extras = getIntent().getExtras();
        // Each read supplies a default, so extras missing for the chosen mode fall back to -1,
        // empty strings or zero.
        mQrCodeType = extras.getInt(EXTRA_QR_CODE_TYPE, -1);
        boothUid = extras.getString(EXTRA_BOOTH_UID, "");
        totalBooths = extras.getInt(EXTRA_TOTAL_BOOTHS, 0);
        totalBoothsScanned = extras.getInt(EXTRA_TOTAL_BOOTHS_SCANNED, 0);
        sessionID = extras.getString(EXTRA_SESSION_ID, "");
        totalSessions = extras.getInt(EXTRA_TOTAL_SESSIONS, 0);
        totalSessionsAttended = extras.getInt(EXTRA_TOTAL_SESSIONS_ATTENDED, 0);

        // Skipped when no user is signed in yet, as in login mode, which leaves the favorites and
        // exhibitors references null.
        if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
            eventParticipantFavoritesDatabaseReference = DatabaseTablesHelper.getEventParticipantFavoritesDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId(),
                    ConferenceApplication.getInstance().getFirebaseUser().getUid());
            eventParticipantExhibitorsDatabaseReference = DatabaseTablesHelper.getEventParticipantExhibitorsDatabaseReference(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId(),
                    ConferenceApplication.getInstance().getFirebaseUser().getUid());
        }

        // Must be set before PermissionUtil, UiUtil and setupToolbar below, which all receive it.
        mContext = this;

        mCameraPermissionUtil = new PermissionUtil(mContext, android.Manifest.permission.CAMERA);

        progressBar = findViewById(R.id.progress_bar);

        // The dialog is only created here; this class does not show it.
        mSigningInProgressDialog = UiUtil.initializeProgressDialog(
                mContext,
                getString(R.string.message_signing_in));

        // The true argument goes to SystemUtils.setupToolbar; the home item it enables is handled
        // in onOptionsItemSelected.
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);
        // Uses the centered title view, so the normal title view is cleared.
        setToolbarTitle("Scan QR Code", true);
        mPreview = findViewById(R.id.preview);

        // Starts in the accepting state so the first detection is handled.
        mIsProcessingQrCode = false;


        // Without permission the camera source stays null, and onResume then starts no preview
        // until onRequestPermissionsResult creates one.
        if (mCameraPermissionUtil.isPermissionGranted()) {
            createCameraSource(true, false);
        }
    }

    /**
     * Writes the title to exactly one of the two title views and sets the other to an empty
     * string, so only one title shows at a time.
     */
    public void setToolbarTitle(String title, boolean toolbarCenterTitle) {
        if (toolbarCenterTitle) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    @Override
    public void onDetectedQrCode(Barcode barcode) {
        // This guard drops every detection that arrives while a scan is still being handled,
        // because the tracker keeps reporting the same code frame after frame. The flag is set
        // before any asynchronous work starts. It is cleared in onCountdownFinish, on a null
        // barcode, on a too-short login code, on an empty networking code, on sign-in failure and
        // on favorite, booth or attendance write failures. Any new exit path has to clear it too,
        // or scanning stops responding.
        if (mIsProcessingQrCode) return;
        mIsProcessingQrCode = true;

        if (barcode == null) {
            mIsProcessingQrCode = false;
            return;
        }
        Log.d(TAG, "Detected QR code: " + barcode.displayValue);

        // Every branch except login and the default shows the progress bar first through
        // runOnUiThread, because the detection callback is not assumed to run on the UI thread.
        switch (mQrCodeType) {
            case TYPE_QR_LOGIN:
                loginFunction(barcode.displayValue.split(":"));
                break;
            // The scanned text is taken as another participant's user UID and written to the
            // current user's favorites.
            case TYPE_QR_NETWORKING:
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });

                // Handle invalid QR code
                // Scanned UID
                final String userUid = barcode.displayValue;

                // An empty scan is rejected with a toast and clears the flag right away, without a
                // dialog, so scanning continues on this screen.
                if (userUid != null && userUid.length() > 0) {
                    // Check if scanned UID is the same as the current user

                    Log.e("QR", "UID: " + userUid);

                    // Scanning your own code is refused with a dialog instead of writing a
                    // favorite; its countdown then leaves through onBackPressed.
                    if (!ConferenceApplication.getInstance().getFirebaseUser().getUid().equals(userUid)) {
                        writeToFavoritesFunction(userUid);
                    } else {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                        mCountdownDialog = CountdownDialog.newInstance(
                                "QR code invalid!",
                                "Scan another participant's QR code.",
                                false);

                        // Showing a DialogFragment after the activity has saved its state throws
                        // IllegalStateException; the fallback calls onCountdownFinish directly so
                        // the screen still closes and the flag is cleared.
                        try {
                            mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Failed to show countdown dialog", e);
                            if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                mCountdownDialog.dismissAllowingStateLoss();
                            }

                            onCountdownFinish();
                        }

                        progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, this is an invalid QR Code");
                    mIsProcessingQrCode = false;
                    runOnUiThread(new Runnable() { @Override public void run() { progressBar.setVisibility(View.GONE); } });
                }
                break;
            // The scanned text must be the booth UID this screen was opened for; any other booth's
            // code is treated as a mismatch.
            case TYPE_QR_EXHIBITOR:
                // Scanned boothUid
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });

                final String booth_uid = barcode.displayValue;
                // Exact, case-sensitive string comparison; with the default empty boothUid only an
                // empty scan would match.
                if (booth_uid.equals(this.boothUid)) {
                    writeToEventParticipantExhibitors(booth_uid);
                } else {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Marks the result as cancelled before the dialog, so the caller sees
                            // RESULT_CANCELED when onCountdownFinish later calls finish.
                            setResult(RESULT_CANCELED);
                            mCountdownDialog = CountdownDialog.newInstance(
                                    "QR Code Mismatched!",
                                    "Scanned QR Code does not match with the current booth." ,
                                    false);
                            try {
                                mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "Failed to show countdown dialog", e);
                                if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                    mCountdownDialog.dismissAllowingStateLoss();
                                }

                                onCountdownFinish();
                            }
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                }

                break;
            // Same pattern as exhibitor mode, comparing the scan with the session ID given in the
            // intent.
            case TYPE_QR_SESSION:
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                String tagged_id = barcode.displayValue;
                // A match goes straight to the attendance write without checking the session
                // record in the database.
                if (tagged_id.equals(this.sessionID)) {
                    writeAttendanceToDB(tagged_id);
                } else {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            mCountdownDialog = CountdownDialog.newInstance(
                                    "QR Code Mismatched!",
                                    "Scanned QR code does not match with the current session." ,
                                    false);
                            try {
                                mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "Failed to show countdown dialog", e);
                                if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                    mCountdownDialog.dismissAllowingStateLoss();
                                }

                                onCountdownFinish();
                            }
                            progressBar.setVisibility(View.GONE);
                        }
                    });

                }
                break;
            // The scanned text is treated as a session ID and checked against the database before
            // any write.
            case TYPE_QR_SESSION_LIST:
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });
                String displayValue = barcode.displayValue;
                getSessionDetails(displayValue);
                break;
            default:
                Log.w(TAG, "No implementation yet for qr code type: " + mQrCodeType);
                break;
        }
    }

    /**
     * Looks up the scanned ID under the event's session list once and records attendance only when
     * its is_tracked child exists and is true; every other outcome shows the same error dialog
     * with RESULT_CANCELED.
     */
    private void getSessionDetails(final String session_id) {
        // Built before the query so all four failure branches can show the same dialog without
        // building their own.
        mCountdownDialog = CountdownDialog.newInstance("Error", "Invalid QR Code. Session with this QR Code not found.", false);
        try {
            DatabaseReference eventSessionsListDatabaseReference = DatabaseTablesHelper.getEventSessionsListDatabaseReference(ConferenceApplication.getInstance()
                    .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
            // A single-value listener reads the node once and is then removed, so later changes to
            // the session do not call back again.
            eventSessionsListDatabaseReference.child(session_id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // attendance is only written for tracked sessions
                    if (dataSnapshot.child("is_tracked").exists()) {
                        // The cast expects is_tracked to be stored as a boolean; the exists check
                        // before it handles a missing child.
                        boolean is_tracked = (Boolean) dataSnapshot.child("is_tracked").getValue();
                        if (is_tracked) {
                            // Shares the write path with TYPE_QR_SESSION, so both modes store
                            // attendance the same way.
                            writeAttendanceToDB(session_id);
                        } else {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_CANCELED);

                                    // Show error
                                    try {
                                        mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
                                    } catch (IllegalStateException e) {
                                        Log.e(TAG, "Failed to show countdown dialog", e);
                                        if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                            mCountdownDialog.dismissAllowingStateLoss();
                                        }

                                        onCountdownFinish();
                                    }
                                    progressBar.setVisibility(View.GONE);

                                }
                            });
                        }
                    } else {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_CANCELED);
                                // Show error
                                try {
                                    mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
                                } catch (IllegalStateException e) {
                                    Log.e(TAG, "Failed to show countdown dialog", e);
                                    if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                        mCountdownDialog.dismissAllowingStateLoss();
                                    }

                                    onCountdownFinish();
                                }
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            // Show error
                            try {
                                mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "Failed to show countdown dialog", e);
                                if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                    mCountdownDialog.dismissAllowingStateLoss();
                                }

                                onCountdownFinish();
                            }
                            progressBar.setVisibility(View.GONE);

                        }
                    });
                }
            });
        } catch (DatabaseException e) {
            // Show error
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_CANCELED);
                    // Show error
                    try {
                        mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Failed to show countdown dialog", e);
                        if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                            mCountdownDialog.dismissAllowingStateLoss();
                        }

                        onCountdownFinish();
                    }
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Creates the camera source with a QR code detector, using the display size as the
     * requested preview size.
     * <p/>
     * Suppressing InlinedApi since there is a check that the minimum version is met before using
     * the constant.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        // The application context is used for the detector and camera so they do not hold a
        // reference to this activity.
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results.  The factory is used by the
        // multi-processor to create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.QR_CODE).build();
        // The factory receives this activity as its callback, which is how detections arrive at
        // onDetectedQrCode.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        // When the detector is not yet operational the source is still built, so the screen opens
        // but nothing is detected until the native libraries arrive.
        if (!barcodeDetector.isOperational()) {
            // The native detector libraries are not available on the device yet.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage, which keeps the native library from being downloaded.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Passing a null receiver returns the current sticky intent for the filter, so a
            // non-null result means the low-storage broadcast is in effect.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                Toast.makeText(this, "Low storage", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Low storage");
            }
        }

        // Request a preview size matching the display.
        DisplayMetrics metrics = new DisplayMetrics();
        // The display size, for example 1080 by 1920 pixels, is passed as the requested preview
        // size.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Uses the back camera at a requested 24 frames per second.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(metrics.widthPixels, metrics.heightPixels)
                .setRequestedFps(24.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Continuous-picture focus is requested only when autoFocus is true; null leaves the
            // focus mode unset. Both callers here pass true.
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // FLASH_MODE_TORCH keeps the light on during scanning when useFlash is true; both callers
        // pass false, so no flash mode is set.
        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        // This is the only place the preview is started, so a source created after a permission
        // grant starts on the next resume.
        super.onResume();
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the preview releases the camera while the screen is in the background; onResume
        // starts it again.
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera preview.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a teardown before the preview view was found in onCreate.
        if (mPreview != null) {
            mPreview.release();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still lets the options menu be displayed, and the
        // toolbar home item works without it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home button is handled here.
        int menuItemId = item.getItemId();

        switch (menuItemId) {
            case android.R.id.home:
                // Routes the toolbar up arrow through the same back handling as the system back
                // button.
                onBackPressed();
                break;
            default:
                Log.w(TAG, "No implementation yet for menu item: " + menuItemId);
                // Returning false lets the framework handle any other item.
                return false;
        }

        return true;
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // 1 is the camera permission request code
        if (requestCode != PermissionUtil.PERMISSION_REQUEST_CAMERA) {
            // Results for other request codes are passed on to the superclass unchanged.
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An interrupted request gives empty arrays, so the length check stops grantResults[0]
        // from being read past its end.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            createCameraSource(true, false);
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // Closes the screen, since scanning cannot work without the camera.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        // The dialog cannot be cancelled, so pressing Ok, which calls finish, is the only way to
        // leave it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Camera Permission")
                .setMessage("Scanning of QR codes is disabled")
                .setPositiveButton("Ok", listener)
                .setCancelable(false)
                .show();
    }

    /**
     * Starts or restarts the camera source, if it exists.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // The Play services error dialog finishes the screen only when it is cancelled; starting
        // the preview below still runs either way.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, REQUEST_CODE_HANDLE_GMS);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            dlg.show();
        }

        // A null source means no permission yet or an earlier start failure, and nothing is
        // started.
        if (mCameraSource != null) {
            try {
                // CameraSourcePreview.start can throw IOException while opening the camera.
                mPreview.start(mCameraSource);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // The source is released and dropped, so later resumes skip it until
                // createCameraSource runs again.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Handle countdown finish when processing QR code.
     */
    @Override
    public void onCountdownFinish() {
        // Called when a result dialog's countdown ends, and directly when a dialog could not be
        // shown, so it must run for every dialog path.
        Log.d(TAG, "Countdown finished");

        switch (mQrCodeType) {
            // After a successful login the user continues to profile setup and this screen closes.
            case TYPE_QR_LOGIN:
                goToProfileSetup();
                break;
            case TYPE_QR_NETWORKING:
                // Networking mode leaves through onBackPressed, which applies the normal back
                // behaviour of this activity.
                onBackPressed();
                break;
            case TYPE_QR_SESSION_LIST:
            case TYPE_QR_SESSION:
            case TYPE_QR_EXHIBITOR:
                // These modes close with whatever result setResult last stored, RESULT_OK or
                // RESULT_CANCELED.
                finish();
                break;
            default:
                Log.w(TAG, "No implementation yet for QR type: " + mQrCodeType);
                break;
        }

        // done processing current QR code
        mIsProcessingQrCode = false;
    }

    /**
     * Function if code is Type Login
     */
    private void loginFunction(String[] credentials) {
        // a login QR code holds "email:accessCode"
        if (credentials.length < 2) {
            ToastUtil.makeToast(mContext, "Sorry, this is an invalid QR Code");
            mIsProcessingQrCode = false;
            return;
        }

        // Kept in final locals so the completion listener can save them after sign-in.
        final String email = credentials[0];
        final String accessCode = credentials[1];

        // Firebase email credential with the first part as the email and the second as the
        // password.
        AuthCredential credential = EmailAuthProvider.getCredential(credentials[0], credentials[1]);
        final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

        firebaseAuth
                .signInWithCredential(credential)
                .addOnCompleteListener((Activity) mContext, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            // The signed-in user is read from FirebaseAuth after success and
                            // handed to the application object below.
                            FirebaseUser myUser = firebaseAuth.getCurrentUser();

                            // store user access code to preferences
                            ConstantsHelper.setPrefsUserAccessCode(mContext, accessCode);
                            // Email and access code are both saved through ConstantsHelper before
                            // the application user is set and the dialog opens.
                            ConstantsHelper.setPrefsUserEmail(mContext, email);
                            ConferenceApplication.getInstance().setFirebaseUser(myUser);

                            // On countdown finish, login mode goes to goToProfileSetup.
                            mCountdownDialog = CountdownDialog.newInstance(
                                    "Success!",
                                    "You may now use the app",
                                    true);

                            try {
                                mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "Failed to show countdown dialog", e);
                                if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                    mCountdownDialog.dismissAllowingStateLoss();
                                }

                                onCountdownFinish();
                            }
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.d(TAG, "signInWithCredential:failure", task.getException());
                            UiUtil.showToastMessage(mContext, "Authentication failed.");
                            // Clears any user the application held so that later screens see no
                            // signed-in user.
                            ConferenceApplication.getInstance().setFirebaseUser(null);

                            mIsProcessingQrCode = false;
                        }
                    }
                });
    }

    /**
     * Starts profile setup and then finishes, so back from profile setup does not return to the
     * scanner.
     */
    private void goToProfileSetup() {
        startActivity(ProfileGeneralDetailsSetupActivity.newIntent(mContext));
        finish();
    }

    /**
     * Method to write to Firebase, only dealing with Exhibitor now
     */
    private void writeToEventParticipantExhibitors(final String exhibitorUID) {
        try {
            // The timestamp is written under the exhibitor's child, so scanning the same booth
            // again overwrites its time instead of adding a second entry.
            eventParticipantExhibitorsDatabaseReference.child(exhibitorUID).child("scanned_at_timestamp").setValue(ServerValue.TIMESTAMP)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            ((Activity) (mContext)).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // RESULT_OK is stored before the dialog so the caller receives
                                    // it when onCountdownFinish finishes the screen.
                                    setResult(RESULT_OK);
                                    // With totalBooths 5 and totalBoothsScanned 2 this becomes 3,
                                    // which gives the message "You have scanned 3 out of 5 booths!
                                    // Continue scanning all the other booths!".
                                    totalBoothsScanned = totalBoothsScanned+1;
                                    // Only exact equality selects the completion message; with 4
                                    // of 5 scanned, the fifth write makes the count 5 and shows
                                    // the thank-you message.
                                    if(totalBoothsScanned == totalBooths) {
                                        // all booths have been scanned
                                        mCountdownDialog = CountdownDialog.newInstance(
                                                "Success!",
                                                "Thank you for visiting all the booths!",
                                                false);
                                        progressBar.setVisibility(View.GONE);
                                    } else {
                                        String total = totalBoothsScanned + " out of " + totalBooths;
                                        String message = "You have scanned " + total + " booths! Continue scanning all the other booths!";
                                        mCountdownDialog = CountdownDialog.newInstance(
                                                "Success!",
                                                message,
                                                false);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    // The updated count is passed to ConstantsHelper before the
                                    // dialog is shown.
                                    ConstantsHelper.setScannedExhibitors(mContext, totalBoothsScanned);
                                    try {
                                        mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
                                    } catch (IllegalStateException e) {
                                        // The same fallback as elsewhere: finish through
                                        // onCountdownFinish when the dialog cannot be shown.
                                        Log.e(TAG, "Error in showing dialog");
                                        if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                            mCountdownDialog.dismissAllowingStateLoss();
                                        }

                                        onCountdownFinish();
                                    }
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Handle error...
                    Log.e(TAG, "Error on Write", e);
                    UiUtil.showToastMessage(mContext,
                            "Oops, something went wrong please try again!");

                    // The flag is cleared on write failure, so the same booth code can be scanned
                    // again for another try without reopening the screen.
                    mIsProcessingQrCode = false;
                    ((Activity) (mContext)).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } catch (DatabaseException e) {
            Log.e(TAG, "Error on Write", e);
            ToastUtil.makeToast(mContext, "Sorry! This is an invalid QR Code");

            mIsProcessingQrCode = false;
            ((Activity) (mContext)).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Function for writing the scanned user to the favorites in the database
     */
    private void writeToFavoritesFunction(final String userUid) {
        try {
            // Keyed by the scanned UID, so scanning the same participant again replaces the entry
            // with a fresh created_at_timestamp.
            eventParticipantFavoritesDatabaseReference.child(userUid).setValue(toWriteFavorites())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            ((Activity) (mContext)).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The success dialog does not call setResult, so the caller
                                    // gets whatever result the activity already holds.
                                    mCountdownDialog = CountdownDialog.newInstance(
                                            "Success!",
                                            "You have added this user to your favorites list",
                                            true);
                                    // hide progress bar
                                    progressBar.setVisibility(View.GONE);
                                    // showing success
                                    try {
                                        mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
                                    } catch (IllegalStateException e) {
                                        Log.e(TAG, "Failed to show countdown dialog", e);
                                        if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                            mCountdownDialog.dismissAllowingStateLoss();
                                        }

                                        onCountdownFinish();
                                    }
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Handle error...
                    Log.e(TAG, "Error on Write", e);
                    UiUtil.showToastMessage(mContext,
                            "Oops, something went wrong please try again!");

                    // Clearing the flag here lets the user retry immediately by keeping the camera
                    // on the same code.
                    mIsProcessingQrCode = false;
                    ((Activity) (mContext)).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });
        } catch (DatabaseException e) {
            Log.e(TAG, "Error on Write", e);
            ToastUtil.makeToast(mContext, "Sorry! This is an invalid QR Code");

            mIsProcessingQrCode = false;
            ((Activity) (mContext)).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Function for writing to database after scanning
     */
    private void writeAttendanceToDB(final String session_id) {
        try {
            // The reference is rebuilt for every call from the event, the given session ID and the
            // current user's UID, and stored in the field that writeLogToDB reads.
            eventSessionParticipantSessionDatabaseReference =
                    DatabaseTablesHelper.getEventSessionParticipantsDatabaseReference(ConferenceApplication.getInstance()
                            .getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance()
                            .getEvent().getEventId(), session_id, ConferenceApplication.getInstance()
                            .getFirebaseUser().getUid());
            // The completion listener form reports success and failure in one callback, with a
            // null error on success.
            eventSessionParticipantSessionDatabaseReference.child("type").setValue("walkin", new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // Only an error with a message counts as a failure; the success path continues
                    // to the log write.
                    if (databaseError != null && databaseError.getMessage() != null ) {
                        Log.e("DA Error Write", databaseError.getMessage());
                        ((Activity) (mContext)).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UiUtil.showToastMessage(mContext,
                                        "Oops, something went wrong please try again!");
                                mIsProcessingQrCode = false;
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Attendance counts as recorded only after this log write succeeds;
                        // RESULT_OK and the success dialog come from writeLogToDB.
                        writeLogToDB();
                    }
                }

            });
        } catch (Exception e) {
            ((Activity) (mContext)).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any exception while building the reference or starting the write, such as an
                    // unusable session key, ends here with a toast, and the flag is cleared.
                    UiUtil.showToastMessage(mContext,
                            "Sorry! This is an invalid QR Code");
                    mIsProcessingQrCode = false;
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Function to write to logs in Firebase
     */
    private void writeLogToDB() {
        // Appends one log entry per successful scan and, on success, raises the local attendance
        // count and shows the success dialog.
        try {
            // push creates a new unique child under logs, so repeated scans add entries instead of
            // overwriting; the time here is the device clock in milliseconds, not a server
            // timestamp.
            eventSessionParticipantSessionDatabaseReference.child("logs").push().child("scanned_timestamp")
                    .setValue(System.currentTimeMillis())
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Handle error...
                            UiUtil.showToastMessage(mContext,
                                    "Oops, something went wrong please try again!");
                            // On failure the participant node already has type set to walkin but
                            // no new log entry.
                            mIsProcessingQrCode = false;
                            progressBar.setVisibility(View.GONE);
                        }
                    }).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    ((Activity) (mContext)).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // RESULT_OK reaches the caller when onCountdownFinish calls finish for
                            // either session mode.
                            setResult(RESULT_OK);
                            mCountdownDialog = CountdownDialog.newInstance(
                                    "Success!",
                                    "You have been marked present to this session!",
                                    true
                            );
                            // hide progress bar
                            progressBar.setVisibility(View.GONE);

                            // With totalSessionsAttended 2 from the intent, a success stores 3;
                            // repeat scans of the same session raise it again.
                            totalSessionsAttended = totalSessionsAttended+1;
                            // The new count is passed to ConstantsHelper before the dialog is
                            // shown.
                            ConstantsHelper.setAttendedSessions(mContext, totalSessionsAttended);
                            // showing success
                            try {
                                mCountdownDialog.show(getSupportFragmentManager(), mCountdownDialog.getTag());
                            } catch (IllegalStateException e) {
                                Log.e(TAG, "Failed to show countdown dialog", e);
                                if (mCountdownDialog != null && mCountdownDialog.isAdded()) {
                                    mCountdownDialog.dismissAllowingStateLoss();
                                }

                                onCountdownFinish();
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown synchronously while starting the write, not write
            // failures, which the failure listener handles.
            UiUtil.showToastMessage(mContext, "Oops, something went wrong please try again!");
            mIsProcessingQrCode = false;
            progressBar.setVisibility(View.GONE);
        }
    }



    /**
     * Builds the favorite entry written by writeToFavoritesFunction; Exclude keeps this
     * getter-like method out of Firebase serialization of this object.
     */
    @Exclude
    public Map<String, Object> toWriteFavorites() {
        HashMap<String, Object> result = new HashMap<>();
        // Records how the favorite was created, here always by scanning.
        result.put("method", "scanned");
        // ServerValue.TIMESTAMP is a placeholder that the Firebase server replaces with its own
        // time when the write is applied.
        result.put("created_at_timestamp", ServerValue.TIMESTAMP);
        return result;
    }
}

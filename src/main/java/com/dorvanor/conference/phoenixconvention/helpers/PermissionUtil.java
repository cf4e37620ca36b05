/*
 * Checks and requests one runtime permission for an activity, chosen from six supported ones. The
 * constructor maps the permission to a fixed request code. isPermissionGranted checks the current
 * grant. When the grant is missing, it either shows an explanation dialog whose positive button
 * requests the permission, or requests it directly if the system says no explanation is needed.
 * The answer reaches the activity's permission result callback with that code, so callers get
 * false first and handle the outcome there.
 */
package com.dorvanor.conference.phoenixconvention.helpers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.StringDef;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PermissionUtil {
    /**
     * Request codes passed to requestPermissions, one per supported permission. They let the
     * activity's result callback tell which request it is answering, so they must stay distinct.
     */
    public static final int PERMISSION_REQUEST_CAMERA = 1;
    public static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 2;
    public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    public static final int PERMISSION_REQUEST_READ_PHONE_STATE = 4;
    public static final int PERMISSION_REQUEST_READ_CONTACT = 5;
    public static final int PERMISSION_REQUEST_WRITE_CONTACT = 6;
    private static final String TAG = PermissionUtil.class.getSimpleName();
    /**
     * Must be an AppCompatActivity for explanation dialogs and requests, since both cast it. With
     * any other context the grant check still works, but no request is made.
     */
    private Context mContext;
    /**
     * Stays 0 for a permission outside the six cases, because the constructor switch has no
     * default.
     */
    private int mPermissionRequestCode;
    private String mPermission;

    /**
     * Constructor for Permission Util class
     *
     * @param mContext    Context were PermissionUtil was called
     * @param mPermission Permission private const in Manifest.permission
     *                    Some permissions are implemented for you, if not exists,
     *                    just add the const to @AppPermissionsUsed and add in evaluate permission
     *                    the implementation for showing AlertDialog description to user
     */
    public PermissionUtil(Context mContext, @AppPermissionsUsed String mPermission) {
        this.mContext = mContext;
        this.mPermission = mPermission;

        // Switching on a String throws NullPointerException for null, so mPermission must be
        // non-null. @AppPermissionsUsed is only a source-level lint check, so other strings still
        // reach here at runtime.
        switch (mPermission) {
            case Manifest.permission.CAMERA:
                mPermissionRequestCode = PERMISSION_REQUEST_CAMERA;
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                mPermissionRequestCode = PERMISSION_REQUEST_READ_EXTERNAL_STORAGE;
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                mPermissionRequestCode = PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE;
                break;
            case Manifest.permission.READ_PHONE_STATE:
                mPermissionRequestCode = PERMISSION_REQUEST_READ_PHONE_STATE;
                break;
            case Manifest.permission.READ_CONTACTS:
                mPermissionRequestCode = PERMISSION_REQUEST_READ_CONTACT;
                break;
            case Manifest.permission.WRITE_CONTACTS:
                mPermissionRequestCode = PERMISSION_REQUEST_WRITE_CONTACT;
                break;
        }
    }

    /**
     * Returns true only if the permission is granted now. Otherwise it starts the explanation or
     * request flow and returns false at once, before the user answers. Calling this again while
     * still denied starts the flow again.
     */
    public boolean isPermissionGranted() {
        if (ContextCompat.checkSelfPermission(mContext,
                mPermission)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            Log.d(TAG, "Permission " + mPermission + " isn't granted yet");
            evaluatePermission();
            return false;
        }
    }

    private void evaluatePermission() {
        if (mPermission == null) {
            return;
        }

        // Same grant check as isPermissionGranted, so this does nothing when the permission is
        // already held.
        if (ContextCompat.checkSelfPermission(mContext,
                mPermission) != PackageManager.PERMISSION_GRANTED) {
            // Any exception inside this block is swallowed and ends the flow with no dialog and no
            // request. This includes a ClassCastException when mContext isn't an
            // AppCompatActivity.
            try {
                // True when the user denied the permission before without choosing not to be asked
                // again. In that case an explanation is shown first instead of going straight to
                // the system prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(((AppCompatActivity) mContext),
                        mPermission)) {
                    Log.i(TAG, mPermission + " has been denied before. Showing explanation to user.");
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    switch (mPermission) {
                        case Manifest.permission.CAMERA:
                            // Each case builds a non-cancelable dialog, so back presses and
                            // outside taps can't dismiss it. "Request permission" calls
                            // askPermission, while "No thanks" closes the dialog with no request
                            // and so no result callback.
                            builder.setTitle("Camera Permission")
                                    .setCancelable(false)
                                    .setMessage("Permission to access your camera is needed to use this")
                                    .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            askPermission();
                                        }
                                    })
                                    .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //do nothing
                                        }
                                    });
                            break;
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                            builder.setTitle("Read External Storage Permission")
                                    .setCancelable(false)
                                    .setMessage("Permission is needed to use this")
                                    .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            askPermission();
                                        }
                                    })
                                    .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //do nothing
                                        }
                                    });
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            builder.setTitle("Write External Storage Permission")
                                    .setCancelable(false)
                                    .setMessage("Permission is needed to use this")
                                    .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            askPermission();
                                        }
                                    })
                                    .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //do nothing
                                        }
                                    });
                            break;
                        case Manifest.permission.READ_PHONE_STATE:
                            // Only the title and message differ between cases; a permission
                            // without its own case falls to the default, which logs a warning.
                            builder.setTitle("Read Phone State Permission")
                                    .setCancelable(false)
                                    .setMessage("Permission is needed to use for app notifications")
                                    .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            askPermission();
                                        }
                                    })
                                    .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //do nothing
                                        }
                                    });
                            break;
                        case Manifest.permission.READ_CONTACTS:
                            builder.setTitle("Read Contact Permission")
                                    .setCancelable(false)
                                    .setMessage("Permission is needed to check if this contact is already on your device")
                                    .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            askPermission();
                                        }
                                    })
                                    .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //do nothing
                                        }
                                    });
                            break;
                        case Manifest.permission.WRITE_CONTACTS:
                            builder.setTitle("Write Contact Permission")
                                    .setCancelable(false)
                                    .setMessage("Permission is needed to write this to your phone contacts")
                                    .setPositiveButton("Request permission", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            askPermission();
                                        }
                                    })
                                    .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //do nothing
                                        }
                                    });
                            break;
                        default:
                            Log.w(TAG, "There's no implementation yet for permission " + mPermission);
                            break;
                    }
                    // Nothing is returned from here; the flow continues only through the dialog's
                    // buttons.
                    builder.show();
                } else {
                    Log.d(TAG, "No explanations needed. Asking permission");
                    // No explanation needed, we can request the permission.
                    askPermission();
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Requests just this one permission with the code mapped in the constructor. The result,
     * granted or denied, comes back to the activity's permission callback with that code.
     */
    private void askPermission() {
        ActivityCompat.requestPermissions(((AppCompatActivity) mContext),
                new String[]{mPermission},
                mPermissionRequestCode);
    }

    /**
     * Source-retention marker for lint checks on constructor arguments. Adding a permission means
     * listing it here, giving it its own request code in the constructor switch, and adding its
     * dialog case.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    })
    public @interface AppPermissionsUsed {
    }
}

/*
 * Builds the same two-button, non-cancelable alert flow as the neutral dialog, but inflates
 * dialog_negative_custom and reports to a host implementing NegativeCustomDialogCallbacks. The
 * caller's title, message and button labels travel through the fragment arguments. onCreateDialog
 * casts the parent fragment or activity to the callback type, copies the arguments into fields,
 * finds the views, wires both buttons and finally applies the texts and visibility. A button press
 * notifies the host and then closes the dialog.
 */
package com.dorvanor.conference.phoenixconvention.views;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorvanor.conference.phoenixconvention.R;

public class NegativeCustomDialog extends DialogFragment {
    private static final String TAG = NegativeCustomDialog.class.getSimpleName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_NEGATIVE_BUTTON_MESSAGE = "negativeButtonMessage";
    private static final String ARG_POSITIVE_BUTTON_MESSAGE = "positiveButtonMessage";
    private String mTitle;
    private String mMessage;
    private String mNegativeButtonMessage;
    private String mPositiveButtonMessage;
    private TextView mTitleText;
    private TextView mMessageText;
    private TextView mNegativeButtonText;
    private TextView mPositiveButtonText;
    private NegativeCustomDialogCallbacks mListener;

    public NegativeCustomDialog() {
        // Required empty public constructor
    }

    /**
     * Pass null to negative or positive button message to hide respective button.
     * */
    public static NegativeCustomDialog newInstance(String title, String message, String negativeButtonMessage, String positiveButtonMessage) {
        // Keeping the strings in the arguments Bundle lets the fragment rebuild the dialog after
        // recreation. Because of setCancelable(false), the back key and outside taps do nothing,
        // so a null for both button labels would show no control that closes it.
        NegativeCustomDialog negativeCustomDialog = new NegativeCustomDialog();
        negativeCustomDialog.setCancelable(false);
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_NEGATIVE_BUTTON_MESSAGE, negativeButtonMessage);
        args.putString(ARG_POSITIVE_BUTTON_MESSAGE, positiveButtonMessage);
        negativeCustomDialog.setArguments(args);
        return negativeCustomDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_negative_custom, null);

        try {
            // A parent fragment, present when the dialog was shown through a child fragment
            // manager, takes priority as listener over the activity. A host missing the interface
            // turns the ClassCastException into a RuntimeException that names the context class.
            if (getParentFragment() != null) {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (NegativeCustomDialogCallbacks) getParentFragment();
            }
            else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (NegativeCustomDialogCallbacks) getContext();
            }
        }
        catch (ClassCastException e) {
            Log.e(TAG, "Class doesn't implement interface", e);
            throw new RuntimeException(getContext().getClass().toString() + " must implement NegativeCustomDialogCallbacks");
        }

        // initializeVariables must run first, since setOnClickListeners and updateUi both
        // dereference the view fields it fills.
        initializeVariables(view);
        setOnClickListeners();
        updateUi();

        alertDialog.setView(view);
        return alertDialog.create();
    }

    private void initializeVariables(View view) {
        Bundle args = getArguments();
        mTitle = args.getString(ARG_TITLE);
        mMessage = args.getString(ARG_MESSAGE);
        mPositiveButtonMessage = args.getString(ARG_POSITIVE_BUTTON_MESSAGE);
        mNegativeButtonMessage = args.getString(ARG_NEGATIVE_BUTTON_MESSAGE);

        mTitleText = view.findViewById(R.id.text_title);
        mMessageText = view.findViewById(R.id.text_message);
        mPositiveButtonText = view.findViewById(R.id.text_button_positive);
        mNegativeButtonText = view.findViewById(R.id.text_button_negative);
    }

    private void setOnClickListeners() {
        mNegativeButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is notified before the dismissal, while the fragment is still attached;
                // dismissAllowingStateLoss tolerates an already-saved host state instead of
                // throwing.
                mListener.onNegativePressed();
                dismissAllowingStateLoss();
            }
        });

        mPositiveButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPositivePressed();
                dismissAllowingStateLoss();
            }
        });
    }

    private void updateUi() {
        // The title is hidden only when it is null; an empty title string keeps the view's
        // visibility as it is and shows nothing.
        if (mTitle != null) {
            mTitleText.setText(mTitle);
        }
        else {
            mTitleText.setVisibility(View.GONE);
        }

        mMessageText.setText(mMessage);

        // A null label hides the button with GONE rather than showing it blank. For example,
        // passing "Cancel" and null shows only the negative button.
        if (mPositiveButtonMessage != null) {
            mPositiveButtonText.setText(mPositiveButtonMessage);
        }
        else {
            mPositiveButtonText.setVisibility(View.GONE);
        }

        if (mNegativeButtonMessage != null) {
            mNegativeButtonText.setText(mNegativeButtonMessage);
        }
        else {
            mNegativeButtonText.setVisibility(View.GONE);
        }
    }

    public interface NegativeCustomDialogCallbacks {
        void onNegativePressed();
        void onPositivePressed();
    }
}

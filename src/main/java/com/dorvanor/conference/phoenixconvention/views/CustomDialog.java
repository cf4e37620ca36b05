/*
 * Shows a non-cancelable alert with an optional title, a message and up to two buttons, and
 * forwards the user's choice to a host that implements CustomDialogCallbacks. newInstance packs
 * the texts into the fragment arguments. onCreateDialog then resolves the listener, reads the
 * arguments and binds the views, attaches the click handlers and applies the texts and visibility
 * before handing the inflated layout to an AlertDialog. Each button calls its callback and then
 * dismisses, so a press always ends the dialog.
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

public class CustomDialog extends DialogFragment {
    private static final String TAG = CustomDialog.class.getSimpleName();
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
    private CustomDialogCallbacks mListener;

    public CustomDialog() {
        // Required empty public constructor
    }

    /**
     * Pass null to negative or positive button message to hide respective button.
     * */
    public static CustomDialog newInstance(String title, String message, String negativeButtonMessage, String positiveButtonMessage) {
        // The texts are kept in arguments rather than fields so that they survive fragment
        // recreation. setCancelable(false) removes back-press and outside-tap dismissal, so a
        // button is the only way out, and passing null for both button texts leaves no visible
        // button.
        CustomDialog customDialog = new CustomDialog();
        customDialog.setCancelable(false);
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_NEGATIVE_BUTTON_MESSAGE, negativeButtonMessage);
        args.putString(ARG_POSITIVE_BUTTON_MESSAGE, positiveButtonMessage);
        customDialog.setArguments(args);
        return customDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_neutral_custom, null);

        try {
            // A dialog shown from a child fragment manager reports to the parent fragment, and
            // otherwise to the host activity through getContext. If the chosen host lacks the
            // interface, the cast fails and dialog creation throws a RuntimeException naming the
            // context class.
            if (getParentFragment() != null) {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (CustomDialogCallbacks) getParentFragment();
            }
            else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (CustomDialogCallbacks) getContext();
            }
        }
        catch (ClassCastException e) {
            Log.e(TAG, "Class doesn't implement interface", e);
            throw new RuntimeException(getContext().getClass().toString() + " must implement CustomDialogCallbacks");
        }

        // Order matters here: the click handlers and updateUi both read the TextViews and strings
        // that this call assigns.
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
                // The callback runs before dismissal, so the host reacts while the dialog is still
                // attached. dismissAllowingStateLoss avoids an exception if the host state has
                // already been saved.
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
        // Only null hides the title. An empty string leaves the title view's visibility untouched
        // and shows no text.
        if (mTitle != null) {
            mTitleText.setText(mTitle);
        }
        else {
            mTitleText.setVisibility(View.GONE);
        }

        mMessageText.setText(mMessage);

        // A null button text sets that button to GONE instead of labelling it; for example,
        // newInstance(t, m, null, "OK") shows only the positive button.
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

    public interface CustomDialogCallbacks {
        void onNegativePressed();
        void onPositivePressed();
    }
}

/*
 * Shows a non-cancelable success alert with a title, a message and one confirm button that simply
 * closes it. newInstance stores the texts in the fragment arguments, and onCreateDialog reads them
 * into fields, binds the views, wires the buttons and applies the texts. No listener is resolved,
 * so closing the dialog reports nothing to the host. The negative button is hidden while the views
 * are bound, before updateUi runs.
 */
package com.dorvanor.conference.phoenixconvention.views;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorvanor.conference.phoenixconvention.R;

/**
 * A positive custom dialog for positive messages(for customized success dialog).
 * */
public class PositiveCustomDialog extends DialogFragment {
    private static final String TAG = PositiveCustomDialog.class.getSimpleName();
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

    public PositiveCustomDialog() {
        // Required empty public constructor
    }

    /**
     * Pass null to negative or positive button message to hide respective button.
     * */
    public static PositiveCustomDialog newInstance(String title, String message, String negativeButtonMessage, String positiveButtonMessage) {
        // The four strings go into the arguments so that they survive recreation.
        // setCancelable(false) leaves the positive button as the only way to close, so a null
        // positive text gives a dialog with no visible exit.
        PositiveCustomDialog customDialog = new PositiveCustomDialog();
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

        // Unlike the sibling dialogs, no host cast happens here, so any activity or fragment can
        // show this dialog.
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
        // The button is hidden at once, and updateUi only ever sets text or GONE on it, so a
        // non-null negative label is applied to a view that stays invisible.
        mNegativeButtonText.setVisibility(View.GONE);
    }

    private void setOnClickListeners() {
        // This handler can fire only if the button is shown again, which nothing in this class
        // does.
        mNegativeButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        mPositiveButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes without notifying anyone, because the class keeps no callback
                // reference.
                dismissAllowingStateLoss();
            }
        });
    }

    private void updateUi() {
        // Only a null title hides the title view; an empty string keeps its visibility unchanged
        // and shows no text.
        if (mTitle != null) {
            mTitleText.setText(mTitle);
        }
        else {
            mTitleText.setVisibility(View.GONE);
        }

        mMessageText.setText(mMessage);

        // A null positive label hides the only button that can close the dialog.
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
        void onPositiveDialogDismissed();
    }
}

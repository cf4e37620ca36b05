/*
 * Asks the user to confirm a poll answer in a non-cancelable two-button alert, and hands the
 * answer object back to the host on confirmation. newInstance stores the texts and the PollAnswers
 * Parcelable in the fragment arguments. onCreateDialog casts the parent fragment or activity to
 * this class's own CustomDialogCallbacks, reads the arguments, binds the views, wires the buttons
 * and applies the texts. The positive button returns the stored PollAnswers through
 * onPositivePressed, while the negative button calls onNegativePressed without it; both then
 * dismiss.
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
import com.dorvanor.conference.phoenixconvention.models.polls.PollAnswers;

public class PollCustomDialog extends DialogFragment {
    private static final String TAG = PollCustomDialog.class.getSimpleName();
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
    /**
     * Restored from the arguments in initializeVariables, so it is null until onCreateDialog runs
     * and is also null if null was passed in.
     */
    private PollAnswers pollAnswers;

    public PollCustomDialog() {
        // Required empty public constructor
    }

    /**
     * Pass null to negative or positive button message to hide respective button.
     * */
    public static PollCustomDialog newInstance(String title, String message, String negativeButtonMessage, String positiveButtonMessage, PollAnswers pollAnswers) {
        // putParcelable requires PollAnswers to be Parcelable. The object is stored under the
        // literal key "answer", which initializeVariables must read with the same key.
        // setCancelable(false) means that only the buttons close the dialog.
        PollCustomDialog customDialog = new PollCustomDialog();
        customDialog.setCancelable(false);
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_NEGATIVE_BUTTON_MESSAGE, negativeButtonMessage);
        args.putString(ARG_POSITIVE_BUTTON_MESSAGE, positiveButtonMessage);
        args.putParcelable("answer", pollAnswers);
        customDialog.setArguments(args);
        return customDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_neutral_custom, null);

        try {
            // The nested interface here is distinct from CustomDialog's, so the host must
            // implement PollCustomDialog.CustomDialogCallbacks. A parent fragment takes priority
            // over the activity, and a failed cast becomes a RuntimeException.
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
            throw new RuntimeException(getContext().getClass().toString() + " must implement PollCustomDialog.CustomDialogCallbacks");
        }

        // The listeners and updateUi read the fields and pollAnswers that initializeVariables
        // sets, so it must come first.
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
        // After the arguments have been restored, this returns an instance equal in content to the
        // one given to newInstance, which is not necessarily the same object.
        pollAnswers = args.getParcelable("answer");
    }

    private void setOnClickListeners() {
        mNegativeButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onNegativePressed();
                dismissAllowingStateLoss();
            }
        });

        mPositiveButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback runs before the dismissal, so the host receives the answer while
                // the fragment is still attached.
                mListener.onPositivePressed(pollAnswers);
                dismissAllowingStateLoss();
            }
        });
    }

    private void updateUi() {
        // A null title hides the title view, but an empty string leaves it as it is with no text.
        if (mTitle != null) {
            mTitleText.setText(mTitle);
        }
        else {
            mTitleText.setVisibility(View.GONE);
        }

        mMessageText.setText(mMessage);

        // A null label hides its button, so passing null as the negative text yields a
        // confirm-only dialog.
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
        void onPositivePressed(PollAnswers pollAnswers);
    }
}

/*
 * Shows a non-cancelable alert with a title, a message and one dismiss control, and reports
 * completion to its host through CountdownDialogCallbacks. newInstance stores the inputs in the
 * fragment arguments. onCreateDialog then resolves the host listener, reads those arguments into
 * fields, wires the click handler and fills the views, in that order. In countdown mode the
 * dismiss control is hidden, and onResume schedules an automatic close that onPause cancels.
 * Whether the user taps dismiss or the timer fires, the dialog is dismissed and onCountdownFinish
 * is called.
 */
package com.dorvanor.conference.phoenixconvention.views;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dorvanor.conference.phoenixconvention.R;

public class CountdownDialog extends DialogFragment {
    private static final String TAG = CountdownDialog.class.getSimpleName();
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_COUNTDOWN = "countdown";
    private String mTitle;
    private String mMessage;
    private TextView mTitleText;
    private TextView mMessageText;
    private TextView mDismissButton;
    /**
     * Boxed flag that stays false until initializeVariables overwrites it from the arguments, so
     * updateUi and onResume see the real mode only after onCreateDialog has run.
     */
    private Boolean isForCountdown = false;
    private CountdownDialogCallbacks mListener;
    /**
     * Assigned only in countdown mode, so in the other mode onPause finds it null and skips the
     * cleanup.
     */
    private Handler mCountdownHandler;

    public CountdownDialog() {
        // Required empty public constructor
    }

    /**
     * The values live in the arguments Bundle rather than in fields so that they survive fragment
     * recreation. putBoolean unboxes isForCountdown, so passing null throws NullPointerException.
     * setCancelable(false) stops back presses and outside taps from closing the dialog, which
     * leaves the button or the timer as the ways out.
     */
    public static CountdownDialog newInstance(String title, String message, Boolean isForCountdown) {
        CountdownDialog countdownDialog = new CountdownDialog();
        countdownDialog.setCancelable(false);
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_COUNTDOWN, isForCountdown);
        countdownDialog.setArguments(args);
        return countdownDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_countdown, null);

        try {
            // A dialog shown from a child fragment manager reports to that parent fragment.
            // Otherwise the host activity, reached through getContext, must implement the
            // callbacks, and a host that does neither fails at once with the RuntimeException
            // below.
            if (getParentFragment() != null) {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (CountdownDialogCallbacks) getParentFragment();
            }
            else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (CountdownDialogCallbacks) getContext();
            }
        }
        catch (ClassCastException e) {
            Log.e(TAG, "Class doesn't implement interface", e);
            throw new RuntimeException(getContext().getClass().toString() + " must implement CountdownDialogCallbacks");
        }

        // The fields must be filled before the listener and updateUi run, because both read the
        // views and the mode that are set here.
        initializeVariables(view);
        setOnClickListeners();
        updateUi();

        alertDialog.setView(view);
        return alertDialog.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // In countdown mode the dialog closes itself after three seconds
        if (isForCountdown) {
            // isForCountdown is read from the arguments in onCreateDialog, which runs before
            // onResume. The delay is 3000 ms, counted again from each resume.
            mCountdownHandler = new Handler();
            mCountdownHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The dialog is dismissed first and the host notified second, so the
                        // callback runs with the dialog already closing. dismissAllowingStateLoss
                        // does not throw if the host state has already been saved.
                        dismissAllowingStateLoss();
                        mListener.onCountdownFinish();
                    }
                    catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }, 3000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending countdown is dropped; onResume posts a new one.
        if (mCountdownHandler != null) {
            mCountdownHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initializeVariables(View view) {
        Bundle args = getArguments();
        mTitle = args.getString(ARG_TITLE);
        mMessage = args.getString(ARG_MESSAGE);
        isForCountdown = args.getBoolean(ARG_COUNTDOWN, false);

        mTitleText = view.findViewById(R.id.text_title);
        mMessageText = view.findViewById(R.id.text_message);
        mDismissButton = view.findViewById(R.id.text_button_dismiss);
    }

    private void setOnClickListeners() {
        // Manual close path, which does the same as the timer, so the host handles one callback
        // for both ways of closing.
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismissAllowingStateLoss();
                    mListener.onCountdownFinish();
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateUi() {
        // A whitespace-only title counts as missing: for example "  " trims to empty, so the title
        // view is hidden and the message sits at the top.
        if (mTitleText != null && mTitle != null && !mTitle.trim().isEmpty()) {
            mTitleText.setText(mTitle);
        }
        else {
            mTitleText.setVisibility(View.GONE);
        }

        // Once the button is hidden and cancel is disabled, only the delayed runnable can close a
        // countdown dialog.
        if (isForCountdown) {
            mDismissButton.setVisibility(View.GONE);
        }
        else {
            mDismissButton.setVisibility(View.VISIBLE);
        }

        mMessageText.setText(mMessage);
    }

    public interface CountdownDialogCallbacks {
        void onCountdownFinish();
    }
}

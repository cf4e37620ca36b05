/*
 * Loads the signed-in user's stored details into editable fields, saves the edited values, then
 * routes onward. onCreate disables Continue and calls getUserDetails, which observes the user
 * record, fills the fields, and then observes the user's event ids. Continue is enabled only once
 * the ids have arrived, so they are read before any save can start. saveUserDetails writes the
 * five trimmed fields. On success it sets the skip-welcome preference and goToEvent picks the
 * dashboard or the event list; on failure it enables Continue again.
 */
package com.dorvanor.conference.phoenixconvention.activities.welcome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.repositories.UserRepository;
import com.dorvanor.conference.phoenixconvention.themed.ThemedActivity;
import com.dorvanor.conference.phoenixconvention.viewmodels.UserViewmodel;
import com.dorvanor.conference.phoenixconvention.viewmodels.ViewModelHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The welcome page after the first sign-in: the signed-in user confirms or corrects the general
 * details (name, position, company, contact number), which are saved to the user's node. After
 * that the welcome page is skipped, and the user goes on to the dashboard of a single event or to
 * the list of the user's events.
 */
public class ProfileGeneralDetailsSetupActivity extends ThemedActivity {

    private Context mContext;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mPositionEditText;
    private EditText mCompanyEditText;
    private EditText mContactNumberEditText;
    private Button mContinueButton;
    private ProgressDialog mLoadingProgressDialog;
    /**
     * Loading and saving each have their own dialog with its own message; onStop dismisses both.
     */
    private ProgressDialog mSavingProgressDialog;

    private UserViewmodel userViewmodel;
    private String mUserId;
    // the ids of the user's events, read with the details; they decide where to go after saving
    private List<String> mUserEventIds;

    /**
     * The flags clear the task, so back from the welcome page does not return to the sign-in.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, ProfileGeneralDetailsSetupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_general_details_setup);
        mContext = this;

        mToolbar = SystemUtils.setupToolbar(this, false);

        mFirstNameEditText = findViewById(R.id.edit_text_first_name);
        mLastNameEditText = findViewById(R.id.edit_text_last_name);
        mPositionEditText = findViewById(R.id.edit_text_position);
        mCompanyEditText = findViewById(R.id.edit_text_company);
        mContactNumberEditText = findViewById(R.id.edit_text_contact_number);
        mContinueButton = findViewById(R.id.button_continue);
        // Stays disabled until the event ids are read, so goToEvent cannot run before
        // mUserEventIds is set.
        mContinueButton.setEnabled(false);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUserDetails();
            }
        });

        mLoadingProgressDialog = UiUtil.initializeProgressDialog(mContext, "Retrieving your details...");
        mSavingProgressDialog = UiUtil.initializeProgressDialog(mContext, "Saving your details...");

        mUserId = ConferenceApplication.getInstance().getFirebaseUser().getUid();
        userViewmodel = ViewModelHelper.getViewModelProvider(this, null).get(UserViewmodel.class);
        // The repository is bound to this uid before getUserDetails asks for data.
        userViewmodel.init(new UserRepository(mUserId));
        getUserDetails();
    }

    /**
     * Reads the user's details into the fields, then the user's event ids; the details can be
     * saved once both are read.
     */
    private void getUserDetails() {
        mLoadingProgressDialog.show();
        userViewmodel.getUserData(mUserId).observe(this, new Observer<User>() {
            @Override
            public void onChanged(@Nullable User user) {
                // A null user leaves the fields empty, but the event ids are still read and
                // Continue is still enabled.
                if (user != null) {
                    mFirstNameEditText.setText(user.getFirstName());
                    mLastNameEditText.setText(user.getLastName());
                    mPositionEditText.setText(user.getPosition());
                    mCompanyEditText.setText(user.getCompany());
                    mContactNumberEditText.setText(user.getContactNumber());
                }
                // Nested inside the details callback, so the ids are requested only after the
                // details have arrived.
                userViewmodel.getUserEventsId(mUserId).observe(ProfileGeneralDetailsSetupActivity.this, new Observer<List<String>>() {
                    @Override
                    public void onChanged(@Nullable List<String> eventIds) {
                        // May be null, in which case goToEvent routes to the event list.
                        mUserEventIds = eventIds;
                        mLoadingProgressDialog.dismiss();
                        mContinueButton.setEnabled(true);
                    }
                });
            }
        });
    }

    private void saveUserDetails() {
        // Keys are User's field-name constants. updateChildren writes only these five children and
        // leaves the user's other children untouched.
        Map<String, Object> userDetails = new HashMap<>();
        // Each value is trimmed, so " Ann " is saved as "Ann", and an empty field is saved as an
        // empty string.
        userDetails.put(User.FIRST_NAME, mFirstNameEditText.getText().toString().trim());
        userDetails.put(User.LAST_NAME, mLastNameEditText.getText().toString().trim());
        userDetails.put(User.POSITION, mPositionEditText.getText().toString().trim());
        userDetails.put(User.COMPANY, mCompanyEditText.getText().toString().trim());
        userDetails.put(User.CONTACT_NUMBER, mContactNumberEditText.getText().toString().trim());

        // Disabled during the write so a second tap cannot start another save. Only the failure
        // branch enables it again, because on success the activity finishes.
        mContinueButton.setEnabled(false);
        mSavingProgressDialog.show();
        DatabaseTablesHelper.getUserDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mUserId)
                .updateChildren(userDetails, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError databaseError, DatabaseReference databaseReference) {
                        mSavingProgressDialog.dismiss();
                        if (databaseError == null) {
                            // Set only after a successful write, so the skip flag is never set for
                            // details that were not saved.
                            ConstantsHelper.setPrefsSkipWelcomePage(mContext, true);
                            goToEvent();
                        } else {
                            mContinueButton.setEnabled(true);
                            UiUtil.showToastMessage(mContext, "Sorry, your details could not be saved. Please try again.");
                        }
                    }
                });
    }

    /**
     * As SignInActivity routes: a single event opens its dashboard, several open the event list.
     */
    private void goToEvent() {
        // Exactly one id opens that event's dashboard. Zero ids, several ids or a null list open
        // the event list.
        if (mUserEventIds != null && mUserEventIds.size() == 1) {
            // Both branches record whether the user has a single event; only the single-event
            // branch stores the event id.
            ConstantsHelper.setPrefsSingleEventOnly(mContext, true);
            ConstantsHelper.setPrefsEventId(mContext, mUserEventIds.get(0));
            startActivity(DashboardActivity.newIntent(mContext));
        } else {
            ConstantsHelper.setPrefsSingleEventOnly(mContext, false);
            startActivity(EventsListActivity.newIntent(mContext));
        }
        // Finishing removes the welcome page, so back from the next screen does not return to it.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLoadingProgressDialog.dismiss();
        mSavingProgressDialog.dismiss();
    }
}

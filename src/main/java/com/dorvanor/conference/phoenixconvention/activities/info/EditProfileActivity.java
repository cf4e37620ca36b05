package com.dorvanor.conference.phoenixconvention.activities.info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.profile.UnlinkSocialMediaActivity;
import com.dorvanor.conference.phoenixconvention.helpers.AnimationUtil;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.themed.ThemedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the signed-in user's details and photo. Saving writes the details to the user's node and
 * uploads a newly chosen photo to users/<uid>/profile.jpg; unlinking a social account clears it
 * at once. Either way the application's current user is updated and the result is RESULT_OK.
 */
public class EditProfileActivity extends ThemedActivity {

    private static final int REQUEST_PICK_PHOTO = 1;
    private static final int REQUEST_UNLINK = 2;

    private User user;
    private String uid;
    private DatabaseReference userDatabaseReference;
    private Uri chosenPhotoUri;

    private ImageView imageProfilePhoto;
    private EditText editTextFirstName, editTextLastName, editTextPosition, editTextCompany,
            editTextEmail, editTextMobileNumber, editTextFacebook, editTextTwitter,
            editTextInstagram, editTextLinkedin;
    private Button buttonUnlinkFacebook, buttonUnlinkTwitter, buttonUnlinkLinkedin, buttonUnlinkInstagram;
    private Button buttonSave;
    private ProgressBar progressBar;

    public static Intent newIntent(Context context) {
        return new Intent(context, EditProfileActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        mToolbar = SystemUtils.setupToolbar(this, true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        user = ConferenceApplication.getInstance().getCurrentUser();
        uid = ConferenceApplication.getInstance().getFirebaseUser().getUid();
        user.setUserKey(uid);
        userDatabaseReference = DatabaseTablesHelper.getUserDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), uid);

        imageProfilePhoto = findViewById(R.id.image_profile_photo);
        editTextFirstName = findViewById(R.id.edit_text_first_name);
        editTextLastName = findViewById(R.id.edit_text_last_name);
        editTextPosition = findViewById(R.id.edit_text_position);
        editTextCompany = findViewById(R.id.edit_text_company);
        editTextEmail = findViewById(R.id.edit_text_email);
        editTextMobileNumber = findViewById(R.id.edit_text_mobile_number);
        editTextFacebook = findViewById(R.id.edit_text_facebook_id);
        editTextTwitter = findViewById(R.id.edit_text_twitter_screen_name);
        editTextInstagram = findViewById(R.id.edit_text_instagram_username);
        editTextLinkedin = findViewById(R.id.edit_text_linkedin_id);
        buttonUnlinkFacebook = findViewById(R.id.button_unlink_facebook);
        buttonUnlinkTwitter = findViewById(R.id.button_unlink_twitter);
        buttonUnlinkLinkedin = findViewById(R.id.button_unlink_linkedin);
        buttonUnlinkInstagram = findViewById(R.id.button_unlink_instagram);
        buttonSave = findViewById(R.id.button_save_profile);
        progressBar = findViewById(R.id.progress_bar);

        editTextFirstName.setText(user.getFirstName());
        editTextLastName.setText(user.getLastName());
        editTextPosition.setText(user.getPosition());
        editTextCompany.setText(user.getCompany());
        editTextEmail.setText(user.getEmail());
        editTextMobileNumber.setText(user.getContactNumber());
        editTextFacebook.setText(user.getFacebookId());
        editTextTwitter.setText(user.getTwitterScreenName());
        editTextInstagram.setText(user.getInstagramUsername());
        editTextLinkedin.setText(user.getLinkedinId());
        if (user.getImageUrl() != null) {
            UiUtil.loadImageCircle(this, user.getImageUrl(), R.drawable.img_profile_picture_placeholder_small, imageProfilePhoto, user.getImageOrientation());
        }

        setUnlinkButton(buttonUnlinkFacebook, user.getFacebookId(), UnlinkSocialMediaActivity.FB_LINK);
        setUnlinkButton(buttonUnlinkTwitter, user.getTwitterScreenName(), UnlinkSocialMediaActivity.TWITTER_LINK);
        setUnlinkButton(buttonUnlinkLinkedin, user.getLinkedinId(), UnlinkSocialMediaActivity.LINKED_IN_LINK);
        setUnlinkButton(buttonUnlinkInstagram, user.getInstagramUsername(), UnlinkSocialMediaActivity.INSTAGRAM_LINK);

        findViewById(R.id.button_change_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
                pickPhoto.setType("image/*");
                startActivityForResult(pickPhoto, REQUEST_PICK_PHOTO);
            }
        });
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
    }

    /**
     * The button is shown only for a linked account (a non-empty value) and asks for the unlink.
     */
    private void setUnlinkButton(Button button, String value, final int socialCode) {
        button.setVisibility(value != null && !value.isEmpty() ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditProfileActivity.this, UnlinkSocialMediaActivity.class);
                intent.putExtra("social_code", socialCode);
                startActivityForResult(intent, REQUEST_UNLINK);
                AnimationUtil.slideToLeftTransition(EditProfileActivity.this);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) return;
        if (requestCode == REQUEST_PICK_PHOTO && data.getData() != null) {
            chosenPhotoUri = data.getData();
            UiUtil.loadImageCircle(this, chosenPhotoUri, R.drawable.img_profile_picture_placeholder_small, imageProfilePhoto);
        } else if (requestCode == REQUEST_UNLINK) {
            unlink(data.getIntExtra("unlink", -1));
        }
    }

    /**
     * Clears the account in the user's node and in the current user.
     */
    private void unlink(int socialCode) {
        switch (socialCode) {
            case UnlinkSocialMediaActivity.FB_LINK:
                userDatabaseReference.child(User.FACEBOOK_ID).setValue("");
                user.setFacebookId("");
                editTextFacebook.setText("");
                buttonUnlinkFacebook.setVisibility(View.GONE);
                break;
            case UnlinkSocialMediaActivity.TWITTER_LINK:
                userDatabaseReference.child(User.TWITTER_SCREEN_NAME).setValue("");
                user.setTwitterScreenName("");
                editTextTwitter.setText("");
                buttonUnlinkTwitter.setVisibility(View.GONE);
                break;
            case UnlinkSocialMediaActivity.LINKED_IN_LINK:
                userDatabaseReference.child(User.LINKEDIN_ID).setValue("");
                user.setLinkedinId("");
                editTextLinkedin.setText("");
                buttonUnlinkLinkedin.setVisibility(View.GONE);
                break;
            case UnlinkSocialMediaActivity.INSTAGRAM_LINK:
                userDatabaseReference.child(User.INSTAGRAM_USERNAME).setValue("");
                user.setInstagramUsername("");
                editTextInstagram.setText("");
                buttonUnlinkInstagram.setVisibility(View.GONE);
                break;
            default:
                return;
        }
        ConferenceApplication.getInstance().setCurrentUser(user);
        setResult(Activity.RESULT_OK);
    }

    private void saveProfile() {
        buttonSave.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        final Map<String, Object> details = new HashMap<>();
        details.put(User.FIRST_NAME, editTextFirstName.getText().toString().trim());
        details.put(User.LAST_NAME, editTextLastName.getText().toString().trim());
        details.put(User.POSITION, editTextPosition.getText().toString().trim());
        details.put(User.COMPANY, editTextCompany.getText().toString().trim());
        details.put(User.EMAIL, editTextEmail.getText().toString().trim());
        details.put(User.CONTACT_NUMBER, editTextMobileNumber.getText().toString().trim());
        details.put(User.FACEBOOK_ID, editTextFacebook.getText().toString().trim());
        details.put(User.TWITTER_SCREEN_NAME, editTextTwitter.getText().toString().trim());
        details.put(User.INSTAGRAM_USERNAME, editTextInstagram.getText().toString().trim());
        details.put(User.LINKEDIN_ID, editTextLinkedin.getText().toString().trim());
        // A new photo is stored upright, so the old photo's rotation no longer applies.
        if (chosenPhotoUri != null) details.put(User.IMAGE_ORIENTATION, 0);

        userDatabaseReference.updateChildren(details)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        user.setFirstName((String) details.get(User.FIRST_NAME));
                        user.setLastName((String) details.get(User.LAST_NAME));
                        user.setPosition((String) details.get(User.POSITION));
                        user.setCompany((String) details.get(User.COMPANY));
                        user.setEmail((String) details.get(User.EMAIL));
                        user.setContactNumber((String) details.get(User.CONTACT_NUMBER));
                        user.setFacebookId((String) details.get(User.FACEBOOK_ID));
                        user.setTwitterScreenName((String) details.get(User.TWITTER_SCREEN_NAME));
                        user.setInstagramUsername((String) details.get(User.INSTAGRAM_USERNAME));
                        user.setLinkedinId((String) details.get(User.LINKEDIN_ID));
                        if (chosenPhotoUri != null) uploadPhoto();
                        else finishWithUser();
                    }
                })
                .addOnFailureListener(saveFailed);
    }

    private void uploadPhoto() {
        final StorageReference photoReference = StorageHelper.getStorageRefForUsers(
                ConferenceApplication.getInstance().getRootFirebaseStorage(), uid);
        photoReference.putFile(chosenPhotoUri)
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        photoReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                user.setImageOrientation(0);
                                user.setImageUrl(uri);
                                finishWithUser();
                            }
                        }).addOnFailureListener(saveFailed);
                    }
                })
                .addOnFailureListener(saveFailed);
    }

    private final OnFailureListener saveFailed = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            buttonSave.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            ToastUtil.makeToast(EditProfileActivity.this, "Oops, something went wrong please try again!");
        }
    };

    private void finishWithUser() {
        ConferenceApplication.getInstance().setCurrentUser(user);
        setResult(Activity.RESULT_OK);
        finish();
        AnimationUtil.slideToBottomTransition(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnimationUtil.slideToBottomTransition(this);
    }
}

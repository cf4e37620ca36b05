/*
 * Shows which social account the user is connected as and lets them ask to unlink it. The caller
 * passes one of the four link codes as the "social_code" extra. onCreate uses that code to choose
 * the toolbar title, the connection text and the unlink action. Pressing unlink returns RESULT_OK
 * with an intent whose "unlink" extra holds the same code, then finishes, and the caller acts on
 * it. An unrecognised code matches no branch, so the button does nothing and the texts keep their
 * layout defaults.
 */
package com.dorvanor.conference.phoenixconvention.activities.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.info.EditProfileActivity;
import com.dorvanor.conference.phoenixconvention.helpers.AnimationUtil;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.models.User;

public class UnlinkSocialMediaActivity extends AppCompatActivity {

    private Context mContext;
    private Toolbar mToolbar;
    private TextView mToolbarNormalTitleTextView, mToolbarCenterTitleTextView;
    private Button unlinkButton;
    private User mUser;
    private TextView textViewConnectionContent;
    /**
     * Addressed to EditProfileActivity but never started here. It only carries the "unlink" extra
     * back through setResult.
     */
    private Intent intent;
    private int chosenSocialAccount = -1;

    /**
     * These codes are shared with the caller through the "social_code" and "unlink" extras, so
     * their values must stay in step with it.
     */
    public static final int FB_LINK = 0,
    TWITTER_LINK = 1,
    LINKED_IN_LINK = 2,
    INSTAGRAM_LINK = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlink_social_media);
        mContext = this;
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);
        unlinkButton = findViewById(R.id.button_unlink);
        textViewConnectionContent = findViewById(R.id.textview_connection_message);
        mUser = ConferenceApplication.getInstance().getCurrentUser();
        String userFullName = mUser.getFirstName()+" "+mUser.getLastName();
        // A missing extra yields -1, which matches no case below.
        chosenSocialAccount = getIntent().getIntExtra("social_code",-1);
        intent = new Intent(mContext, EditProfileActivity.class);
        switch (chosenSocialAccount){
            case FB_LINK:
                setToolbarTitle(getString(R.string.label_facebook), false);
                // Each run of tabs, newlines or carriage returns collapses to one space. For
                // example, first name "Mary\nJo" with last name "Lee" gives "Mary Jo Lee".
                textViewConnectionContent.setText("Connected as "+userFullName.replaceAll("[\\t\\n\\r]+"," "));
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        intent.putExtra("unlink", FB_LINK);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            case TWITTER_LINK:
                // Twitter shows the stored screen name rather than the full name.
                textViewConnectionContent.setText("Connected as " + mUser.getTwitterScreenName());
                setToolbarTitle(getString(R.string.label_twitter), false);
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        intent.putExtra("unlink",TWITTER_LINK);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            case LINKED_IN_LINK:
                // LinkedIn uses the same cleaned full name as Facebook.
                textViewConnectionContent.setText("Connected as " + userFullName.replaceAll("[\\t\\n\\r]+"," "));
                setToolbarTitle(getString(R.string.label_linkedin), false);
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        intent.putExtra("unlink",LINKED_IN_LINK);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            case INSTAGRAM_LINK:
                // Instagram shows the stored username rather than the full name.
                textViewConnectionContent.setText("Connected as "+mUser.getInstagramUsername());
                setToolbarTitle(getString(R.string.label_instagram), false);
                unlinkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        intent.putExtra("unlink",INSTAGRAM_LINK);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-right animation is applied after the back navigation. The unlink paths call
        // finish() directly and so skip it.
        AnimationUtil.slideToRightTransition(this);
    }

    /**
     * Exactly one of the two title views shows text and the other is cleared, so the two titles
     * never overlap. Every call here passes false.
     */
    public void setToolbarTitle(String title, boolean isCentered) {
        if (isCentered) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

}

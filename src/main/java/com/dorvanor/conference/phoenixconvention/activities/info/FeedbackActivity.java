package com.dorvanor.conference.phoenixconvention.activities.info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.fragments.info.FeedbackFragment;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.themed.ThemedActivity;

/**
 * The evaluation form on its own screen, opened from the Info button on the event's last day.
 * Once the form is submitted the answered flag is stored and the screen closes.
 */
public class FeedbackActivity extends ThemedActivity
        implements FeedbackFragment.OnFeedbackFormSubmittedListener {

    public static Intent newIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        // The fragment's submit item needs this toolbar as the action bar. Its own title call
        // only reaches the dashboard, so the title is the layout's.
        mToolbar = SystemUtils.setupToolbar(this, true);
    }

    /**
     * FeedbackFragment shows its submit item as soon as its questions load, so it needs this
     * screen's options menu to exist first: it is added when that menu is first built (a restored
     * screen already holds it).
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, FeedbackFragment.newInstance(getString(R.string.label_feedback_form)))
                    .commitNow();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFeedbackFormSubmitted() {
        ConstantsHelper.setPrefsAnsweredFeedbackForm(this, true);
        finish();
    }
}

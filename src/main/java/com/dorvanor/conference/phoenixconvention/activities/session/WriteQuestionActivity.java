/*
 * Posts a typed question for the session passed in the launching intent. onCreate reads the
 * Session extra and finds the input and progress views. The submit menu item calls sendQuestion,
 * which checks the text, ignores further taps while a write is in flight, and pushes the question
 * as a new child of the session's questions in the current event. The completion listener hides
 * the progress bar, clears the in-flight flag, and either finishes with a slide transition or
 * shows an error toast and stays open so the user can retry.
 */
package com.dorvanor.conference.phoenixconvention.activities.session;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.AnimationUtil;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.EventSessionQuestion;
import com.dorvanor.conference.phoenixconvention.models.Session;
import com.dorvanor.conference.phoenixconvention.themed.ThemedActivity;

/**
 * Writes one question of the signed-in user under the session's questions, then closes with
 * RESULT_OK. The live Q&A shows it through its questions listener.
 */
public class WriteQuestionActivity extends ThemedActivity {

    /**
     * newIntent stores the Session under this key and onCreate reads it back, so both must use the
     * same key.
     */
    private static final String EXTRA_SESSION = "session";

    private Session session;
    private EditText questionEditText;
    private ProgressBar progressBar;
    /**
     * Set when a write starts and cleared in its completion listener; sendQuestion uses it to drop
     * submit taps while a write is pending.
     */
    private boolean isPostingQuestion = false;

    /**
     * onCreate reads the session with getParcelableExtra, so callers should launch through this
     * method so the session arrives as a Parcelable under EXTRA_SESSION.
     */
    public static Intent newIntent(Context context, Session session) {
        Intent intent = new Intent(context, WriteQuestionActivity.class);
        intent.putExtra(EXTRA_SESSION, session);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_question);

        // The session supplies the id in the database path that sendQuestion writes to.
        session = getIntent().getParcelableExtra(EXTRA_SESSION);

        mToolbar = SystemUtils.setupToolbar(this, true);
        questionEditText = findViewById(R.id.edit_text_question);
        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_submit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Submit posts the question; home, the toolbar's up arrow, behaves like back.
        if (item.getItemId() == R.id.item_submit) {
            sendQuestion();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendQuestion() {
        // Trimmed so that text of only spaces counts as empty: "   " becomes "" and shows the
        // empty-question toast without posting.
        String questionText = questionEditText.getText().toString().trim();
        if (questionText.isEmpty()) {
            UiUtil.showToastMessage(this, getString(R.string.sessions_error_empty_question));
            return;
        }
        // This comes after the empty test, so an empty tap still warns during a post. A tap on
        // valid text while a write is pending does nothing.
        if (isPostingQuestion) return;
        isPostingQuestion = true;
        progressBar.setVisibility(View.VISIBLE);

        EventSessionQuestion question = new EventSessionQuestion();
        // The asker is the signed-in user's uid, read at send time.
        question.setAskedBy(ConferenceApplication.getInstance().getFirebaseUser().getUid());
        question.setQuestion(questionText);

        // push() makes a child with a generated key, so each send adds a new question instead of
        // overwriting one. The stored value is the map from toMapPost.
        DatabaseTablesHelper.getEventSessionQuestionsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId(), session.getSessionId())
                .push()
                .setValue(question.toMapPost(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // Both outcomes reset the progress bar and the flag, so submit works again
                        // after a failure.
                        progressBar.setVisibility(View.GONE);
                        isPostingQuestion = false;
                        if (databaseError == null) {
                            setResult(RESULT_OK);
                            finish();
                            // Called after finish() so the exit animation applies to this activity
                            // closing.
                            AnimationUtil.slideToRightTransition(WriteQuestionActivity.this);
                        } else {
                            UiUtil.showToastMessage(WriteQuestionActivity.this,
                                    getString(R.string.sessions_error_send_question));
                        }
                    }
                });
    }
}

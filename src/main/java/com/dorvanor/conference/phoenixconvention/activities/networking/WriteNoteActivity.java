package com.dorvanor.conference.phoenixconvention.activities.networking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.themed.ThemedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Edits the signed-in user's private note on a favourite. The note is stored with the user's
 * networking data for the event and returned under "notes" with RESULT_OK.
 */
public class WriteNoteActivity extends ThemedActivity {

    public static final String NOTES = "notes";
    public static final String USER_KEY = "user_key";

    /**
     * event-participant-networking/<event id>/<uid>/notes/<favourite's uid> = the note
     */
    public static final String EVENT_PARTICIPANT_NETWORKING = "event-participant-networking";
    public static final String NOTES_NODE = "notes";

    private EditText editTextNote;
    private Button buttonSaveNote;

    public static Intent newIntent(Context context, String notes, String userKey) {
        Intent intent = new Intent(context, WriteNoteActivity.class);
        intent.putExtra(NOTES, notes);
        intent.putExtra(USER_KEY, userKey);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_note);
        mToolbar = SystemUtils.setupToolbar(this, true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        editTextNote = findViewById(R.id.edit_text_note);
        buttonSaveNote = findViewById(R.id.button_save_note);
        editTextNote.setText(getIntent().getStringExtra(NOTES));

        buttonSaveNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });
    }

    private void saveNote() {
        final String notes = editTextNote.getText().toString().trim();
        buttonSaveNote.setEnabled(false);
        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()
                .child(EVENT_PARTICIPANT_NETWORKING)
                .child(ConferenceApplication.getInstance().getEvent().getEventId())
                .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                .child(NOTES_NODE)
                .child(getIntent().getStringExtra(USER_KEY))
                .setValue(notes.isEmpty() ? null : notes)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        setResult(Activity.RESULT_OK, new Intent().putExtra(NOTES, notes));
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        buttonSaveNote.setEnabled(true);
                        ToastUtil.makeToast(WriteNoteActivity.this, "Oops, something went wrong please try again!");
                    }
                });
    }
}

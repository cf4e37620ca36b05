/*
 * Shows a list of polls, each row holding its own nested PollAnswersRecyclerAdapter for the answer
 * choices, with the row's ViewHolder acting as that nested adapter's PollAnswerListener. A tapped
 * answer flows from the nested row to onAnswerSelected, which asks for confirmation when the
 * poll's answer cannot be changed later, and then to voteOnPoll, which writes the vote to Firebase
 * Realtime Database. On success the holder updates the poll's counts and chosen flags in place and
 * pushes them back into the nested adapter; on failure it shows a toast. The change-vote button
 * reopens the answer choices of an answered, editable poll.
 */
package com.dorvanor.conference.phoenixconvention.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.models.polls.PollAnswers;
import com.dorvanor.conference.phoenixconvention.models.polls.PollObject;
import com.dorvanor.conference.phoenixconvention.views.CustomLinearLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PollRecyclerAdapter extends RecyclerView.Adapter<PollRecyclerAdapter.PollAnswersViewHolder> {
    private static final String TAG = PollRecyclerAdapter.class.getSimpleName();

    //Adapter variables
    private List<PollObject> data;
    private Context mContext;

    //Poll
    private PollAnswerListener pollAnswerListener;

    public interface PollAnswerListener {
        void pollAnswered();
    }

    /**
     * mContext must be an Activity: setData and clearData here, and setData on each nested
     * adapter, cast it.
     */
    public PollRecyclerAdapter(Context context, PollAnswerListener pollAnswerListener) {
        mContext = context;
        data = new ArrayList<>();
        this.pollAnswerListener = pollAnswerListener;
    }

    //Adapter methods
    public void setData(List<PollObject> list) {
        // Replaces the list on the calling thread and posts the full rebind to the UI thread.
        data = new ArrayList<>(list);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void addData(List<PollObject> list) {
        // Notifies directly, so this must run on the main thread.
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(PollObject object) {
        data.add(object);
        notifyDataSetChanged();
    }

    public void clearData() {
        // Emptied on the UI thread together with the notify, so rows bound meanwhile still find
        // their items.
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                data.clear();
                notifyDataSetChanged();
            }
        });
    }

    public void removeData(int position) {
        // position must be within 0..size-1, or ArrayList throws IndexOutOfBoundsException.
        data.remove(position);
        notifyItemRemoved(position);
    }

    public List<PollObject> getData() {
        // Returns the live list; onAnswerSelected and the vote path look polls up in this same
        // list by adapter position.
        return data;
    }

    @Override
    public PollAnswersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_specific_poll, parent, false);
        return new PollAnswersViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(PollAnswersViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class PollAnswersViewHolder extends RecyclerView.ViewHolder
            implements PollAnswersRecyclerAdapter.PollAnswerListener {

        private RecyclerView recyclerViewPollOptions;
        private PollAnswersRecyclerAdapter recyclerAdapter;
        /**
         * One-based poll number shown in the header.
         */
        private int currentPollCount;
        private int totalQuestionsCount;
        private Button changeVoteButton;
        private TextView textViewPollHeader;
        private TextView textViewPollQuestion;

        /**
         * Shown in place of the answer list while a vote is being written.
         */
        private ProgressBar progressBar;


        PollAnswersViewHolder(View itemView) {
            super(itemView);

            changeVoteButton = itemView.findViewById(R.id.button_change_vote);

            textViewPollHeader = itemView.findViewById(R.id.textview_poll_question_header);
            textViewPollQuestion = itemView.findViewById(R.id.textview_poll_question);
            recyclerViewPollOptions = itemView.findViewById(R.id.recycler_view_poll);
            progressBar = itemView.findViewById(R.id.progress_bar);

        }

        void bindViewHolderItems(PollObject pollObject) {
            // Position 0 is shown as "POLL QUESTION #1".
            currentPollCount = getAdapterPosition() + 1;
            totalQuestionsCount = getData().size();
            // A new nested adapter is made on every bind, so nothing from the poll this recycled
            // row showed before carries over.
            recyclerAdapter = null;
            // The nested adapter starts from the poll's stored total and answered flag, and this
            // holder receives its answer taps through the ViewHolder constructor.
            recyclerAdapter = new PollAnswersRecyclerAdapter(mContext, pollObject.getPollTotalAnswers(), pollObject.getPollAnswered(), this);
            // The nested setData also posts its notify through mContext as an Activity.
            recyclerAdapter.setData(pollObject.getPollAnswersList());

            recyclerViewPollOptions.setLayoutManager(new CustomLinearLayoutManager(mContext));
            recyclerViewPollOptions.setAdapter(recyclerAdapter);


            textViewPollHeader.setText("POLL QUESTION #" + currentPollCount);
            textViewPollQuestion.setText(pollObject.getPollObjectQuestion());

            // The change-vote button appears only for a poll already answered whose answer may
            // still be edited.
            if (pollObject.getPollAnswered() && pollObject.getAnswerEditable()) {
                changeVoteButton.setVisibility(View.VISIBLE);
            } else {
                changeVoteButton.setVisibility(View.GONE);
            }

            changeVoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides itself and flips the nested adapter back to unanswered, so every
                    // answer row shows its choice view again and can be tapped to vote anew; the
                    // full notify is needed because setAnswered does not notify.
                    changeVoteButton.setVisibility(View.GONE);

                    recyclerAdapter.setAnswered(false);
                    recyclerAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onAnswerSelected(final PollAnswers item) {
            // Looks up the poll by this row's current position in the outer list. A poll marked
            // not editable gets a confirmation dialog first, since the vote cannot be changed
            // afterwards; an editable poll is voted on at once.
            if (!data.get(getAdapterPosition()).getAnswerEditable()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

                dialog.setTitle("Poll");

                dialog.setMessage("Changes can't be made. Do you want to submit your answer now?");
                // Go back closes the dialog without voting.
                dialog.setNegativeButton("Go back",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                dialog.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Swaps the answer list for the progress bar until the write
                                // completes.
                                progressBar.setVisibility(View.VISIBLE);
                                recyclerViewPollOptions.setVisibility(View.GONE);

                                // The position is read again when Yes is tapped, so the poll is
                                // looked up by where this row is at that moment.
                                voteOnPoll(item, getData().get(getAdapterPosition()));
                            }
                        });
                dialog.show();
            } else {
                progressBar.setVisibility(View.VISIBLE);
                recyclerViewPollOptions.setVisibility(View.GONE);

                voteOnPoll(item, getData().get(getAdapterPosition()));
            }
        }

        private void voteOnPoll(final PollAnswers item, final PollObject pollObject) {
            // The vote is stored at event-participant-poll-answers/<eventId>/<userKey>/<pollKey>,
            // which needs the current event and current user set on ConferenceApplication.
            DatabaseReference answeredPollReference = FirebaseDatabase.getInstance().getReference()
                    .child("event-participant-poll-answers")
                    .child(ConferenceApplication.getInstance().getEvent().getEventId())
                    .child(ConferenceApplication.getInstance().getCurrentUser().getUserKey())
                    .child(pollObject.getPollObjectKey());

            // setValue replaces the whole node with this one-entry map, so a changed vote leaves
            // only the new answer key under the poll, e.g. {answerKeyB: true} replaces
            // {answerKeyA: true}.
            Map<String, Object> pollMap = new HashMap<>();
            pollMap.put(item.getPollAnswerKey(), true);
            answeredPollReference.setValue(pollMap)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The progress bar is hidden whether the write succeeded or failed.
                            progressBar.setVisibility(View.GONE);
                            if (task.isSuccessful()) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

                                dialog.setTitle("Success");
                                dialog.setMessage("Answer saved! Thank you for participating in the poll.");
                                dialog.setCancelable(true);
                                dialog.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                dialog.show();

                                // Only a poll not yet marked answered adds one to its total;
                                // changing a vote keeps the total.
                                if (!pollObject.getPollAnswered()) {
                                    pollObject.setPollAnswered(true);
                                    pollObject.setPollTotalAnswers(pollObject.getPollTotalAnswers() + 1);
                                }
                                // Moves the chosen mark and its count: the selected answer gains
                                // one unless it was already chosen, and a previously chosen other
                                // answer loses one. Example: A chosen with 5 votes, B with 3,
                                // total 8; choosing B gives A 4, B 4, total still 8. Choosing A
                                // again changes no counts.
                                for (PollAnswers pollAnswer : pollObject.getPollAnswersList()) {
                                    if (pollAnswer.getPollAnswerKey().equals(item.getPollAnswerKey())) {
                                        if (!pollAnswer.getChosenAnswer()) {
                                            pollAnswer.setPollTotalAnswers(pollAnswer.getPollTotalAnswers() + 1);
                                        }
                                        pollAnswer.setChosenAnswer(true);
                                    } else {
                                        if (pollAnswer.getChosenAnswer()) {
                                            pollAnswer.setPollTotalAnswers(pollAnswer.getPollTotalAnswers() - 1);
                                        }
                                        pollAnswer.setChosenAnswer(false);
                                    }
                                }
                                pollObject.setPollAnswered(true);
                                // The nested adapter is switched to results and given the updated
                                // answers and total; setData posts the rebind through the UI
                                // thread, so rows show the new percentages and tint.
                                recyclerAdapter.setAnswered(true);
                                recyclerAdapter.setData(pollObject.getPollAnswersList());
                                recyclerAdapter.setTotalAnswerCount(pollObject.getPollTotalAnswers());

                                recyclerViewPollOptions.setVisibility(View.VISIBLE);

                                // Reapplies the button rule from bind, now with the poll marked
                                // answered.
                                if (pollObject.getPollAnswered() && pollObject.getAnswerEditable()) {
                                    changeVoteButton.setVisibility(View.VISIBLE);
                                } else {
                                    changeVoteButton.setVisibility(View.GONE);
                                }
                            } else {
                                // On failure the local counts and answered flags stay as they
                                // were, and the answers show again for another try.
                                recyclerViewPollOptions.setVisibility(View.VISIBLE);
                                ToastUtil.makeToast(mContext, "Error on voting");
                                Log.e("TAG", "Error on voting", task.getException());
                            }
                        }
                    });
        }
    }

}

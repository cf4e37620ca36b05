/*
 * Lists the answer choices of one poll and switches each row between a tappable answer view and a
 * result view showing the answer's share of all votes. The answered flag and the total answer
 * count are held by the adapter and read by every row at bind time, so a caller that changes them
 * must notify the adapter afterwards, as PollRecyclerAdapter does. Taps on an answer row go to the
 * PollAnswerListener given at construction, while taps on a result row show a dialog saying the
 * poll is already answered. Items are supplied through setData, addData, clearData or removeData.
 */
package com.dorvanor.conference.phoenixconvention.adapters.recycleradapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.models.polls.PollAnswers;
import com.dorvanor.conference.phoenixconvention.themed.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.List;

public class PollAnswersRecyclerAdapter extends RecyclerView.Adapter<PollAnswersRecyclerAdapter.PollAnswersViewHolder> {
    private static final String TAG = PollAnswersRecyclerAdapter.class.getSimpleName();

    //Adapter variables
    private List<PollAnswers> data;
    private Context mContext;

    //Poll
    private Boolean isAnswered = false;
    /**
     * Receives the tapped answer; comes from the Fragment or ViewHolder passed to the constructor.
     */
    private PollAnswerListener pollAnswerListener;
    /**
     * Denominator of every row's percentage; getPercentage unboxes it, so it must not be null when
     * rows are bound.
     */
    private Long totalAnswerCount = 0L;

    /**
     * Called with the tapped answer while rows show the answer choices, since the answer container
     * is hidden once answered.
     */
    public interface PollAnswerListener {
        void onAnswerSelected(PollAnswers item);
    }

    public PollAnswersRecyclerAdapter(Context context, Long totalAnswerCount, Boolean answered, Fragment fragment) {
        mContext = context;
        data = new ArrayList<>();
        // The fragment must implement PollAnswerListener, otherwise this cast throws
        // ClassCastException.
        pollAnswerListener = (PollAnswerListener) fragment;
        this.totalAnswerCount = totalAnswerCount;
        isAnswered = answered;
    }

    public PollAnswersRecyclerAdapter(Context context, Long totalAnswerCount, Boolean answered, RecyclerView.ViewHolder viewHolder) {
        mContext = context;
        data = new ArrayList<>();
        // Same as the Fragment constructor, but the listener is a row ViewHolder;
        // PollRecyclerAdapter passes its own row holder here.
        pollAnswerListener = (PollAnswerListener) viewHolder;
        this.totalAnswerCount = totalAnswerCount;
        isAnswered = answered;
    }

    public Long getTotalAnswerCount() {
        return totalAnswerCount;
    }

    public void setTotalAnswerCount(Long totalAnswers) {
        this.totalAnswerCount = totalAnswers;
    }

    public Boolean getAnswered() {
        return isAnswered;
    }

    public void setAnswered(Boolean answered) {
        // Does not notify; call notifyDataSetChanged or setData afterwards for rows to switch
        // containers.
        isAnswered = answered;
    }

    //Adapter methods
    public void setData(List<PollAnswers> list) {
        // Copies the list and posts the notify to the UI thread of mContext, which must be an
        // Activity.
        data = new ArrayList<>(list);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public void addData(List<PollAnswers> list) {
        // Notifies directly, so this must run on the main thread.
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(PollAnswers object) {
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

    public List<PollAnswers> getData() {
        return data;
    }

    @Override
    public PollAnswersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poll_answers, parent, false);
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

    class PollAnswersViewHolder extends RecyclerView.ViewHolder {

        //Containers
        LinearLayout layoutPollAnswers;
        LinearLayout layoutPollResult;

        //Poll layout views
        TextView textViewPollIndicator;
        TextView textViewPollAnswer;

        //Poll result views
        TextView textViewPollIndicatorAnswered;
        TextView textViewPollAnswerResult;
        TextView textViewPollAnswerAnswered;


        PollAnswersViewHolder(View itemView) {
            super(itemView);

            //Containers
            layoutPollAnswers = itemView.findViewById(R.id.layout_poll_answer);

            //Poll layout views
            textViewPollIndicator = itemView.findViewById(R.id.textview_poll_indicator);
            textViewPollAnswer = itemView.findViewById(R.id.textview_poll_answer);

            //Poll result containers and views
            layoutPollResult = itemView.findViewById(R.id.layout_poll_answer_result);
            textViewPollIndicatorAnswered = itemView.findViewById(R.id.textview_poll_indicator_answered);
            textViewPollAnswerResult = itemView.findViewById(R.id.textview_poll_answer_result);
            textViewPollAnswerAnswered = itemView.findViewById(R.id.textview_poll_answer_value);


        }

        void bindViewHolderItems(final PollAnswers answer) {
            layoutPollAnswers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looks up the item by the position at click time, not the one captured at
                    // bind. A tap while the list is being updated has no position and is ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    pollAnswerListener
                            .onAnswerSelected(getData().get(getAdapterPosition()));
                }
            });

            // Labels the first 26 rows with the ConstantsHelper.alphabet entry at their position
            // plus a dot; from position 26 on, the one-based number is used instead, so position
            // 26 reads "27.".
            if (getAdapterPosition() < 26) {
                textViewPollIndicator.setText(ConstantsHelper.alphabet[getAdapterPosition()] + ".");
                textViewPollIndicatorAnswered.setText(ConstantsHelper.alphabet[getAdapterPosition()] + ".");
            } else {
                int positionPlusOne = getAdapterPosition() + 1;
                textViewPollIndicator.setText(positionPlusOne + ".");
                textViewPollIndicatorAnswered.setText(positionPlusOne + ".");
            }

            // The same answer text goes into both containers, so switching the answered flag needs
            // only a visibility change.
            textViewPollAnswer.setText(answer.getPollAnswerValue());
            textViewPollAnswerAnswered.setText(answer.getPollAnswerValue());
            // Percent of the total vote for this answer, computed by getPercentage from the
            // adapter-wide total.
            textViewPollAnswerResult
                    .setText(getPercentage(answer.getPollTotalAnswers()));

            // Both branches set both containers, so a recycled row never keeps the visibility of
            // its earlier state.
            if (isAnswered) {
                layoutPollAnswers.setVisibility(View.GONE);
                layoutPollResult.setVisibility(View.VISIBLE);
            } else {
                layoutPollResult.setVisibility(View.GONE);
                layoutPollAnswers.setVisibility(View.VISIBLE);
            }

            // The chosen answer is tinted with the theme color; other rows copy the colors of the
            // plain answer and indicator views, so a recycled row loses an earlier tint.
            if (answer.getChosenAnswer()) {
                ThemeUtil.changeTextViewColor(ThemeUtil.getInstance(mContext), textViewPollAnswerAnswered);
                ThemeUtil.changeTextViewColor(ThemeUtil.getInstance(mContext), textViewPollAnswerResult);
                ThemeUtil.changeTextViewColor(ThemeUtil.getInstance(mContext), textViewPollIndicatorAnswered);
            } else {
                textViewPollAnswerAnswered.setTextColor(textViewPollAnswer.getTextColors());
                textViewPollAnswerResult.setTextColor(textViewPollAnswer.getTextColors());
                textViewPollIndicatorAnswered.setTextColor(textViewPollIndicator.getTextColors());
            }


            // Result rows are visible only when answered, so this dialog is the response to
            // tapping after voting.
            layoutPollResult.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

                    dialog.setTitle("Oops!");
                    dialog.setMessage("You already answered this poll.");
                    dialog.setCancelable(true);
                    dialog.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                }

            });

        }

        /**
         * Returns the answer's share of the adapter's total as a whole-number percent string.
         */
        private String getPercentage(Long currentPollItemTotalCount) {
            float currentAnswerCount = currentPollItemTotalCount;
            float totalAnswerCount = PollAnswersRecyclerAdapter.this.totalAnswerCount;

            // For 3 of 12 votes this gives 300 / 12 = 25.0, formatted as "25%"; 2 of 3 gives 66.67
            // and rounds to "67%".
            float percentage = ((currentAnswerCount * 100) / totalAnswerCount);
            // A zero total gives Infinity, or NaN when the answer count is also zero, and a count
            // above the total would exceed 100; each of these shows "0%".
            if (Float.isInfinite(percentage) ||
                    Float.isNaN(percentage) ||
                    currentAnswerCount > totalAnswerCount) {
                Log.d(TAG, "Computing from total answer of: " + currentPollItemTotalCount);
                percentage = 0;
            }
            return String.format("%.0f%%", percentage);
        }

    }

}

/*
 * Shows a session's questions in a RecyclerView, one row per question with its text, author name,
 * like count and a heart. setData replaces the shown copy and removeData drops one question by id.
 * A heart tap calls the OnQuestionInteractionCallbacks. Then, when isUserParticipating is true, it
 * flips the question's liked state and count in place and redraws that row. Each bind also runs
 * updateUIElements to recolor the author name with the ThemeUtil given at construction.
 */
package com.dorvanor.conference.phoenixconvention.adapters.recycleradapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.fragments.session.SessionDetailsFragment;
import com.dorvanor.conference.phoenixconvention.models.EventSessionQuestion;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.themed.ThemedViewHolder;
import com.dorvanor.conference.phoenixconvention.themed.utils.ThemeUtil;

import java.util.ArrayList;

/**
 * The questions of a session's live Q&A: text, author, likes and a like toggle. The like and
 * unlike writes are left to the callbacks; the row shows the new state at once when the parent
 * SessionDetailsFragment says the user participates (the callbacks then write it).
 */
public class SessionLiveQuestionsAdapter extends RecyclerView.Adapter<SessionLiveQuestionsAdapter.QuestionViewHolder> {

    /**
     * Called on a heart tap with the tapped question; which method runs depends on its liked state
     * before the tap.
     */
    public interface OnQuestionInteractionCallbacks {
        void likeQuestion(EventSessionQuestion eventSessionQuestion);

        void unlikeQuestion(EventSessionQuestion eventSessionQuestion);
    }

    private Context mContext;
    private Fragment mParentFragment;
    private OnQuestionInteractionCallbacks mListener;
    private ThemeUtil mThemeUtil;
    private ArrayList<EventSessionQuestion> mQuestions = new ArrayList<>();

    public SessionLiveQuestionsAdapter(Context context, Fragment parentFragment,
                                       OnQuestionInteractionCallbacks listener, ThemeUtil themeUtil) {
        mContext = context;
        mParentFragment = parentFragment;
        mListener = listener;
        mThemeUtil = themeUtil;
    }

    /**
     * Shows a copy of the given list, in its order.
     */
    public void setData(ArrayList<EventSessionQuestion> questions) {
        mQuestions = new ArrayList<>(questions);
        notifyDataSetChanged();
    }

    /**
     * Removes the question with the same id, if shown.
     */
    public void removeData(EventSessionQuestion question) {
        // Matches by question id and stops at the first match; the break also avoids reading on
        // after the removal has shifted the indices.
        for (int i = 0; i < mQuestions.size(); i++) {
            if (mQuestions.get(i).getQuestionId().equals(question.getQuestionId())) {
                mQuestions.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    @NonNull
    @Override
    public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_session_question, parent, false);
        return new QuestionViewHolder(itemView, mThemeUtil);
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionViewHolder holder, int position) {
        // updateUIElements runs after bind on every bind, so a reused row gets the theme color
        // again.
        holder.bind(mQuestions.get(position));
        holder.updateUIElements();
    }

    @Override
    public int getItemCount() {
        return mQuestions.size();
    }

    private boolean isUserParticipating() {
        // True when the parent is not a SessionDetailsFragment; otherwise the fragment's
        // isUserParticipating field, read anew on every tap.
        return !(mParentFragment instanceof SessionDetailsFragment)
                || ((SessionDetailsFragment) mParentFragment).isUserParticipating;
    }

    class QuestionViewHolder extends ThemedViewHolder {
        private TextView mQuestionText, mAuthorText, mLikesText;
        private ImageButton mLikeButton;

        QuestionViewHolder(View itemView, ThemeUtil themeUtil) {
            super(itemView, themeUtil);
            mQuestionText = itemView.findViewById(R.id.text_question);
            mAuthorText = itemView.findViewById(R.id.text_question_author);
            mLikesText = itemView.findViewById(R.id.text_question_likes);
            mLikeButton = itemView.findViewById(R.id.image_button_like);
        }

        void bind(final EventSessionQuestion question) {
            mQuestionText.setText(question.getQuestion());
            User author = question.getAuthor();
            mAuthorText.setText(author != null ? author.getFirstName() + " " + author.getLastName() : "");
            mLikesText.setText(String.valueOf(question.getTotalLikes()));
            // The heart is set on every bind from isLiked, so a reused row does not keep the state
            // of the question it showed before.
            mLikeButton.setImageResource(question.isLiked()
                    ? R.drawable.ic_heart_favorite_large : R.drawable.ic_heart_unfavorite_large);

            mLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callbacks run first and see the question's state from before the tap.
                    if (question.isLiked()) {
                        mListener.unlikeQuestion(question);
                    } else {
                        mListener.likeQuestion(question);
                    }
                    if (isUserParticipating()) {
                        // Example: an unliked question with 4 likes calls likeQuestion, then
                        // becomes liked with 5; unliking a liked one with 5 calls unlikeQuestion
                        // and leaves 4. Without participation nothing changes here.
                        question.setLiked(!question.isLiked());
                        question.setTotalLikes(question.getTotalLikes() + (question.isLiked() ? 1 : -1));
                        // getAdapterPosition gives the row's current place, which may differ from
                        // its bind position after removals.
                        notifyItemChanged(getAdapterPosition());
                    }
                }
            });
        }

        @Override
        public void updateUIElements() {
            ThemeUtil.changeTextViewColor(mThemeUtil, mAuthorText);
        }
    }
}

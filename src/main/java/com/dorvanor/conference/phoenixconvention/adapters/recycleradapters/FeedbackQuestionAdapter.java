/*
 * Shows feedback questions as rating, multiple-choice or free-text cards and stores each answer
 * directly on its question object. The adapter keeps the questions ordered by category. On each
 * bind, a view holder clears whatever the recycled view last showed, shows a category header only
 * where the category differs from the previous item, and sets up the input that matches the
 * question type. Rating clicks, choice clicks and comment edits all write into the objects held in
 * mQuestions. getEventFeedbackQuestions() returns that list, and areAllQuestionsAnswered() checks
 * it.
 */
package com.dorvanor.conference.phoenixconvention.adapters.recycleradapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.models.EventFeedbackQuestion;
import com.dorvanor.conference.phoenixconvention.themed.ThemedViewHolder;
import com.dorvanor.conference.phoenixconvention.themed.utils.ThemeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackQuestionAdapter extends RecyclerView.Adapter<FeedbackQuestionAdapter.FeedbackQuestionViewHolder> {

    // Member variables
    private Context mContext;
    /**
     * Questions in display order, sorted by category. Holders look items up by adapter position
     * and write answers into these same objects.
     */
    private ArrayList<EventFeedbackQuestion> mQuestions;
    /**
     * Adapter positions where a category header was shown, added as items are bound. The
     * contains() checks stop a rebind from adding a position twice.
     */
    private ArrayList<Integer> mHeaderStartPositions;
    private final ThemeUtil mThemeUtil;

    // Tag
    private static final String TAG = FeedbackQuestionAdapter.class.getSimpleName();

    /**
     * Sorts the given list in place and then keeps that same list. The caller's list is therefore
     * reordered and later carries the user's answers. Collections.sort is stable, so questions
     * within one category keep their input order.
     */
    public FeedbackQuestionAdapter(Context mContext, ArrayList<EventFeedbackQuestion> questions, ThemeUtil themeUtil) {
        this.mContext = mContext;
        sortData(questions);
        this.mQuestions = questions;
        this.mThemeUtil = themeUtil;
        mHeaderStartPositions = new ArrayList<>();
    }

    @Override
    public FeedbackQuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_feedback_question, parent, false);
        return new FeedbackQuestionViewHolder(view);
    }

    /**
     * The count comes only from mQuestions. Category headers are shown inside question rows, not
     * as separate items.
     */
    @Override
    public int getItemCount() {
        return mQuestions.size();
    }

    /**
     * Unlike the constructor, this sorts the caller's list in place and then copies it. Answers
     * entered afterwards land in the copy, not in the list passed in. notifyDataSetChanged()
     * rebinds every visible holder against the new list.
     */
    public void setData(List<EventFeedbackQuestion> questions) {
        sortData(questions);
        this.mQuestions = new ArrayList<>(questions);

        // Update view
        notifyDataSetChanged();
    }

    /**
     * Uses String.compareTo, which is case-sensitive and orders by character code. For example,
     * "Venue" sorts before "food" because 'V' has a lower code than 'f'.
     */
    private void sortData(List<EventFeedbackQuestion> source) {
        // Sort comparison based on category
        Collections.sort(source, new Comparator<EventFeedbackQuestion>() {
            @Override
            public int compare(EventFeedbackQuestion dataOne, EventFeedbackQuestion dataTwo) {
                return dataOne.getCategory().compareTo(dataTwo.getCategory());
            }
        });
    }

    /**
     * The position argument is only range-checked here; bindViewHolderItems() reads the holder's
     * own getAdapterPosition() instead.
     */
    @Override
    public void onBindViewHolder(FeedbackQuestionAdapter.FeedbackQuestionViewHolder holder, int position) {
        if (position < mQuestions.size()) {
            holder.bindViewHolderItems();
        }
    }

    /**
     * Returns false for a null or empty list. Otherwise every question must pass the check for its
     * type. A rating must be non-null and above zero, so 0 counts as unanswered. A multiple_choice
     * needs a choice that is not blank after trimming, so "  " fails. Any other type needs a
     * non-blank comment. Rating values above 5, such as 7, still pass here.
     */
    public boolean areAllQuestionsAnswered() {
        if (mQuestions != null && !mQuestions.isEmpty()) {
            for (EventFeedbackQuestion question : mQuestions) {
                if (question.getType().equalsIgnoreCase("rating")) {
                    if (question.getRating() == null || question.getRating() <= 0) {
                        return false;
                    }
                } else if (question.getType().equalsIgnoreCase("multiple_choice")) {
                    if (question.getChoice() == null || question.getChoice().trim().isEmpty()) {
                        return false;
                    }
                } else {
                    if (question.getComment() == null || question.getComment().trim().isEmpty()) {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the adapter's own list, not a copy, so it reflects every answer entered so far.
     */
    public ArrayList<EventFeedbackQuestion> getEventFeedbackQuestions() {
        return mQuestions;
    }

    /**
     * The holder is its own click listener for the five rating buttons. Its onClick() is also how
     * a stored rating is redrawn during binding.
     */
    class FeedbackQuestionViewHolder extends ThemedViewHolder implements View.OnClickListener {

        // UI Members
        private TextView mQuestionCategoryHeaderText;
        private TextView mQuestionNumberText;
        private TextView mQuestionText;
        private LinearLayout mRatingLinearLayout;
        private LinearLayout mRatingOneButtonLinearLayout;
        private TextView mRatingOneText;
        private TextView mRatingOneLabel;
        private LinearLayout mRatingTwoButtonLinearLayout;
        private TextView mRatingTwoText;
        private TextView mRatingTwoLabel;
        private LinearLayout mRatingThreeButtonLinearLayout;
        private TextView mRatingThreeText;
        private TextView mRatingThreeLabel;
        private LinearLayout mRatingFourButtonLinearLayout;
        private TextView mRatingFourText;
        private TextView mRatingFourLabel;
        private LinearLayout mRatingFiveButtonLinearLayout;
        private TextView mRatingFiveText;
        private TextView mRatingFiveLabel;
        private LinearLayout mCommentsLinearLayout;
        private EditText mCommentsSuggestionsEditText;
        private LinearLayout mMultipleChoicesLinearLayout;

        /**
         * Choice text views for the question currently bound. Clicking a choice uses this list to
         * restore the plain text colour on its siblings.
         */
        private ArrayList<TextView> tvOptions = new ArrayList<>();

        /**
         * Set while resetUi() empties the comment field, so that clearing does not save an empty
         * comment to the question being bound.
         */
        private boolean isClearingComment;

        /**
         * Looks up every child view once per holder. It also registers listeners that stay with
         * the holder across rebinds, which is why they read the position at event time.
         */
        FeedbackQuestionViewHolder(View itemView) {
            super(itemView, mThemeUtil);

            mQuestionCategoryHeaderText = itemView.findViewById(R.id.text_question_category_header);
            mQuestionNumberText = itemView.findViewById(R.id.text_question_number);
            mQuestionText = itemView.findViewById(R.id.text_question);
            mRatingLinearLayout = itemView.findViewById(R.id.linear_layout_rating);
            mRatingOneButtonLinearLayout = itemView.findViewById(R.id.linear_layout_button_rating_1);
            mRatingOneText = itemView.findViewById(R.id.text_rating_value_1);
            mRatingOneLabel = itemView.findViewById(R.id.text_rating_label_1);
            mRatingTwoButtonLinearLayout = itemView.findViewById(R.id.linear_layout_button_rating_2);
            mRatingTwoText = itemView.findViewById(R.id.text_rating_value_2);
            mRatingTwoLabel = itemView.findViewById(R.id.text_rating_label_2);
            mRatingThreeButtonLinearLayout = itemView.findViewById(R.id.linear_layout_button_rating_3);
            mRatingThreeText = itemView.findViewById(R.id.text_rating_value_3);
            mRatingThreeLabel = itemView.findViewById(R.id.text_rating_label_3);
            mRatingFourButtonLinearLayout = itemView.findViewById(R.id.linear_layout_button_rating_4);
            mRatingFourText = itemView.findViewById(R.id.text_rating_value_4);
            mRatingFourLabel = itemView.findViewById(R.id.text_rating_label_4);
            mRatingFiveButtonLinearLayout = itemView.findViewById(R.id.linear_layout_button_rating_5);
            mRatingFiveText = itemView.findViewById(R.id.text_rating_value_5);
            mRatingFiveLabel = itemView.findViewById(R.id.text_rating_label_5);
            mCommentsLinearLayout = itemView.findViewById(R.id.linear_layout_comments);
            mCommentsSuggestionsEditText = itemView.findViewById(R.id.edit_text_comments_suggestions);
            // Tints the comment field's background with the app's primary colour, using SRC_IN.
            mCommentsSuggestionsEditText.getBackground().setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            mMultipleChoicesLinearLayout = itemView.findViewById(R.id.linear_layout_multiple_choices);

            // Register listeners
            mRatingOneButtonLinearLayout.setOnClickListener(this);
            mRatingTwoButtonLinearLayout.setOnClickListener(this);
            mRatingThreeButtonLinearLayout.setOnClickListener(this);
            mRatingFourButtonLinearLayout.setOnClickListener(this);
            mRatingFiveButtonLinearLayout.setOnClickListener(this);
            mCommentsSuggestionsEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This writes every text change back to the question at the holder's current
                    // position. It also runs when bind code sets the text below, but not for the
                    // clear() in resetUi().
                    if (isClearingComment) return;
                    mQuestions.get(getAdapterPosition()).setComment(s.toString());
                }
            });
        }

        /**
         * The order matters here. resetUi() must run first, because a recycled holder still shows
         * the previous question's rating, choices and comment. Clearing that state also lets the
         * onClick() reached through callOnClick() get past its isSelected() check.
         */
        void bindViewHolderItems() {
            // Update UI elements for the current theme
            updateUIElements();

            resetUi();

            EventFeedbackQuestion currentEventFeedbackQuestion = mQuestions.get(getAdapterPosition());
            Log.d(TAG, "Current question " + (getAdapterPosition() + 1) + ": " + currentEventFeedbackQuestion.toString());

            // Update question category
            if (currentEventFeedbackQuestion.getCategory() != null && !currentEventFeedbackQuestion.getCategory().isEmpty()) {
                mQuestionCategoryHeaderText.setText(currentEventFeedbackQuestion.getCategory());
                if (getAdapterPosition() > 0) {
                    EventFeedbackQuestion prevQuestion = mQuestions.get(getAdapterPosition() - 1);
                    if (currentEventFeedbackQuestion.getCategory().equalsIgnoreCase(prevQuestion.getCategory())) {
                        mQuestionCategoryHeaderText.setVisibility(View.GONE);
                    } else {
                        if (!mHeaderStartPositions.contains(getAdapterPosition())) {
                            mHeaderStartPositions.add(getAdapterPosition());
                        }

                        mQuestionCategoryHeaderText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!mHeaderStartPositions.contains(getAdapterPosition())) {
                        mHeaderStartPositions.add(getAdapterPosition());
                    }

                    mQuestionCategoryHeaderText.setVisibility(View.VISIBLE);
                }
            } else {
                mQuestionCategoryHeaderText.setVisibility(View.GONE);
            }

            mQuestionText.setText(currentEventFeedbackQuestion.getQuestion());

            if (currentEventFeedbackQuestion.getType().equalsIgnoreCase("rating")) {
                // Rating
                mRatingLinearLayout.setVisibility(View.VISIBLE);
                mCommentsLinearLayout.setVisibility(View.GONE);
                mMultipleChoicesLinearLayout.setVisibility(View.GONE);

                // A null rating leaves all five buttons unselected after the reset.
                if (currentEventFeedbackQuestion.getRating() != null) {
                    // Each known rating re-clicks its button, so onClick() applies the same
                    // highlight and tint as a user tap. It also stores the rating again, parsed
                    // from that button's value text.
                    switch (currentEventFeedbackQuestion.getRating()) {
                        case 1:
                            mRatingOneButtonLinearLayout.callOnClick();
                            break;
                        case 2:
                            mRatingTwoButtonLinearLayout.callOnClick();
                            break;
                        case 3:
                            mRatingThreeButtonLinearLayout.callOnClick();
                            break;
                        case 4:
                            mRatingFourButtonLinearLayout.callOnClick();
                            break;
                        case 5:
                            mRatingFiveButtonLinearLayout.callOnClick();
                            break;
                        // A rating outside 1 to 5 shows no selection.
                        default:
                            resetRatingsUi();
                            break;
                    }
                }
            } else if (currentEventFeedbackQuestion.getType().equalsIgnoreCase("multiple_choice")) {
                // Multiple choice
                mMultipleChoicesLinearLayout.setVisibility(View.VISIBLE);
                mCommentsLinearLayout.setVisibility(View.GONE);
                mRatingLinearLayout.setVisibility(View.GONE);

                // The options string is expected to be a JSON array of objects, each with a "name"
                // field that supplies the choice text.
                String choices = currentEventFeedbackQuestion.getOptions();

                try {
                    JSONArray arrayMultipleChoices = new JSONArray(choices);

                    for (int i = 0; i < arrayMultipleChoices.length(); i++) {
                        JSONObject objectMultipleChoices = (JSONObject) arrayMultipleChoices.get(i);
                        // Each choice row is inflated into the choices container without being
                        // attached. It is added once its text and listener are set.
                        View view = LayoutInflater.from(mContext).inflate(R.layout.item_feedback_form_choices,
                                mMultipleChoicesLinearLayout, false);

                        TextView tvChoice = view.findViewById(R.id.tvFeedBack_ChoiceItem);
                        tvOptions.add(tvChoice);
                        tvChoice.setText(objectMultipleChoices.get("name").toString());
                        // A choice stored earlier is highlighted again when the question is rebound.
                        if (tvChoice.getText().toString().equals(currentEventFeedbackQuestion.getChoice())) {
                            tvChoice.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());
                        }

                        // The listener captures this question object rather than looking it up by
                        // position. A tap records the choice on the question that was bound when
                        // the row was built.
                        tvChoice.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentEventFeedbackQuestion.setChoice(tvChoice.getText().toString());

                                // Reset all first
                                for (TextView optionChoice : tvOptions) {
                                    optionChoice.setTextColor(mContext.getResources().getColor(R.color.colorText));
                                }

                                tvChoice.setTextColor(mThemeUtil.getPrefsEventPrimaryColor());
                            }
                        });

                        mMultipleChoicesLinearLayout.addView(view);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Comment / Suggestion
                mCommentsLinearLayout.setVisibility(View.VISIBLE);
                mRatingLinearLayout.setVisibility(View.GONE);
                mMultipleChoicesLinearLayout.setVisibility(View.GONE);

                // A null comment leaves the field empty after resetUi(). setText() fires the
                // watcher, which writes the same text back to the question.
                if (currentEventFeedbackQuestion.getComment() != null) {
                    mCommentsSuggestionsEditText.setText(currentEventFeedbackQuestion.getComment());
                }
            }
        }

        /**
         * Numbers a question relative to the latest recorded header at or before it. The loop
         * stops at the first start position past adapterPosition. For example, with headers
         * recorded at 0 and 3, position 4 gives 4 - 3 + 1 = 2, and position 2 gives 2 - 0 + 1 = 3.
         * With no headers recorded, the number is simply the position plus one.
         */
        int determineQuestionNumber(int adapterPosition) {
            if (mHeaderStartPositions.isEmpty()) {
                return adapterPosition + 1;
            } else {
                int startIndex = 0;
                for (Integer index : mHeaderStartPositions) {
                    if (index > adapterPosition) {
                        break;
                    }

                    startIndex = index;
                }

                return adapterPosition - startIndex + 1;
            }
        }

        /**
         * Tapping the already selected button does nothing, so a rating cannot be cleared by
         * tapping it again. Any other button first clears all five, leaving at most one selected.
         */
        @Override
        public void onClick(View view) {
            if (view.isSelected()) return;

            resetRatingsUi();
            EventFeedbackQuestion question = mQuestions.get(getAdapterPosition());

            // Logged before setRating(), so this shows the previous rating.
            Log.d(TAG, "Rated " + question.getRating() + " to question " + getAdapterPosition());
            if (view.getId() == mRatingOneButtonLinearLayout.getId()) {
                mRatingOneButtonLinearLayout.setSelected(true);
                mRatingOneLabel.setVisibility(View.VISIBLE);
                mRatingOneText.setSelected(true);

                ThemeUtil.tintDrawableColor(mRatingOneText.getBackground(), mThemeUtil.getPrefsEventPrimaryColor());
                // The stored rating is parsed from the button's displayed value text, not taken
                // from its index.
                question.setRating(Integer.parseInt(mRatingOneText.getText().toString()));
            } else if (view.getId() == mRatingTwoButtonLinearLayout.getId()) {
                mRatingTwoButtonLinearLayout.setSelected(true);
                mRatingTwoLabel.setVisibility(View.VISIBLE);
                mRatingTwoText.setSelected(true);

                ThemeUtil.tintDrawableColor(mRatingTwoText.getBackground(), mThemeUtil.getPrefsEventPrimaryColor());
                question.setRating(Integer.parseInt(mRatingTwoText.getText().toString()));
            } else if (view.getId() == mRatingThreeButtonLinearLayout.getId()) {
                mRatingThreeButtonLinearLayout.setSelected(true);
                mRatingThreeLabel.setVisibility(View.VISIBLE);
                mRatingThreeText.setSelected(true);

                ThemeUtil.tintDrawableColor(mRatingThreeText.getBackground(), mThemeUtil.getPrefsEventPrimaryColor());
                question.setRating(Integer.parseInt(mRatingThreeText.getText().toString()));
            } else if (view.getId() == mRatingFourButtonLinearLayout.getId()) {
                mRatingFourButtonLinearLayout.setSelected(true);
                mRatingFourLabel.setVisibility(View.VISIBLE);
                mRatingFourText.setSelected(true);

                ThemeUtil.tintDrawableColor(mRatingFourText.getBackground(), mThemeUtil.getPrefsEventPrimaryColor());
                question.setRating(Integer.parseInt(mRatingFourText.getText().toString()));
            } else if (view.getId() == mRatingFiveButtonLinearLayout.getId()) {
                mRatingFiveButtonLinearLayout.setSelected(true);
                mRatingFiveLabel.setVisibility(View.VISIBLE);
                mRatingFiveText.setSelected(true);

                ThemeUtil.tintDrawableColor(mRatingFiveText.getBackground(), mThemeUtil.getPrefsEventPrimaryColor());
                question.setRating(Integer.parseInt(mRatingFiveText.getText().toString()));
            }

            Log.d(TAG, "Current rating selected: " + question.getRating());
        }

        /**
         * Labels are made INVISIBLE rather than GONE, so each rating column keeps its space and
         * the row does not shift when a label appears. Passing null to setTintList clears any tint
         * on each value background.
         */
        private void resetRatingsUi() {
            mRatingOneButtonLinearLayout.setSelected(false);
            mRatingOneLabel.setVisibility(View.INVISIBLE);
            mRatingOneText.setSelected(false);
            DrawableCompat.setTintList(mRatingOneText.getBackground(), null);

            mRatingTwoButtonLinearLayout.setSelected(false);
            mRatingTwoLabel.setVisibility(View.INVISIBLE);
            mRatingTwoText.setSelected(false);
            DrawableCompat.setTintList(mRatingTwoText.getBackground(), null);

            mRatingThreeButtonLinearLayout.setSelected(false);
            mRatingThreeLabel.setVisibility(View.INVISIBLE);
            mRatingThreeText.setSelected(false);
            DrawableCompat.setTintList(mRatingThreeText.getBackground(), null);

            mRatingFourButtonLinearLayout.setSelected(false);
            mRatingFourLabel.setVisibility(View.INVISIBLE);
            mRatingFourText.setSelected(false);
            DrawableCompat.setTintList(mRatingFourText.getBackground(), null);

            mRatingFiveButtonLinearLayout.setSelected(false);
            mRatingFiveLabel.setVisibility(View.INVISIBLE);
            mRatingFiveText.setSelected(false);
            DrawableCompat.setTintList(mRatingFiveText.getBackground(), null);
        }

        /**
         * Clears everything a previous bind may have left: rating highlights, comment text and
         * choice rows.
         */
        private void resetUi() {
            resetRatingsUi();

            // The flag stays set only while clear() runs. Without it, the watcher would save an
            // empty comment to whichever question is at this holder's position.
            isClearingComment = true;
            mCommentsSuggestionsEditText.getText().clear();
            isClearingComment = false;
            // Both the inflated rows and tvOptions must be emptied. Otherwise each rebind of a
            // recycled holder would append another full set of choices.
            mMultipleChoicesLinearLayout.removeAllViews();
            tvOptions.clear();
        }
    }
}

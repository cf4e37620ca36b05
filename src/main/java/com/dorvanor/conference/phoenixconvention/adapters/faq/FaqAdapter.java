/*
 * Binds a list of Faq items to item_faq rows. The adapter keeps its own copy of the list, which
 * setData replaces as a whole. Each view holder is built with the adapter's ThemeUtil and applies
 * the theme colour to the question text again on every bind.
 */
package com.dorvanor.conference.phoenixconvention.adapters.faq;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.models.Faq;
import com.dorvanor.conference.phoenixconvention.themed.ThemedViewHolder;
import com.dorvanor.conference.phoenixconvention.themed.utils.ThemeUtil;

import java.util.ArrayList;

/**
 * Lists the event's frequently asked questions, each row with the question in the event's primary
 * colour and its answer below.
 */
public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

    private ThemeUtil mThemeUtil;
    private Activity mActivity;
    private ArrayList<Faq> data;

    public FaqAdapter(ThemeUtil themeUtil, Activity activity, ArrayList<Faq> faqs) {
        mThemeUtil = themeUtil;
        mActivity = activity;
        // Copies the list, so later changes to the caller's list do not reach the adapter until
        // setData is called.
        data = new ArrayList<>(faqs);
    }

    public void setData(ArrayList<Faq> faqs) {
        data = new ArrayList<>(faqs);
        // Replaces the whole copy and redraws every row, with no per-item change notices.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FaqViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the activity's inflater, so rows use the activity's context and theme.
        View rowView = LayoutInflater.from(mActivity).inflate(R.layout.item_faq, parent, false);
        return new FaqViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull FaqViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class FaqViewHolder extends ThemedViewHolder {
        private TextView mQuestionText;
        private TextView mAnswerText;

        FaqViewHolder(View itemView) {
            // Hands the adapter's ThemeUtil to the themed base holder.
            super(itemView, FaqAdapter.this.mThemeUtil);
            mQuestionText = itemView.findViewById(R.id.text_faq_question);
            mAnswerText = itemView.findViewById(R.id.text_faq_answer);
        }

        void bindViewHolderItems(Faq faq) {
            // The colour is applied on every bind, so a recycled row picks up the current theme
            // colour.
            updateUIElements();
            mQuestionText.setText(faq.getQuestion());
            mAnswerText.setText(faq.getAnswer());
        }

        @Override
        public void updateUIElements() {
            // Only the question text is recoloured; the answer keeps its layout colour.
            ThemeUtil.changeTextViewColor(mThemeUtil, mQuestionText);
        }
    }
}

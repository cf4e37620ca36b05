package com.dorvanor.conference.phoenixconvention.adapters.recycleradapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.models.IndexScrollerModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The A to Z index beside a list of users: one row a letter, in order, holding the position of the
 * first user whose name starts with it (null when none does). A tap on a letter with a position
 * scrolls the list that setReferenceManager names to it; letters without one are dimmed.
 */
public class TestScrollAdapter extends RecyclerView.Adapter<TestScrollAdapter.LetterViewHolder> {

    private Context mContext;
    private List<IndexScrollerModel> data;
    private LinearLayoutManager referenceManager;

    public TestScrollAdapter(Context context, HashMap<String, Integer> letterPositions) {
        mContext = context;
        data = new ArrayList<>();
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            String key = String.valueOf(letter);
            data.add(new IndexScrollerModel(key, letterPositions.get(key)));
        }
    }

    public void setReferenceManager(LinearLayoutManager referenceManager) {
        this.referenceManager = referenceManager;
    }

    public List<IndexScrollerModel> getData() {
        return data;
    }

    @NonNull
    @Override
    public LetterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_index_letter, parent, false);
        return new LetterViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull LetterViewHolder holder, int position) {
        final IndexScrollerModel model = data.get(position);
        holder.mLetterText.setText(model.getLetter());
        holder.mLetterText.setAlpha(model.getPos() != null ? 1f : 0.4f);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (model.getPos() != null && referenceManager != null) {
                    referenceManager.scrollToPositionWithOffset(model.getPos(), 0);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class LetterViewHolder extends RecyclerView.ViewHolder {
        private TextView mLetterText;

        LetterViewHolder(View itemView) {
            super(itemView);
            mLetterText = itemView.findViewById(R.id.text_index_letter);
        }
    }
}

/*
 * Binds one row per nominee category, each showing the category name above a two-column grid of
 * that category's nominees in their order. The list given to the constructor is the data source:
 * item count and binding both read it directly, not the list ListAdapter keeps for submitList.
 * Each bind sorts the category's nominees and gives the grid a fresh adapter built on them.
 */
package com.dorvanor.conference.phoenixconvention.fragments.nominees;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.models.Nominee;
import com.dorvanor.conference.phoenixconvention.models.NomineeCategories;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NomineeCategoriesListAdapter extends ListAdapter<NomineeCategories, NomineeCategoriesListAdapter.NomineesCategoryViewHolder> {

    private Context context;
    private List<NomineeCategories> nomineeCategories;

    public NomineeCategoriesListAdapter(Context context, List<NomineeCategories> nomineeCategories) {
        super(NomineeCategories.DIFF_CALLBACK);

        this.context = context;
        this.nomineeCategories = nomineeCategories;
    }

    @Override
    public int getItemCount() {
        return nomineeCategories.size();
    }

    @Override
    public NomineesCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.item_nominee_categories, viewGroup, false);
        return new NomineesCategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NomineesCategoryViewHolder holder, final int position) {

        holder.tvCategoryName.setText(nomineeCategories.get(position).getCategoryName());
        // A new layout manager and grid adapter are made on every bind, so a recycled row never
        // keeps another category's grid.
        holder.recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        final NomineeGridAdapter nomineeGridAdapter = new NomineeGridAdapter(context, sortNomineesOrder(nomineeCategories.get(position).getNominees()));
        holder.recyclerView.setAdapter(nomineeGridAdapter);
        Log.e("NomineesListAdapter", "nominees count: " + nomineeGridAdapter.getItemCount());
    }

    /**
     * Sorts the given list in place by each nominee's order and returns that same list, so the
     * list the category returned is itself reordered; every nominee needs a non-null order, or
     * compareTo throws.
     */
    private List<Nominee> sortNomineesOrder(List<Nominee> list) {

        Collections.sort(list, new Comparator<Nominee>() {
            @Override
            public int compare(Nominee a, Nominee b) {
                return a.getOrder().compareTo(b.getOrder());
            }
        });

        return list;
    }

    /**
     * Holds a row's category name view and the nested grid that row fills.
     */
    class NomineesCategoryViewHolder extends RecyclerView.ViewHolder {

        TextView tvCategoryName;
        RecyclerView recyclerView;

        public NomineesCategoryViewHolder(View itemView) {
            super(itemView);

            tvCategoryName = itemView.findViewById(R.id.tvNomineeCategories_CategoryName);
            recyclerView = itemView.findViewById(R.id.rvNomineeCategories_RecyclerView);
        }
    }
}

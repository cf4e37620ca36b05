/*
 * Shows exhibitors in a RecyclerView from the adapter's own copy of the list, one row per
 * exhibitor, with the logo loaded through UiUtil. A tap on a row builds an
 * ExhibitorDetailsFragment and hands it to FragmentNavigationHelper.changeFragment. It passes the
 * current list size and a scanned count worked out at tap time. setData swaps the copy and redraws
 * all rows.
 */
package com.dorvanor.conference.phoenixconvention.adapters.recycleradapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.fragments.exhibitors.ExhibitorDetailsFragment;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.EventPartners;

import java.util.ArrayList;

/**
 * Lists the booths, each row with the exhibitor's logo, name and a mark once the user has scanned
 * it. A tap opens the booth's details with the list's total and scanned counts.
 */
public class ExhibitorsAdapter extends RecyclerView.Adapter<ExhibitorsAdapter.ExhibitorViewHolder> {

    /**
     * Used both to load logos and to navigate to the details fragment; rows are inflated with the
     * parent's context instead.
     */
    private Activity mActivity;
    private ArrayList<EventPartners> data;

    /**
     * The list is copied, because the caller keeps clearing and refilling its own list and hands
     * it over again through setData.
     */
    public ExhibitorsAdapter(Activity activity, ArrayList<EventPartners> exhibitors) {
        mActivity = activity;
        data = new ArrayList<>(exhibitors);
    }

    public void setData(ArrayList<EventPartners> exhibitors) {
        data = new ArrayList<>(exhibitors);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ExhibitorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_exhibitor, parent, false);
        return new ExhibitorViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull ExhibitorViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Walks the whole current copy each time it is called, so the count reflects the list as it
     * stands at the tap. Example: 10 exhibitors with 3 scanned gives 3, and the details fragment
     * gets 10 and 3.
     */
    private int countScanned() {
        int scanned = 0;
        for (EventPartners exhibitor : data) {
            if (exhibitor.getScanned()) scanned++;
        }
        return scanned;
    }

    class ExhibitorViewHolder extends RecyclerView.ViewHolder {
        private ImageView mExhibitorLogo;
        private TextView mExhibitorName;
        private TextView mExhibitorScanned;

        ExhibitorViewHolder(View itemView) {
            super(itemView);
            mExhibitorLogo = itemView.findViewById(R.id.image_exhibitor_logo);
            mExhibitorName = itemView.findViewById(R.id.text_exhibitor_name);
            mExhibitorScanned = itemView.findViewById(R.id.text_exhibitor_scanned);
        }

        void bindViewHolderItems(final EventPartners exhibitor) {
            mExhibitorName.setText(exhibitor.getName());
            // GONE leaves no gap on an unscanned row, and setting it on every bind stops a reused
            // row from keeping an old mark.
            mExhibitorScanned.setVisibility(exhibitor.getScanned() ? View.VISIBLE : View.GONE);
            UiUtil.loadImageCenterInside(mActivity, exhibitor.getImageUrl(), R.drawable.img_banner_placeholder, mExhibitorLogo);

            // The listener captures the exhibitor bound now, but the list size and scanned count
            // are read only when tapped, after any setData in between.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExhibitorDetailsFragment detailsFragment =
                            ExhibitorDetailsFragment.newInstance(exhibitor, data.size(), countScanned());
                    FragmentNavigationHelper.changeFragment(mActivity, detailsFragment);
                }
            });
        }
    }
}

/*
 * Shows sponsors in a RecyclerView from the adapter's own copy of the list, one row per sponsor
 * with the name and an image loaded through UiUtil.loadImageCenterInside. setData replaces the
 * copy and redraws every row.
 */
package com.dorvanor.conference.phoenixconvention.adapters.recycleradapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.EventPartners;

import java.util.ArrayList;

/**
 * Lists sponsors, each row with the sponsor's image and name. A sponsor without an image URL shows
 * the banner placeholder.
 */
public class SponsorsAdapter extends RecyclerView.Adapter<SponsorsAdapter.SponsorsViewHolder> {

    /**
     * Used only for image loading; rows are inflated with the parent's context.
     */
    private Context mContext;
    /**
     * Replaced by setData, never changed in place.
     */
    private ArrayList<EventPartners> data;

    /**
     * The list is copied, so a caller that keeps filling its own list shows the changes only
     * through setData.
     */
    public SponsorsAdapter(Context context, ArrayList<EventPartners> sponsors) {
        mContext = context;
        data = new ArrayList<>(sponsors);
    }

    public void setData(ArrayList<EventPartners> sponsors) {
        // notifyDataSetChanged rebinds all rows, since the new list may differ at any place.
        data = new ArrayList<>(sponsors);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SponsorsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sponsor, parent, false);
        return new SponsorsViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull SponsorsViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class SponsorsViewHolder extends RecyclerView.ViewHolder {
        private ImageView mSponsorImage;
        private TextView mSponsorName;

        SponsorsViewHolder(View itemView) {
            super(itemView);
            mSponsorImage = itemView.findViewById(R.id.image_sponsor_logo);
            mSponsorName = itemView.findViewById(R.id.text_sponsor_name);
        }

        void bindViewHolderItems(EventPartners sponsor) {
            mSponsorName.setText(sponsor.getName());
            // Called on every bind so a reused row is given the current sponsor's image.
            UiUtil.loadImageCenterInside(mContext, sponsor.getImageUrl(), R.drawable.img_banner_placeholder, mSponsorImage);
        }
    }
}

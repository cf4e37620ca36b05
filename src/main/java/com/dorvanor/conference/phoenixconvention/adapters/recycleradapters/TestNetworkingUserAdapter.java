/*
 * Shows users in a RecyclerView, one row per user with a photo, a full name, a position line and a
 * favourite heart. The list passed to the constructor is kept as is, not copied, so the adapter
 * shows whatever that list holds when rows are bound and counted. Taps open ViewProfileActivity
 * for users with a key.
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
import com.dorvanor.conference.phoenixconvention.activities.profile.ViewProfileActivity;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.User;

import java.util.ArrayList;

/**
 * Users, one row each: photo, name, position at company and a heart for a favourite. A tap on a
 * participant (a user with a key) opens the participant's profile.
 */
public class TestNetworkingUserAdapter extends RecyclerView.Adapter<TestNetworkingUserAdapter.UserViewHolder> {

    private Context mContext;
    /**
     * Shared with the caller; after the caller changes it, the view redraws only once the adapter
     * is notified.
     */
    private ArrayList<User> data;

    public TestNetworkingUserAdapter(Context context, ArrayList<User> users) {
        mContext = context;
        data = users;
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_networking_user, parent, false);
        return new UserViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        private ImageView mUserPhoto;
        private TextView mUserName;
        private TextView mUserPosition;
        private ImageView mFavoriteImage;

        UserViewHolder(View itemView) {
            super(itemView);
            mUserPhoto = itemView.findViewById(R.id.image_user_photo);
            mUserName = itemView.findViewById(R.id.text_user_name);
            mUserPosition = itemView.findViewById(R.id.text_user_position);
            mFavoriteImage = itemView.findViewById(R.id.image_favorite);
        }

        void bindViewHolderItems(final User user) {
            // trim drops the space left by an empty first or last name, so "Ana" and "" show
            // "Ana".
            mUserName.setText((user.getFirstName() + " " + user.getLastName()).trim());
            // Example: position Designer and company Studio show "Designer at Studio"; a null or
            // empty position shows the company alone.
            if (user.getPosition() == null || user.getPosition().isEmpty()) mUserPosition.setText(user.getCompany());
            else mUserPosition.setText(user.getPosition() + " at " + user.getCompany());
            // Without an image URL the placeholder is set directly, which also clears a photo left
            // from a reused row.
            if (user.getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext, user.getImageUrl(), R.drawable.img_profile_picture_placeholder_small, mUserPhoto, user.getImageOrientation());
            } else {
                mUserPhoto.setImageResource(R.drawable.img_profile_picture_placeholder_small);
            }
            // Visible only when networking data exists and marks the user as favourite; users
            // without networking data show no heart.
            mFavoriteImage.setVisibility(user.getEventNetworking() != null && user.getEventNetworking().getUserIsFavorite()
                    ? View.VISIBLE : View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A user without a key gets no profile screen; the tap does nothing.
                    if (user.getUserKey() != null) {
                        mContext.startActivity(ViewProfileActivity.newIntent(mContext, user));
                    }
                }
            });
        }
    }
}

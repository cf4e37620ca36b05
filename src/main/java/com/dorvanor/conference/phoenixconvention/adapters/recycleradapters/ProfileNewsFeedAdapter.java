/*
 * Shows news feed posts in a RecyclerView and keeps them in step with single-post updates and
 * removals, matched by the post's news feed key. setData replaces the whole list, while changeData
 * and removeData find a post by key through indexOf and notify only that row. A heart tap runs
 * toggleLike, which writes the user's like to the event's likes table in Firebase and adjusts
 * total_likes in a transaction. It also updates the shown post at once, without waiting for the
 * server. The comments count opens WriteCommentActivity for the post.
 */
package com.dorvanor.conference.phoenixconvention.adapters.recycleradapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.newsfeed.WriteCommentActivity;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DateFormatUtil;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.NewsFeedPosts;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.themed.utils.ThemeUtil;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * News feed posts, one row each: the author, the time, the content, the image and the likes and
 * comments counts. The heart likes or unlikes the post for the signed-in user; the comments count
 * opens the post's comments.
 */
public class ProfileNewsFeedAdapter extends RecyclerView.Adapter<ProfileNewsFeedAdapter.PostViewHolder> {

    /**
     * Used for images, strings, the heart drawable and starting activities; rows are inflated with
     * the parent's context.
     */
    private Context mContext;
    private List<NewsFeedPosts> data;

    public ProfileNewsFeedAdapter(Context context) {
        mContext = context;
        data = new ArrayList<>();
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    /**
     * The list is copied; the posts themselves are shared with the caller.
     */
    public void setData(List<NewsFeedPosts> list) {
        data = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    /**
     * Replaces the post with the same key. The liked state is the signed-in user's own and is
     * kept, as are the author and image when the new post has none.
     */
    public void changeData(NewsFeedPosts post) {
        int position = indexOf(post.getNewsFeedKey());
        // An update for a post not in the list is dropped, not added.
        if (position < 0) return;
        NewsFeedPosts old = data.get(position);
        // Example: a shown post that is liked and has an author, receiving an update with no
        // author, stays liked and keeps its author's name and photo.
        post.setLiked(old.getLiked());
        if (post.getAuthorUser() == null) post.setAuthorUser(old.getAuthorUser());
        if (post.getImageUri() == null) post.setImageUri(old.getImageUri());
        data.set(position, post);
        notifyItemChanged(position);
    }

    public void removeData(NewsFeedPosts post) {
        int position = indexOf(post.getNewsFeedKey());
        if (position < 0) return;
        // notifyItemRemoved lets the rows below shift up by one without rebinding the whole list.
        data.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Linear scan by key that returns the first match, or -1 when no post has the key, which
     * callers treat as not shown.
     */
    private int indexOf(String postKey) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getNewsFeedKey().equals(postKey)) return i;
        }
        return -1;
    }

    @NonNull
    @Override
    public PostViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_feed_post, parent, false);
        return new PostViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull PostViewHolder holder, int position) {
        holder.bindViewHolderItems(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Records or clears the signed-in user under the post's likes and moves total_likes by one.
     */
    private void toggleLike(NewsFeedPosts post) {
        // The target state is the opposite of what the post shows now, and this one value drives
        // the database write, the transaction and the local update.
        final boolean like = !post.getLiked();
        String uid = ConferenceApplication.getInstance().getFirebaseUser().getUid();
        String eventId = ConferenceApplication.getInstance().getEvent().getEventId();
        DatabaseReference root = ConferenceApplication.getInstance().getRootFirebaseDatabaseReference();

        DatabaseReference likeReference = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(root, eventId)
                .child(post.getNewsFeedKey()).child(uid);
        // A like stores true under the post's key and then the user's uid below the event's likes
        // reference; an unlike removes that entry, so each user appears there at most once.
        if (like) likeReference.setValue(true);
        else likeReference.removeValue();

        // A transaction rather than a plain write, so concurrent likes from other users are not
        // lost; Firebase may run doTransaction more than once, each time with a fresher value.
        DatabaseTablesHelper.getEventPostsListDatabaseReference(root, eventId).child(post.getNewsFeedKey())
                .child("total_likes").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                // A missing or non-Long value counts as 0. Example: 5 becomes 6 on a like, while 0
                // stays 0 on an unlike, since max keeps the count from going negative.
                long likes = currentData.getValue() instanceof Long ? (Long) currentData.getValue() : 0;
                currentData.setValue(Math.max(0, likes + (like ? 1 : -1)));
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
            }
        });

        // Updates the local post at once with the same floor of 0, then looks the row up by key
        // because its position may have moved since the bind.
        post.setLiked(like);
        post.setTotalLikes(Math.max(0, post.getTotalLikes() + (like ? 1 : -1)));
        int position = indexOf(post.getNewsFeedKey());
        if (position >= 0) notifyItemChanged(position);
    }

    class PostViewHolder extends RecyclerView.ViewHolder {
        private ImageView mAuthorPhoto;
        private TextView mAuthorName;
        private TextView mPostTimestamp;
        private TextView mPostContent;
        private ImageView mPostImage;
        private ImageButton mLikeButton;
        private TextView mTotalLikes;
        private TextView mTotalComments;

        PostViewHolder(View itemView) {
            super(itemView);
            mAuthorPhoto = itemView.findViewById(R.id.image_post_author_photo);
            mAuthorName = itemView.findViewById(R.id.text_post_author_name);
            mPostTimestamp = itemView.findViewById(R.id.text_post_timestamp);
            mPostContent = itemView.findViewById(R.id.text_post_content);
            mPostImage = itemView.findViewById(R.id.image_post);
            mLikeButton = itemView.findViewById(R.id.image_button_like);
            mTotalLikes = itemView.findViewById(R.id.text_total_likes);
            mTotalComments = itemView.findViewById(R.id.text_total_comments);
        }

        void bindViewHolderItems(final NewsFeedPosts post) {
            User author = post.getAuthorUser();
            // An author not yet loaded shows an empty name and the small placeholder photo.
            mAuthorName.setText(author != null ? author.getFirstName() + " " + author.getLastName() : "");
            if (author != null && author.getImageUrl() != null) {
                UiUtil.loadImageCircle(mContext, author.getImageUrl(), R.drawable.img_profile_picture_placeholder_small, mAuthorPhoto, author.getImageOrientation());
            } else {
                mAuthorPhoto.setImageResource(R.drawable.img_profile_picture_placeholder_small);
            }
            mPostTimestamp.setText(DateFormatUtil.timeSinceSeconds(post.getTimestamp()));
            mPostContent.setText(post.getContent());

            if (post.getImageUri() != null) {
                mPostImage.setVisibility(View.VISIBLE);
                UiUtil.loadImageCenterCrop(mContext, post.getImageUri(), R.drawable.img_banner_placeholder, mPostImage);
            } else {
                // GONE means posts without an image take no space, and it is reset on each bind
                // for reused rows.
                mPostImage.setVisibility(View.GONE);
            }

            if (post.getLiked()) {
                // The filled heart is tinted with the event's primary color from ThemeUtil; the
                // unliked heart is used as is.
                Drawable heart = ContextCompat.getDrawable(mContext, R.drawable.ic_heart_favorite_large);
                ThemeUtil.tintDrawableColor(heart, ThemeUtil.getInstance(mContext).getPrefsEventPrimaryColor());
                mLikeButton.setImageDrawable(heart);
            } else {
                mLikeButton.setImageResource(R.drawable.ic_heart_unfavorite_large);
            }
            mTotalLikes.setText(mContext.getString(R.string.format_post_likes, post.getTotalLikes()));
            mTotalComments.setText(mContext.getString(R.string.format_post_comments, post.getTotalComments()));

            mLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener captures the post bound now, so toggleLike reads that object's
                    // liked state at the time of the tap.
                    toggleLike(post);
                }
            });
            mTotalComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mContext.startActivity(WriteCommentActivity.newIntent(mContext, post));
                }
            });
        }
    }
}

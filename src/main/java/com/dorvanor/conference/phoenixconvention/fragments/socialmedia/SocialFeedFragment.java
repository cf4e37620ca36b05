/*
 * Shows the event's news feed posts that have an image, in a two-column grid. onStart reads the
 * posts node once, ordered by timestamp, and reverses it. It then asks Firebase Storage for a
 * download URL of "<post key>.jpg" for each post. A shared counter waits until every request has
 * finished, whether or not it succeeded, before showPhotos keeps only the posts that got a URL and
 * refreshes the grid. PhotoAdapter reads photoPosts directly, so that list changes only inside
 * showPhotos, just before notifyDataSetChanged.
 */
package com.dorvanor.conference.phoenixconvention.fragments.socialmedia;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.newsfeed.WriteCommentActivity;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.NewsFeedPosts;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos participants shared in the event's news feed, newest first, in a grid. A tap opens
 * the post with its comments. Read again on every start.
 */
public class SocialFeedFragment extends ThemedFragment {

    private ProgressBar progressBar;
    private TextView textViewEmptyStateText;
    /**
     * Only posts with an image URI; this is the adapter's backing list, cleared and refilled by
     * showPhotos.
     */
    private final List<NewsFeedPosts> photoPosts = new ArrayList<>();
    private PhotoAdapter photoAdapter;

    public static SocialFeedFragment newInstance() {
        return new SocialFeedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_social_feed), false);
        View view = inflater.inflate(R.layout.fragment_social_feed, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        textViewEmptyStateText = view.findViewById(R.id.textview_empty_state_text);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_social_feed);
        // Two columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        photoAdapter = new PhotoAdapter();
        recyclerView.setAdapter(photoAdapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each onStart, so coming back to the screen reloads the posts and their URLs.
        progressBar.setVisibility(View.VISIBLE);
        String eventId = ConferenceApplication.getInstance().getEvent().getEventId();
        final StorageReference postImages = StorageHelper.getStorageRefForReadingPosts(ConferenceApplication.getInstance().getRootFirebaseStorage(), eventId);
        // orderByChild sorts ascending by timestamp, and the snapshot's children come back in that
        // order.
        DatabaseTablesHelper.getEventPostsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), eventId)
                .orderByChild(NewsFeedPosts.NEWS_FEED_TIMESTAMP)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        final List<NewsFeedPosts> posts = new ArrayList<>();
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            // Inserting at index 0 reverses the order, so timestamps 1, 2, 3 end
                            // up as 3, 2, 1, newest first.
                            posts.add(0, new NewsFeedPosts(postSnapshot));
                        }
                        // With no posts no URL callback would ever fire, so the grid and empty
                        // text are updated at once; the loop below then does nothing.
                        if (posts.isEmpty()) showPhotos(posts);
                        // A one-element array lets the anonymous listeners share and lower one
                        // count, since captured locals must be effectively final.
                        final int[] pending = {posts.size()};
                        for (final NewsFeedPosts post : posts) {
                            // The image is looked up by the post's key with a ".jpg" suffix in the
                            // event's post storage folder.
                            postImages.child(post.getNewsFeedKey() + ".jpg").getDownloadUrl()
                                    .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Uri> task) {
                                            // A failed lookup leaves the URI null, so showPhotos
                                            // drops that post.
                                            if (task.isSuccessful()) post.setImageUri(task.getResult());
                                            // Only the last completion calls showPhotos, and the
                                            // posts keep their newest-first order whatever order
                                            // the lookups finish in.
                                            if (--pending[0] == 0) showPhotos(posts);
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // On cancel only the spinner is hidden; the grid and empty text keep their
                        // previous state.
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    private void showPhotos(List<NewsFeedPosts> posts) {
        photoPosts.clear();
        for (NewsFeedPosts post : posts) {
            if (post.getImageUri() != null) photoPosts.add(post);
        }
        photoAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        textViewEmptyStateText.setVisibility(photoPosts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

        @NonNull
        @Override
        public PhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PhotoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_social_feed, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoViewHolder holder, int position) {
            final NewsFeedPosts post = photoPosts.get(position);
            // Shows the banner placeholder until the image loads, cropped to fill the cell.
            UiUtil.loadImageCenterCrop(getActivity(), post.getImageUri(), R.drawable.img_banner_placeholder, holder.imagePost);
            holder.textContent.setText(post.getContent());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens the comment screen for this post.
                    startActivity(WriteCommentActivity.newIntent(getActivity(), post));
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows photoPosts, so it stays zero until showPhotos has run.
            return photoPosts.size();
        }

        class PhotoViewHolder extends RecyclerView.ViewHolder {
            private final ImageView imagePost;
            private final TextView textContent;

            PhotoViewHolder(View itemView) {
                super(itemView);
                imagePost = itemView.findViewById(R.id.image_social_post);
                textContent = itemView.findViewById(R.id.text_social_post_content);
            }
        }
    }
}

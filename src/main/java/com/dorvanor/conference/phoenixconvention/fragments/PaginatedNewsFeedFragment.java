/*
 * Shows the event's posts, newest first, in a list that grows a page at a time. onCreateView sets
 * up the database and storage references, the list and a scroll listener. onStart calls reload,
 * which empties the list and reads the first page through loadNextPage. Each page's posts are
 * appended to newsFeedPostsList, handed to the adapter, then completed by fillPost, whose separate
 * lookups each refresh the adapter when they answer. The isLoading and isLastPage flags are shared
 * by the scroll listener and the page read: they keep page reads from overlapping and stop reading
 * once a short page comes back.
 */
package com.dorvanor.conference.phoenixconvention.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.ProfileNewsFeedAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.NewsFeedPosts;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's news feed, newest first, read a page at a time: the next page is read when the last
 * post comes into view. The user can post, like and unlike, and open a post's comments. The feed
 * is read again from the first page on every start.
 */
public class PaginatedNewsFeedFragment extends ThemedFragment {

    private static final String TITLE = "title";
    /**
     * Posts per page. A later page asks for one more than this, because its query also returns the
     * boundary post that is already shown.
     */
    private static final int PAGE_SIZE = 5;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private TextView textViewEmptyStateText;
    private EditText editTextPost;
    private Button buttonPost;

    private ProfileNewsFeedAdapter newsFeedAdapter;
    /**
     * The shown posts, newest first, in display order. Its last element is the oldest post shown
     * and anchors the next page query. The adapter is given this whole list after every page.
     */
    private final List<NewsFeedPosts> newsFeedPostsList = new ArrayList<>();
    /**
     * Set when a page query starts and cleared in both of its callbacks, so scrolling while a read
     * is in flight does not start a second one.
     */
    private boolean isLoading = false;
    /**
     * Set when a page brings fewer than PAGE_SIZE new posts, which means nothing older is left.
     * Only reload clears it.
     */
    private boolean isLastPage = false;

    private DatabaseReference rootDatabaseReference;
    private DatabaseReference postsDatabaseReference;
    private DatabaseReference postLikesDatabaseReference;
    private StorageReference postImagesStorageReference;

    public static PaginatedNewsFeedFragment newInstance(String title) {
        PaginatedNewsFeedFragment fragment = new PaginatedNewsFeedFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getArguments() != null ? getArguments().getString(TITLE) : "", false);
        View view = inflater.inflate(R.layout.fragment_paginated_news_feed, container, false);

        String eventId = ConferenceApplication.getInstance().getEvent().getEventId();
        rootDatabaseReference = ConferenceApplication.getInstance().getRootFirebaseDatabaseReference();
        postsDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(rootDatabaseReference, eventId);
        postLikesDatabaseReference = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(rootDatabaseReference, eventId);
        postImagesStorageReference = StorageHelper.getStorageRefForReadingPosts(ConferenceApplication.getInstance().getRootFirebaseStorage(), eventId);

        progressBar = view.findViewById(R.id.progress_bar);
        textViewEmptyStateText = view.findViewById(R.id.textview_empty_state_text);
        editTextPost = view.findViewById(R.id.edit_text_post);
        buttonPost = view.findViewById(R.id.button_post);
        recyclerView = view.findViewById(R.id.recycler_view_news_feed);

        layoutManager = new LinearLayoutManager(getActivity());
        newsFeedAdapter = new ProfileNewsFeedAdapter(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(newsFeedAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The empty check leaves the first page to reload. With 5 posts shown, the next
                // page starts once the last visible position reaches index 4.
                if (!isLoading && !isLastPage && !newsFeedPostsList.isEmpty()
                        && layoutManager.findLastVisibleItemPosition() >= newsFeedPostsList.size() - 1) {
                    loadNextPage();
                }
            }
        });

        buttonPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writePost();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start brings in posts added while the fragment was stopped, at the
        // cost of dropping any pages already scrolled through.
        reload();
    }

    private void reload() {
        // The list must be emptied before loadNextPage runs, because an empty list is what selects
        // the first-page query.
        newsFeedPostsList.clear();
        newsFeedAdapter.clearData();
        isLastPage = false;
        loadNextPage();
    }

    /**
     * The first page is the newest PAGE_SIZE posts; each next page ends at the oldest post shown,
     * which it reads again and skips.
     */
    private void loadNextPage() {
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        // Ordering by timestamp is ascending, so limitToLast takes the newest posts from the end
        // of that order.
        Query pageQuery = postsDatabaseReference.orderByChild(NewsFeedPosts.NEWS_FEED_TIMESTAMP);
        if (newsFeedPostsList.isEmpty()) {
            pageQuery = pageQuery.limitToLast(PAGE_SIZE);
        } else {
            NewsFeedPosts oldest = newsFeedPostsList.get(newsFeedPostsList.size() - 1);
            // endAt with the timestamp and key is inclusive, so the oldest shown post comes back
            // as well. For example, with 5 posts shown and the oldest at timestamp 100, up to 6
            // posts at or before it are returned and the boundary is dropped, leaving up to 5 new
            // ones.
            pageQuery = pageQuery.endAt(oldest.getTimestamp(), oldest.getNewsFeedKey()).limitToLast(PAGE_SIZE + 1);
        }
        pageQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<NewsFeedPosts> page = new ArrayList<>();
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    NewsFeedPosts post = new NewsFeedPosts(postSnapshot);
                    // Children arrive oldest first, so inserting each at index 0 turns the page
                    // newest first. The isShown check drops the boundary post and any post already
                    // listed.
                    if (!isShown(post.getNewsFeedKey())) page.add(0, post);
                }
                // A first page of 3 posts ends paging at once. A full page of 5 is not taken as
                // the last page, so one more read follows; if it returns only the boundary, the
                // page is empty and paging stops.
                isLastPage = page.size() < PAGE_SIZE;
                newsFeedPostsList.addAll(page);
                newsFeedAdapter.setData(newsFeedPostsList);
                progressBar.setVisibility(View.GONE);
                textViewEmptyStateText.setVisibility(newsFeedPostsList.isEmpty() ? View.VISIBLE : View.GONE);
                // The posts are already in the adapter when their lookups start, so each answer
                // only needs a refresh.
                for (NewsFeedPosts post : page) fillPost(post);
                isLoading = false;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // isLastPage is left as it was, so a later scroll can try the same page again.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * A linear scan by post key over every shown post, run once per post read.
     */
    private boolean isShown(String postKey) {
        for (NewsFeedPosts post : newsFeedPostsList) {
            if (post.getNewsFeedKey().equals(postKey)) return true;
        }
        return false;
    }

    /**
     * Adds the author with the author's photo, the signed-in user's like and the post's image.
     */
    private void fillPost(final NewsFeedPosts post) {
        final String authorKey = post.getAuthorKey();
        DatabaseTablesHelper.getUserDatabaseReference(rootDatabaseReference, authorKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // If the author's profile is missing, the post gets no author and no photo
                        // lookup. The like and image lookups below still run.
                        final User author = dataSnapshot.exists() ? dataSnapshot.getValue(User.class) : null;
                        if (author == null) return;
                        author.setUserKey(authorKey);
                        post.setAuthorUser(author);
                        newsFeedAdapter.notifyDataSetChanged();
                        // The photo is read only after the author is found, because its URL is
                        // stored on that author object.
                        StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), authorKey)
                                .getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                author.setImageUrl(uri);
                                newsFeedAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });

        // The signed-in user has liked a post when a node exists at the post's key and the user's
        // uid under the likes reference.
        postLikesDatabaseReference.child(post.getNewsFeedKey())
                .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        post.setLiked(dataSnapshot.exists());
                        newsFeedAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });

        // The post image is "<post key>.jpg". There is only a success listener, so a post with no
        // such file is left without an image URI.
        postImagesStorageReference.child(post.getNewsFeedKey() + ".jpg").getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        post.setImageUri(uri);
                        newsFeedAdapter.notifyDataSetChanged();
                    }
                });
    }

    private void writePost() {
        // Content that is empty after trimming is not sent. The button stays disabled until the
        // write answers, which blocks a second tap from sending the same post twice.
        String content = editTextPost.getText().toString().trim();
        if (content.isEmpty()) return;
        buttonPost.setEnabled(false);

        NewsFeedPosts post = new NewsFeedPosts();
        post.setContent(content);
        post.setAuthorKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());
        // push() creates a new child key under the event's posts for this post.
        postsDatabaseReference.push().setValue(post.toMapPost())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        buttonPost.setEnabled(true);
                        editTextPost.setText("");
                        UiUtil.closeSoftKeyboardFragment(PaginatedNewsFeedFragment.this);
                        // Reloading from the first page puts the new post at the top instead of
                        // merging it into the pages already shown.
                        reload();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure the typed text stays in the field so the user can retry.
                        buttonPost.setEnabled(true);
                        ToastUtil.makeToast(getActivity(), "Oops, something went wrong please try again!");
                    }
                });
    }
}

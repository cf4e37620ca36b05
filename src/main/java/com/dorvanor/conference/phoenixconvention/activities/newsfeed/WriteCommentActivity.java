package com.dorvanor.conference.phoenixconvention.activities.newsfeed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DateFormatUtil;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.NewsFeedComments;
import com.dorvanor.conference.phoenixconvention.models.NewsFeedPosts;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.themed.ThemedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A news feed post with its comments, oldest first, and a box to add a comment. The post is read
 * again by its key, so a caller may pass a post holding only the key.
 */
public class WriteCommentActivity extends ThemedActivity {

    public static final String NEWS_FEED_POST = "news_feed_post";

    /**
     * event-post-comments/<event id>/<post key>/<comment key> = {comment, comment_by, timestamp}
     */
    private static final String EVENT_POST_COMMENTS = "event-post-comments";

    private NewsFeedPosts newsFeedPost;
    private DatabaseReference postDatabaseReference;
    private DatabaseReference commentsDatabaseReference;
    private Query commentsQuery;
    private ChildEventListener commentsChildListener;

    private TextView textAuthorName;
    private TextView textPostContent;
    private ImageView imagePost;
    private TextView textEmptyState;
    private EditText editTextComment;
    private Button buttonSendComment;

    private final List<NewsFeedComments> comments = new ArrayList<>();
    private final Map<String, User> authors = new HashMap<>();
    private CommentsAdapter commentsAdapter;

    public static Intent newIntent(Context context, NewsFeedPosts newsFeedPosts) {
        Intent intent = new Intent(context, WriteCommentActivity.class);
        intent.putExtra(NEWS_FEED_POST, newsFeedPosts);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_comment);
        mToolbar = SystemUtils.setupToolbar(this, true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        newsFeedPost = getIntent().getParcelableExtra(NEWS_FEED_POST);
        String eventId = ConferenceApplication.getInstance().getEvent().getEventId();
        DatabaseReference root = ConferenceApplication.getInstance().getRootFirebaseDatabaseReference();
        postDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(root, eventId).child(newsFeedPost.getNewsFeedKey());
        commentsDatabaseReference = root.child(EVENT_POST_COMMENTS).child(eventId).child(newsFeedPost.getNewsFeedKey());

        textAuthorName = findViewById(R.id.text_post_author_name);
        textPostContent = findViewById(R.id.text_post_content);
        imagePost = findViewById(R.id.image_post);
        textEmptyState = findViewById(R.id.textview_empty_state_text);
        editTextComment = findViewById(R.id.edit_text_comment);
        buttonSendComment = findViewById(R.id.button_send_comment);

        RecyclerView recyclerViewComments = findViewById(R.id.recycler_view_comments);
        recyclerViewComments.setLayoutManager(new LinearLayoutManager(this));
        commentsAdapter = new CommentsAdapter();
        recyclerViewComments.setAdapter(commentsAdapter);

        buttonSendComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        loadPost(eventId);
        listenForComments();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (commentsQuery != null && commentsChildListener != null) {
            commentsQuery.removeEventListener(commentsChildListener);
        }
    }

    private void loadPost(String eventId) {
        postDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()) return;
                newsFeedPost = new NewsFeedPosts(dataSnapshot);
                textPostContent.setText(newsFeedPost.getContent());
                withAuthor(newsFeedPost.getAuthorKey(), new Runnable() {
                    @Override
                    public void run() {
                        User author = authors.get(newsFeedPost.getAuthorKey());
                        if (author != null) textAuthorName.setText(author.getFirstName() + " " + author.getLastName());
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        StorageHelper.getStorageRefForReadingPosts(ConferenceApplication.getInstance().getRootFirebaseStorage(), eventId)
                .child(newsFeedPost.getNewsFeedKey() + ".jpg").getDownloadUrl()
                .addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        imagePost.setVisibility(View.VISIBLE);
                        UiUtil.loadImageCenterCrop(WriteCommentActivity.this, uri, R.drawable.img_banner_placeholder, imagePost);
                    }
                });
    }

    /**
     * Reads the user once and keeps it, then runs the action.
     */
    private void withAuthor(final String userKey, final Runnable action) {
        if (userKey == null || userKey.isEmpty() || authors.containsKey(userKey)) {
            action.run();
            return;
        }
        DatabaseTablesHelper.getUserDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), userKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        authors.put(userKey, dataSnapshot.exists() ? dataSnapshot.getValue(User.class) : null);
                        action.run();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        action.run();
                    }
                });
    }

    private void listenForComments() {
        commentsQuery = commentsDatabaseReference.orderByChild("timestamp");
        commentsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
                final NewsFeedComments comment = new NewsFeedComments(dataSnapshot, newsFeedPost.getNewsFeedKey());
                comments.add(comment);
                textEmptyState.setVisibility(View.GONE);
                commentsAdapter.notifyDataSetChanged();
                withAuthor(comment.getCommentAuthorKey(), new Runnable() {
                    @Override
                    public void run() {
                        comment.setCommentAuthorUser(authors.get(comment.getCommentAuthorKey()));
                        commentsAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                for (int i = 0; i < comments.size(); i++) {
                    if (comments.get(i).getCommentKey().equals(dataSnapshot.getKey())) {
                        comments.remove(i);
                        break;
                    }
                }
                commentsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        commentsQuery.addChildEventListener(commentsChildListener);
    }

    /**
     * Stores the comment under the post and adds one to the post's total_comments.
     */
    private void sendComment() {
        String text = editTextComment.getText().toString().trim();
        if (text.isEmpty()) return;
        buttonSendComment.setEnabled(false);

        NewsFeedComments newsFeedComment = new NewsFeedComments();
        newsFeedComment.setComment(text);
        commentsDatabaseReference.push().setValue(newsFeedComment.toMapComment())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        editTextComment.setText("");
                        buttonSendComment.setEnabled(true);
                        UiUtil.closeSoftKeyboardActivity(WriteCommentActivity.this);
                        postDatabaseReference.child("total_comments").runTransaction(new Transaction.Handler() {
                            @Override
                            public Transaction.Result doTransaction(MutableData currentData) {
                                long total = currentData.getValue() instanceof Long ? (Long) currentData.getValue() : 0;
                                currentData.setValue(total + 1);
                                return Transaction.success(currentData);
                            }

                            @Override
                            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        buttonSendComment.setEnabled(true);
                        ToastUtil.makeToast(WriteCommentActivity.this, "Oops, something went wrong please try again!");
                    }
                });
    }

    private class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {

        @NonNull
        @Override
        public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
            NewsFeedComments comment = comments.get(position);
            User author = comment.getCommentAuthorUser();
            holder.textAuthor.setText(author != null ? author.getFirstName() + " " + author.getLastName() : "");
            holder.textComment.setText(comment.getComment());
            holder.textTimestamp.setText(DateFormatUtil.timeSinceSeconds(comment.getCommentTimestamp()));
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }

        class CommentViewHolder extends RecyclerView.ViewHolder {
            private final TextView textAuthor;
            private final TextView textComment;
            private final TextView textTimestamp;

            CommentViewHolder(View itemView) {
                super(itemView);
                textAuthor = itemView.findViewById(R.id.text_comment_author);
                textComment = itemView.findViewById(R.id.text_comment);
                textTimestamp = itemView.findViewById(R.id.text_comment_timestamp);
            }
        }
    }
}

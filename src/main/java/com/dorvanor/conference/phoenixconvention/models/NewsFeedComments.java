package com.dorvanor.conference.phoenixconvention.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the implementation design for comments made on post from the newsfeed this is a child on the comments architecture of Firebase realtime database
 */
public class NewsFeedComments implements Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor, so that constructor's read order must
     * match writeToParcel.
     */
    public static final Parcelable.Creator<NewsFeedComments> CREATOR = new Parcelable.Creator<NewsFeedComments>() {
        @Override
        public NewsFeedComments createFromParcel(Parcel source) {
            return new NewsFeedComments(source);
        }

        @Override
        public NewsFeedComments[] newArray(int size) {
            return new NewsFeedComments[size];
        }
    };
    // Database Fields
    private static final String COMMENT_AUTHOR_KEY = "comment_by"; // Passing in the author key as a string to reference the user object with the key
    private static final String COMMENT_TIMESTAMP = "timestamp"; // A timestamp of when the comment was made it will be the Firebase server timestamp for uniform record keeping
    private static final String COMMENT_CONTENT = "comment";
    private String newsFeedPostKey = ""; // Key of the post this comment belongs to
    private String commentKey = "";
    private String commentAuthorKey = "";
    private Long commentTimestamp = 0L; // Returning the publication time in terms of FirebaseTimestamp in a long
    private String comment = "";
    private User commentAuthorUser;

    /**
     * Reads fields in exactly the order writeToParcel writes them. The timestamp uses readValue
     * because it is a nullable Long, so a null written by writeValue comes back as null.
     */
    protected NewsFeedComments(Parcel in) {
        newsFeedPostKey = in.readString();
        commentKey = in.readString();
        commentAuthorKey = in.readString();
        commentTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        comment = in.readString();
        // commentAuthorUser is set only through its setter and never by the snapshot constructors,
        // so it can be null here.
        commentAuthorUser = in.readParcelable(User.class.getClassLoader());
    }

    public NewsFeedComments() {
    }

    /**
     * Converting the snapshot into a object
     */
    public NewsFeedComments(DataSnapshot snapshot) {
        //This is for the comment level only so there is no newsFeed PostKey that will be passed in as a value
        this.commentKey = snapshot.getKey();
        // Unknown child keys are ignored. A child with the wrong value type leaves its field at
        // the default empty string or 0.
        for (DataSnapshot child : snapshot.getChildren()) {
            switch (child.getKey()) {
                case COMMENT_CONTENT:
                    if (child.getValue() instanceof String) {
                        this.comment = (String) child.getValue();
                    }
                    break;
                case COMMENT_AUTHOR_KEY:
                    if (child.getValue() instanceof String) {
                        this.commentAuthorKey = (String) child.getValue();
                    }
                    break;
                case COMMENT_TIMESTAMP:
                    if (child.getValue() instanceof Long) {
                        this.commentTimestamp = (Long) child.getValue();
                    } else if (child.getValue() instanceof Double) {
                        this.commentTimestamp = ((Double) child.getValue()).longValue();
                    }
                    break;
            }
        }
    }

    /**
     * Converting the snapshot into an object
     */
    public NewsFeedComments(DataSnapshot snapshot, String newsFeedPostKey) {
        // Fills fields as the single-argument constructor does and also keeps the parent post key.
        // Here a timestamp is taken only when it is a Long.
        this.newsFeedPostKey = newsFeedPostKey;
        this.commentKey = snapshot.getKey();
        for (DataSnapshot child : snapshot.getChildren()) {
            switch (child.getKey()) {
                case COMMENT_CONTENT:
                    if (child.getValue() instanceof String) {
                        this.comment = (String) child.getValue();
                    }
                    break;
                case COMMENT_AUTHOR_KEY:
                    if (child.getValue() instanceof String) {
                        this.commentAuthorKey = (String) child.getValue();
                    }
                    break;
                case COMMENT_TIMESTAMP:
                    if (child.getValue() instanceof Long) {
                        this.commentTimestamp = (Long) child.getValue();
                    }
                    break;
            }
        }
    }

    /**
     * Will be used for CREATING new comments in the database
     */
    @Exclude
    public Map<String, Object> toMapComment() {
        HashMap<String, Object> result = new HashMap<>();
        // Only content, author and timestamp are written. The keys and commentAuthorUser are not
        // part of the stored node.
        result.put(COMMENT_CONTENT, comment);
        // The author is always the current signed-in user's UID, not commentAuthorKey. The result
        // of getFirebaseUser() is dereferenced without a check.
        result.put(COMMENT_AUTHOR_KEY, ConferenceApplication.getInstance().getFirebaseUser().getUid());
        // The database replaces this placeholder with its own time on write, so comments are
        // stamped by the server clock, not the device.
        result.put(COMMENT_TIMESTAMP, ServerValue.TIMESTAMP);
        return result;
    }

    /**
     * Returning the root key conneted to this node
     */
    public String getNewsFeedPostKey() {
        return newsFeedPostKey;
    }

    /**
     * Setting the root key of the child node
     */
    public void setNewsFeedPostKey(String newsFeedPostKey) {
        this.newsFeedPostKey = newsFeedPostKey;
    }

    /**
     * Returning the key for the comment section
     */
    public String getCommentKey() {
        return commentKey;
    }

    public void setCommentKey(String commentKey) {
        this.commentKey = commentKey;
    }

    public String getCommentAuthorKey() {
        return commentAuthorKey;
    }

    public void setCommentAuthorKey(String commentAuthorKey) {
        this.commentAuthorKey = commentAuthorKey;
    }

    public Long getCommentTimestamp() {
        return commentTimestamp;
    }

    public void setCommentTimestamp(Long commentTimestamp) {
        this.commentTimestamp = commentTimestamp;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public User getCommentAuthorUser() {
        return commentAuthorUser;
    }

    public void setCommentAuthorUser(User commentAuthorUser) {
        this.commentAuthorUser = commentAuthorUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.newsFeedPostKey);
        dest.writeString(this.commentKey);
        dest.writeString(this.commentAuthorKey);
        // writeValue keeps a null Long distinct from 0, which matches the readValue in the Parcel
        // constructor.
        dest.writeValue(this.commentTimestamp);
        dest.writeString(this.comment);
        // Writes a null marker when no author user is attached, and readParcelable then returns
        // null.
        dest.writeParcelable(this.commentAuthorUser, flags);
    }
}

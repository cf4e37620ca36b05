/*
 * Holds one news feed post. It is built either from a Firebase DataSnapshot, whose child keys are
 * matched by name, or through setters, and toMapPost turns it back into a three-entry map when a
 * new post is written. Instances pass between Android components as a Parcelable, and the parcel
 * constructor reads the same eleven values in the same order that writeToParcel writes them. The
 * liked state, author User, image Uri and orientation are not in the database; callers fill them
 * through setters, and they survive only through parceling.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the news feed model for a single post :d
 */
public class NewsFeedPosts implements Parcelable {
    /**
     * Android uses this to rebuild posts from a Parcel: createFromParcel delegates to the
     * protected parcel constructor, and newArray only allocates an array of null slots.
     */
    public static final Parcelable.Creator<NewsFeedPosts> CREATOR = new Parcelable.Creator<NewsFeedPosts>() {
        @Override
        public NewsFeedPosts createFromParcel(Parcel source) {
            return new NewsFeedPosts(source);
        }

        @Override
        public NewsFeedPosts[] newArray(int size) {
            return new NewsFeedPosts[size];
        }
    };
    // Database Fields
    public static final String NEWS_FEED_TIMESTAMP = "created_at_timestamp"; // Database attribute holding the creation timestamp
    /**
     * Each default below is what a post keeps when its snapshot lacks the matching child or holds
     * a value of another type, so a post without total_likes reports 0.
     */
    private String newsFeedKey = ""; // Creating a string to hold the news feed key
    private String authorKey = ""; // Referencing the user object by the Firebase UID node of that user
    private String content = "";
    private Long totalLikes = 0L; // Total likes will be long but will be stored as a field in Firebase
    private Long totalComments = 0L; // Total comments on this post will be long and will be a field in Firebase
    private Boolean isFlagged = false; // Does This Post require an OK push ?
    private Long timestamp = 0L;
    private Boolean isLiked = false;
    // New Objects
    private User authorUser;
    private Uri imageUri;
    private Integer orientation = 0; // Image orientation

    /**
     * Reads values in exactly the order writeToParcel writes them: three strings, five boxed
     * values, two parcelables, then the orientation. Adding or moving a field in one method but
     * not the other shifts every later read, and readValue keeps null boxed values as null.
     */
    protected NewsFeedPosts(Parcel in) {
        newsFeedKey = in.readString();
        authorKey = in.readString();
        content = in.readString();
        totalLikes = (Long) in.readValue(Long.class.getClassLoader());
        totalComments = (Long) in.readValue(Long.class.getClassLoader());
        isFlagged = (Boolean) in.readValue(Boolean.class.getClassLoader());
        timestamp = (Long) in.readValue(Long.class.getClassLoader());
        isLiked = (Boolean) in.readValue(Boolean.class.getClassLoader());
        authorUser = in.readParcelable(User.class.getClassLoader());
        imageUri = in.readParcelable(Uri.class.getClassLoader());
        orientation = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public NewsFeedPosts() {
    }

    /**
     * The post key comes from the snapshot itself, and each field comes from a child whose trimmed
     * key matches, so " content" is accepted. Children with unknown keys, or with a value of the
     * wrong type, are skipped and the field keeps its default.
     */
    public NewsFeedPosts(DataSnapshot snapshot) {
        this.newsFeedKey = snapshot.getKey();
        for (DataSnapshot child : snapshot.getChildren()) {
            switch (child.getKey().trim()) {
                case "content":
                    if (child.getValue() instanceof String) {
                        this.content = (String) child.getValue();
                    }
                    break;
                case "total_likes":
                    if (child.getValue() instanceof Long) {
                        this.totalLikes = (Long) child.getValue();
                    }
                    break;
                case "total_comments":
                    if (child.getValue() instanceof Long) {
                        this.totalComments = (Long) child.getValue();
                    }
                    break;
                // The server timestamp may arrive as a Long or a Double, and a Double is
                // truncated, so 1234.9 becomes 1234.
                case "created_at_timestamp":
                    if (child.getValue() instanceof Long) {
                        this.timestamp = (Long) child.getValue();
                    } else if (child.getValue() instanceof Double) {
                        this.timestamp = ((Double) child.getValue()).longValue();
                    }
                    break;
                case "is_flagged":
                    if (child.getValue() instanceof Boolean) {
                        this.isFlagged = (Boolean) child.getValue();
                    }
                    break;
                // Both author_id and author fill authorKey, so when a snapshot holds both, the one
                // iterated last wins.
                case "author_id":
                    if (child.getValue() instanceof String) {
                        this.authorKey = (String) child.getValue();
                    }
                    break;
                case "author":
                    if (child.getValue() instanceof String) {
                        this.authorKey = (String) child.getValue();
                    }
                    break;
            }
        }
    }

    /**
     * Will be used to get Map to created a new post
     */
    @Exclude
    public Map<String, Object> toMapPost() {
        // Only content, author_id and the timestamp are written; the key, counters and flag are
        // not part of the map. ServerValue.TIMESTAMP is a placeholder that the Firebase server
        // replaces with its own time when the map is saved, and the snapshot constructor reads it
        // back under the same key.
        HashMap<String, Object> result = new HashMap<>();
        result.put("content", content);
        result.put("author_id", authorKey);
        result.put(NEWS_FEED_TIMESTAMP, ServerValue.TIMESTAMP);
        return result;
    }

    public String getNewsFeedKey() {
        return newsFeedKey;
    }

    public void setNewsFeedKey(String newsFeedKey) {
        this.newsFeedKey = newsFeedKey;
    }

    public String getAuthorKey() {
        return authorKey;
    }

    public void setAuthorKey(String authorKey) {
        this.authorKey = authorKey;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getTotalLikes() {
        return totalLikes;
    }

    public void setTotalLikes(Long totalLikes) {
        this.totalLikes = totalLikes;
    }

    public Long getTotalComments() {
        return totalComments;
    }

    public void setTotalComments(Long totalComments) {
        this.totalComments = totalComments;
    }

    public Boolean getFlagged() {
        return isFlagged;
    }

    public void setFlagged(Boolean flagged) {
        isFlagged = flagged;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public User getAuthorUser() {
        return authorUser;
    }

    public void setAuthorUser(User authorUser) {
        this.authorUser = authorUser;
    }

    /**
     * isLiked is never read from the snapshot, so it stays false until a caller sets it.
     */
    public Boolean getLiked() {
        return isLiked;
    }

    public void setLiked(Boolean liked) {
        isLiked = liked;
    }

    /**
     * imageUri and orientation are never filled from the snapshot or written by toMapPost; they
     * exist only in memory and in parcels.
     */
    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public Integer getOrientation() {
        return orientation;
    }

    public void setOrientation(Integer orientation) {
        this.orientation = orientation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must stay in step with the parcel constructor. writeParcelable also
        // writes a null authorUser or imageUri, so the reader gets null in its place.
        dest.writeString(this.newsFeedKey);
        dest.writeString(this.authorKey);
        dest.writeString(this.content);
        dest.writeValue(this.totalLikes);
        dest.writeValue(this.totalComments);
        dest.writeValue(this.isFlagged);
        dest.writeValue(this.timestamp);
        dest.writeValue(this.isLiked);
        dest.writeParcelable(this.authorUser, flags);
        dest.writeParcelable(this.imageUri, flags);
        dest.writeValue(this.orientation);
    }
}

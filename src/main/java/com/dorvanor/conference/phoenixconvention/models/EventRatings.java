/*
 * Holds one rating that a writer left on an item: a numeric rating, review text and, for sessions,
 * a session string and a topic string. It is read from a Firebase DataSnapshot whose key
 * identifies the writer, and the rated item's key is passed in separately. toMapRating and
 * toMapSessionRating build the maps that are written back, and the Parcel methods move all six
 * fields in a fixed order.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class EventRatings implements Parcelable {

    public static final Parcelable.Creator<EventRatings> CREATOR = new Parcelable.Creator<EventRatings>() {
        @Override
        public EventRatings createFromParcel(Parcel in) {
            return new EventRatings(in);
        }

        @Override
        public EventRatings[] newArray(int size) {
            return new EventRatings[size];
        }
    };
    /**
     * Key of the rated item, supplied by the caller rather than read from the snapshot.
     */
    private String itemKey = "";

    private String writerKey;
    private String review = "";
    private Long rating = 0L;
    private String review_session = "";
    private String review_topic = "";

    public EventRatings() {
    }

    protected EventRatings(Parcel in) {
        itemKey = in.readString();
        writerKey = in.readString();
        review = in.readString();
        review_session = in.readString();
        review_topic = in.readString();
        rating = (Long) in.readValue(Long.class.getClassLoader());
    }

    /**
     * Child keys are trimmed and matched exactly against four literal names, and any other key is
     * ignored. A mistyped value keeps the default of 0 or an empty string.
     */
    public EventRatings(DataSnapshot withRatingSnapshot, String withItemKey) {
        this.writerKey = withRatingSnapshot.getKey();
        this.itemKey = withItemKey;
        for (DataSnapshot ratingSnapshot : withRatingSnapshot.getChildren()) {
            String key = ratingSnapshot.getKey().trim();
            switch (key) {
                case "rating":
                    if (ratingSnapshot.getValue() instanceof Long) {
                        this.rating = (Long) ratingSnapshot.getValue();
                    }
                    break;
                case "review":
                    if (ratingSnapshot.getValue() instanceof String) {
                        this.review = (String) ratingSnapshot.getValue();
                    }
                    break;
                case "review_session":
                    if (ratingSnapshot.getValue() instanceof String) {
                        this.review_session = (String) ratingSnapshot.getValue();
                    }
                    break;
                case "review_topic":
                    if (ratingSnapshot.getValue() instanceof String) {
                        this.review_topic = (String) ratingSnapshot.getValue();
                    }
                    break;
            }
        }
    }

    /**
     * Builds the write payload for a plain rating: the rating, the review and a
     * ServerValue.TIMESTAMP placeholder that the database replaces with its own time on write.
     * writerKey and itemKey are not part of the map.
     */
    @Exclude
    public Map<String, Object> toMapRating() {

        Map<String, Object> ratingsMap = new HashMap<>();
        ratingsMap.put("rating", rating);
        ratingsMap.put("review", review);
        ratingsMap.put("created_at_timestamp", ServerValue.TIMESTAMP);
        return ratingsMap;
    }

    /**
     * Same as toMapRating plus review_session and review_topic. Both map methods use the literal
     * keys the snapshot constructor reads.
     */
    @Exclude
    public Map<String, Object> toMapSessionRating() {

        Map<String, Object> ratingsMap = new HashMap<>();
        ratingsMap.put("rating", rating);
        ratingsMap.put("review", review);
        ratingsMap.put("review_session", review_session);
        ratingsMap.put("review_topic", review_topic);
        ratingsMap.put("created_at_timestamp", ServerValue.TIMESTAMP);
        return ratingsMap;
    }


    public String getWriterKey() {
        return writerKey;
    }

    public void setWriterKey(String writerKey) {
        this.writerKey = writerKey;
    }

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public Long getRating() {
        return rating;
    }

    public void setRating(Long rating) {
        this.rating = rating;
    }

    public String getReview_session() {
        return review_session;
    }

    public void setReview_session(String review_session) {
        this.review_session = review_session;
    }

    public String getReview_topic() {
        return review_topic;
    }

    public void setReview_topic(String review_topic) {
        this.review_topic = review_topic;
    }


    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor: the five strings first, then rating. rating
     * goes through writeValue so that a null rating survives.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(itemKey);
        dest.writeString(writerKey);
        dest.writeString(review);
        dest.writeString(review_session);
        dest.writeString(review_topic);
        dest.writeValue(rating);
    }
}

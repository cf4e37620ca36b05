/*
 * Holds one question asked in an event session in two forms. In the Firebase Realtime Database
 * form, @PropertyName ties each bean property to a snake_case key. In the Android Parcel form, the
 * object can be handed between components. A new question is written through toMapPost, which
 * carries only the asker, the text and a server-side timestamp; the remaining fields are filled
 * through the accessors.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class EventSessionQuestion implements Parcelable {

    public static final String ASKED_BY = "asked_by";
    public static final String QUESTION = "question";
    public static final String CREATED_AT_TIMESTAMP = "created_at_timestamp";
    public static final String TOTAL_LIKES = "total_likes";

    private String questionId;

    /**
     * Starts false, but a database value or a parcel can set it to null; it is stored under the
     * is_hidden key.
     */
    private Boolean isFlagged = false;

    private String askedBy;
    private String question;
    private Long createdAtTimestamp;
    private int totalLikes;
    private boolean isLiked;
    /**
     * Rebuilds questions through the Parcel constructor, which must read fields in the same order
     * writeToParcel writes them.
     */
    public static final Creator<EventSessionQuestion> CREATOR = new Creator<EventSessionQuestion>() {
        @Override
        public EventSessionQuestion createFromParcel(Parcel in) {
            return new EventSessionQuestion(in);
        }

        @Override
        public EventSessionQuestion[] newArray(int size) {
            return new EventSessionQuestion[size];
        }
    };
    private User author;

    public EventSessionQuestion() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, asker, text, timestamp, likes, liked
     * byte, author, hidden flag. Reordering either side shifts every later field.
     */
    protected EventSessionQuestion(Parcel in) {
        questionId = in.readString();
        askedBy = in.readString();
        question = in.readString();
        // readValue pairs with writeValue, so a null timestamp survives the round trip.
        createdAtTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        totalLikes = in.readInt();
        isLiked = in.readByte() != 0;
        author = in.readParcelable(User.class.getClassLoader());
        isFlagged = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Exclude
    public Map<String, Object> toMapPost() {
        HashMap<String, Object> result = new HashMap<>();
        result.put(ASKED_BY, askedBy);
        result.put(QUESTION, question);
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own clock on
        // write, so the local createdAtTimestamp is not sent; totalLikes and the hidden flag are
        // left out of the new record.
        result.put(CREATED_AT_TIMESTAMP, ServerValue.TIMESTAMP);
        return result;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    @PropertyName("is_hidden")
    public Boolean getFlagged() {
        return isFlagged;
    }

    @PropertyName("is_hidden")
    public void setFlagged(Boolean flagged) {
        isFlagged = flagged;
    }

    @PropertyName(ASKED_BY)
    public String getAskedBy() {
        return askedBy;
    }

    @PropertyName(ASKED_BY)
    public void setAskedBy(String askedBy) {
        this.askedBy = askedBy;
    }

    @PropertyName(QUESTION)
    public String getQuestion() {
        return question;
    }

    @PropertyName(QUESTION)
    public void setQuestion(String question) {
        this.question = question;
    }

    @PropertyName(CREATED_AT_TIMESTAMP)
    public Long getCreatedAtTimestamp() {
        return createdAtTimestamp;
    }

    @PropertyName(CREATED_AT_TIMESTAMP)
    public void setCreatedAtTimestamp(Long createdAtTimestamp) {
        this.createdAtTimestamp = createdAtTimestamp;
    }

    @PropertyName(TOTAL_LIKES)
    public int getTotalLikes() {
        return totalLikes;
    }

    @PropertyName(TOTAL_LIKES)
    public void setTotalLikes(int totalLikes) {
        this.totalLikes = totalLikes;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean liked) {
        isLiked = liked;
    }

    public User getAuthor() {
        return author;
    }

    public void setAuthor(User author) {
        this.author = author;
    }

    @Override
    public String toString() {
        return "EventSessionQuestion{" +
                "questionId='" + questionId + '\'' +
                ", askedBy='" + askedBy + '\'' +
                ", question='" + question + '\'' +
                ", createdAtTimestamp=" + createdAtTimestamp +
                ", totalLikes=" + totalLikes +
                ", isLiked=" + isLiked +
                ", author=" + author +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(questionId);
        dest.writeString(askedBy);
        dest.writeString(question);
        dest.writeValue(createdAtTimestamp);
        dest.writeInt(totalLikes);
        // The boolean travels as one byte, 1 or 0, matching the readByte() != 0 check on the read
        // side.
        dest.writeByte((byte) (isLiked ? 1 : 0));
        dest.writeParcelable(author, flags);
        // Written last with writeValue so that a null flag is kept; the constructor reads it last.
        dest.writeValue(isFlagged);
    }
}

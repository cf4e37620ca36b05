/*
 * Represents one feedback-form question together with the user's answer to it. The question's
 * text, type, options and header are read from a Firebase Realtime Database snapshot through the
 * @PropertyName accessors. The answer fields rating, comment and choice are sent back as a map
 * stamped with the server time. Parcelable support carries both question and answer state,
 * including isAnswered, between Android components.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class EventFeedbackQuestion implements Parcelable {

    private static final String TAG = EventFeedbackQuestion.class.getSimpleName();
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_RATING = "rating";
    public static final String TYPE_MULTIPLE_CHOICE = "multiple_choice";
    public static final String QUESTION = "question";
    public static final String TYPE = "type";
    public static final String OPTIONS = "options";
    public static final String CATEGORY = "header";
    private String feedbackQuestionId;
    private String question;
    private String type;
    private String options;
    private String category;
    private Integer rating;
    private String comment;
    private String choice;
    private boolean isAnswered;

    public EventFeedbackQuestion() {
    }

    /**
     * Leaves options and choice null.
     */
    public EventFeedbackQuestion(String feedbackQuestionId, String question, String type, Integer rating, String comment, boolean isAnswered, String category) {
        this.feedbackQuestionId = feedbackQuestionId;
        this.question = question;
        this.type = type;
        this.rating = rating;
        this.comment = comment;
        this.isAnswered = isAnswered;
        this.category = category;
    }

    /**
     * getValue maps the node into a temporary instance through the no-arg constructor and the
     * annotated setters. Only question, type, options and category are then copied; rating,
     * comment, choice and isAnswered keep their defaults. The snapshot must hold a value, since
     * getValue returns null for an empty node and the next line would then throw
     * NullPointerException.
     */
    public EventFeedbackQuestion(DataSnapshot feedbackQuestionSnapshot) {
        this.feedbackQuestionId = feedbackQuestionSnapshot.getKey();
        EventFeedbackQuestion response = feedbackQuestionSnapshot.getValue(EventFeedbackQuestion.class);
        this.question = response.getQuestion();
        this.type = response.getType();
        this.options = response.getOptions();
        // A missing header becomes an empty string, so category is never null after this
        // constructor.
        if (response.getCategory() != null) {
            this.category = response.getCategory();
        } else {
            this.category = "";
        }
    }

    @Exclude
    public Map<String, Object> toFeedbackResultsMap() {
        // Only the answer fields go into the map, null ones included. For a rating question
        // answered with 4, the map holds comment null, rating 4 and choice null. It also holds
        // created_at_timestamp set to ServerValue.TIMESTAMP, a placeholder the server replaces
        // with its own time when the write is applied.
        HashMap<String, Object> result = new HashMap<>();
        result.put("comment", comment);
        result.put("rating", rating);
        result.put("choice", choice);
        result.put("created_at_timestamp", ServerValue.TIMESTAMP);
        return result;
    }

    public String getFeedbackQuestionId() {
        return feedbackQuestionId;
    }

    public void setFeedbackQuestionId(String feedbackQuestionId) {
        this.feedbackQuestionId = feedbackQuestionId;
    }

    @PropertyName(QUESTION)
    public String getQuestion() {
        return question;
    }

    @PropertyName(QUESTION)
    public void setQuestion(String question) {
        this.question = question;
    }

    @PropertyName(TYPE)
    public String getType() {
        return type;
    }

    @PropertyName(TYPE)
    public void setType(String type) {
        this.type = type;
    }

    @PropertyName(OPTIONS)
    public String getOptions() {
        return options;
    }

    @PropertyName(OPTIONS)
    public void setOptions(String options) {
        this.options = options;
    }

    public Integer getRating() {
        return rating;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getChoice() {
        return choice;
    }

    public void setChoice(String choice) {
        this.choice = choice;
    }

    public boolean isAnswered() {
        return isAnswered;
    }

    public void setAnswered(boolean answered) {
        isAnswered = answered;
    }

    @PropertyName(CATEGORY)
    public String getCategory() {
        return category;
    }

    @PropertyName(CATEGORY)
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * choice is not included in this text.
     */
    @Override
    public String toString() {
        return "EventFeedbackQuestion{" +
                "feedbackQuestionId='" + feedbackQuestionId + '\'' +
                ", question='" + question + '\'' +
                ", type='" + type + '\'' +
                ", options='" + options + '\'' +
                ", rating=" + rating +
                ", comment='" + comment + '\'' +
                ", isAnswered=" + isAnswered +
                ", category='" + category + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly. rating is written with
        // writeValue so a null Integer survives the round trip, and isAnswered is stored as one
        // byte, 1 or 0.
        dest.writeString(this.feedbackQuestionId);
        dest.writeString(this.question);
        dest.writeString(this.type);
        dest.writeString(this.options);
        dest.writeValue(this.rating);
        dest.writeString(this.comment);
        dest.writeString(this.choice);
        dest.writeByte(this.isAnswered ? (byte) 1 : (byte) 0);
        dest.writeString(this.category);
    }

    protected EventFeedbackQuestion(Parcel in) {
        this.feedbackQuestionId = in.readString();
        this.question = in.readString();
        this.type = in.readString();
        this.options = in.readString();
        this.rating = (Integer) in.readValue(Integer.class.getClassLoader());
        this.comment = in.readString();
        this.choice = in.readString();
        // Any nonzero byte reads back as true, matching the 1 written for an answered question.
        this.isAnswered = in.readByte() != 0;
        this.category = in.readString();
    }

    public static final Parcelable.Creator<EventFeedbackQuestion> CREATOR = new Parcelable.Creator<EventFeedbackQuestion>() {
        @Override
        public EventFeedbackQuestion createFromParcel(Parcel source) {
            return new EventFeedbackQuestion(source);
        }

        @Override
        public EventFeedbackQuestion[] newArray(int size) {
            return new EventFeedbackQuestion[size];
        }
    };
}

/*
 * Holds one answer option of a poll, built either from a Firebase DataSnapshot node or restored
 * from a Parcel. The snapshot constructor uses the node's key as the answer key and fills the text
 * and count from its "name" and "total_answers" children. The Parcel constructor must read fields
 * in exactly the order writeToParcel writes them: key, value, total, chosen flag. The chosen flag
 * is never read from the snapshot, so it stays false until setChosenAnswer or a parcel sets it.
 */
package com.dorvanor.conference.phoenixconvention.models.polls;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

public class PollAnswers implements Parcelable {

    /**
     * These defaults remain when the snapshot has no matching child, so a node without "name"
     * keeps an empty answer text and a node without "total_answers" keeps 0.
     */
    private String pollAnswerKey = "";
    private String pollAnswerValue = "";
    private Long pollTotalAnswers = 0L;
    private Boolean isChosenAnswer = false;

    public PollAnswers() {

    }

    /**
     * Children whose key is neither "total_answers" nor "name" are ignored, and a null child key
     * is skipped before trimming so it cannot throw.
     */
    public PollAnswers(DataSnapshot answerSnapshot) {
        this.pollAnswerKey = answerSnapshot.getKey();

        for (DataSnapshot childSnapshot : answerSnapshot.getChildren()) {
            if (childSnapshot.getKey() != null) {
                // Keys are trimmed and lowercased first, so a child named " Total_Answers " still
                // matches the "total_answers" case.
                switch (childSnapshot.getKey().trim().toLowerCase()) {
                    case "total_answers":
                        // The cast throws ClassCastException if the stored value is not a Long,
                        // and a null value replaces the 0L default with null.
                        this.pollTotalAnswers = (Long) childSnapshot.getValue();
                        break;

                    case "name":
                        this.pollAnswerValue = (String) childSnapshot.getValue();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    protected PollAnswers(Parcel in) {
        pollAnswerKey = in.readString();
        pollAnswerValue = in.readString();
        // readValue and writeValue are used instead of primitive readers so that a null Long or
        // Boolean survives the round trip.
        pollTotalAnswers = (Long) in.readValue(Long.class.getClassLoader());
        isChosenAnswer = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pollAnswerKey);
        dest.writeString(pollAnswerValue);
        dest.writeValue(pollTotalAnswers);
        dest.writeValue(isChosenAnswer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this CREATOR to rebuild instances and arrays when a PollObject unparcels its
     * answer list.
     */
    public static final Creator<PollAnswers> CREATOR = new Creator<PollAnswers>() {
        @Override
        public PollAnswers createFromParcel(Parcel in) {
            return new PollAnswers(in);
        }

        @Override
        public PollAnswers[] newArray(int size) {
            return new PollAnswers[size];
        }
    };

    public String getPollAnswerKey() {
        return pollAnswerKey;
    }

    public void setPollAnswerKey(String pollAnswerKey) {
        this.pollAnswerKey = pollAnswerKey;
    }

    public String getPollAnswerValue() {
        return pollAnswerValue;
    }

    public void setPollAnswerValue(String pollAnswerValue) {
        this.pollAnswerValue = pollAnswerValue;
    }

    public Long getPollTotalAnswers() {
        return pollTotalAnswers;
    }

    public void setPollTotalAnswers(Long pollTotalAnswers) {
        this.pollTotalAnswers = pollTotalAnswers;
    }

    public Boolean getChosenAnswer() {
        return isChosenAnswer;
    }

    public void setChosenAnswer(Boolean chosenAnswer) {
        isChosenAnswer = chosenAnswer;
    }


    @Override
    public String toString() {
        return "PollAnswers{" + "pollAnswerKey='" + pollAnswerKey + '\'' +
                ", pollAnswerValue='" + pollAnswerValue + '\'' +
                ", pollTotalAnswers=" + pollTotalAnswers + ", isChosenAnswer=" + isChosenAnswer + '}';
    }

}

/*
 * Models one poll question with its list of answer options, parsed from a Firebase snapshot or
 * unparcelled. The snapshot constructor reads the question text, total count and edit flag from
 * child nodes, and turns each child under "options" into a PollAnswers in the order the snapshot
 * yields them. The user's tally and the answered flag are not part of the snapshot and are only
 * filled by setters or by a parcel. writeToParcel and the Parcel constructor must keep the same
 * field order, with the nested answers and tally delegated to their own CREATOR-based parcelling.
 */
package com.dorvanor.conference.phoenixconvention.models.polls;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

public class PollObject implements Parcelable {

    private String pollObjectKey = "";
    private String pollObjectQuestion = "";
    /**
     * Starts as an empty ArrayList so the "options" loop can append to it, and so a poll with no
     * options yields an empty list rather than null.
     */
    private List<PollAnswers> pollAnswersList = new ArrayList<PollAnswers>();
    /**
     * Null until setUserPollTally is called, because the snapshot constructor never sets it.
     */
    private UserPollTally userPollTally;

    private Boolean isPollAnswered = false;
    private Long pollTotalAnswers = 0L;
    private Boolean isAnswerEditable = false; //indicates if the answer can be modified or not


    public PollObject() {

    }

    /**
     * Keys are matched case-insensitively after trimming. Unknown keys fall out of the switch and
     * are ignored, and a child with a null key is skipped.
     */
    public PollObject(DataSnapshot pollSnapshot) {
        this.pollObjectKey = pollSnapshot.getKey();

        for (DataSnapshot childSnapshot : pollSnapshot.getChildren()) {
            if (childSnapshot.getKey() != null) {
                switch (childSnapshot.getKey().trim().toLowerCase()) {
                    case "total_answers":
                        this.pollTotalAnswers = (Long) childSnapshot.getValue();
                        break;

                    case "allows_change_vote":
                        // A null or non-Boolean value either sets the flag to null or throws
                        // ClassCastException from the cast.
                        this.isAnswerEditable = (Boolean) childSnapshot.getValue();
                        break;

                    case "question":
                        this.pollObjectQuestion = (String) childSnapshot.getValue();
                        break;
                    case "options":
                        // Each grandchild is appended, so an "options" node with three children,
                        // for example, produces a list of three PollAnswers, each parsed by its
                        // own snapshot constructor.
                        for (DataSnapshot nodeSnapshot : childSnapshot.getChildren()) {
                            pollAnswersList.add(new PollAnswers(nodeSnapshot));
                        }
                        break;

                }
            }
        }
    }

    protected PollObject(Parcel in) {
        pollObjectKey = in.readString();
        pollObjectQuestion = in.readString();
        // createTypedArrayList pairs with writeTypedList and rebuilds each element through
        // PollAnswers.CREATOR into a new list.
        pollAnswersList = in.createTypedArrayList(PollAnswers.CREATOR);
        // writeParcelable records the class name and tolerates a null tally, so readParcelable
        // needs a class loader that can see UserPollTally.
        userPollTally = in.readParcelable(UserPollTally.class.getClassLoader());
        isPollAnswered = (Boolean) in.readValue(Boolean.class.getClassLoader());
        pollTotalAnswers = (Long) in.readValue(Long.class.getClassLoader());
        isAnswerEditable = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pollObjectKey);
        dest.writeString(pollObjectQuestion);
        dest.writeTypedList(pollAnswersList);
        dest.writeParcelable(userPollTally, flags);
        dest.writeValue(isPollAnswered);
        dest.writeValue(pollTotalAnswers);
        dest.writeValue(isAnswerEditable);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PollObject> CREATOR = new Creator<PollObject>() {
        @Override
        public PollObject createFromParcel(Parcel in) {
            return new PollObject(in);
        }

        @Override
        public PollObject[] newArray(int size) {
            return new PollObject[size];
        }
    };

    public UserPollTally getUserPollTally() {
        return userPollTally;
    }

    public void setUserPollTally(UserPollTally userPollTally) {
        this.userPollTally = userPollTally;
    }

    public String getPollObjectKey() {
        return pollObjectKey;
    }

    public void setPollObjectKey(String pollObjectKey) {
        this.pollObjectKey = pollObjectKey;
    }

    public String getPollObjectQuestion() {
        return pollObjectQuestion;
    }

    public void setPollObjectQuestion(String pollObjectQuestion) {
        this.pollObjectQuestion = pollObjectQuestion;
    }

    /**
     * Returns the live list, so changes made by callers alter this poll's answers directly.
     */
    public List<PollAnswers> getPollAnswersList() {
        return pollAnswersList;
    }

    public void setPollAnswersList(List<PollAnswers> pollAnswersList) {
        this.pollAnswersList = pollAnswersList;
    }

    public Boolean getPollAnswered() {
        return isPollAnswered;
    }

    public void setPollAnswered(Boolean pollAnswered) {
        isPollAnswered = pollAnswered;
    }

    public Long getPollTotalAnswers() {
        return pollTotalAnswers;
    }

    public void setPollTotalAnswers(Long pollTotalAnswers) {
        this.pollTotalAnswers = pollTotalAnswers;
    }

    public Boolean getAnswerEditable() {
        return isAnswerEditable;
    }

    public void setAnswerEditable(Boolean answerEditable) {
        isAnswerEditable = answerEditable;
    }


    @Override
    public String toString() {
        // The nested list prints each PollAnswers through its own toString, while the tally prints
        // Object's default form because UserPollTally does not override toString.
        return "PollObject{" + "pollObjectKey='" + pollObjectKey + '\'' +
                ", pollObjectQuestion='" + pollObjectQuestion + '\'' +
                ", pollAnswersList=" + pollAnswersList +
                ", userPollTally=" + userPollTally +
                ", isPollAnswered=" + isPollAnswered +
                ", pollTotalAnswers=" + pollTotalAnswers +
                ", isAnswerEditable=" + isAnswerEditable +
                '}';
    }


}

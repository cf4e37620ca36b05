/*
 * Stores one user's selections for a poll, as a map from answer keys to Boolean flags copied from
 * a snapshot's children. The snapshot's key becomes the poll key. Parcelling writes the key and
 * then the whole HashMap as a Serializable, and reads them back in the same order.
 */
package com.dorvanor.conference.phoenixconvention.models.polls;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;

public class UserPollTally implements Parcelable {

    private String pollKey = "";
    /**
     * Keys are answer keys taken from child snapshot keys, and values are whatever Boolean each
     * child holds.
     */
    private HashMap<String, Boolean> pollAnswersMap = new HashMap<>();

    public UserPollTally() {
    }

    public UserPollTally(DataSnapshot pollSnapshot) {
        this.pollKey = pollSnapshot.getKey();

        for (DataSnapshot answerSnapshot : pollSnapshot.getChildren()) {

            // Each child key appears once under its parent, so nothing is overwritten here. A
            // non-Boolean value makes the cast throw ClassCastException.
            pollAnswersMap.put(answerSnapshot.getKey(), (Boolean) answerSnapshot.getValue());

        }

    }

    protected UserPollTally(Parcel in) {
        pollKey = in.readString();
        // readSerializable returns a plain Serializable, so this cast is unchecked and the map is
        // rebuilt as a new HashMap.
        pollAnswersMap = (HashMap<String, Boolean>) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pollKey);
        dest.writeSerializable(pollAnswersMap);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserPollTally> CREATOR = new Creator<UserPollTally>() {
        @Override
        public UserPollTally createFromParcel(Parcel in) {
            return new UserPollTally(in);
        }

        @Override
        public UserPollTally[] newArray(int size) {
            return new UserPollTally[size];
        }
    };

    public String getPollKey() {
        return pollKey;
    }

    public void setPollKey(String pollKey) {
        this.pollKey = pollKey;
    }

    /**
     * Returns the live map, so caller edits change this tally.
     */
    public HashMap<String, Boolean> getPollAnswersMap() {
        return pollAnswersMap;
    }

    public void setPollAnswersMap(HashMap<String, Boolean> pollAnswersMap) {
        this.pollAnswersMap = pollAnswersMap;
    }

}

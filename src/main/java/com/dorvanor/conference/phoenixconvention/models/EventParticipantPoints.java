/*
 * Represents one points entry awarded to a participant: its database key, creation timestamp,
 * description and value, plus a participant key and a day number. The snapshot constructor fills
 * only the first four. The participant key and day number come from setters or a Parcel, and
 * retrievePointsUpToDay then filters a list by the day number. Parcel support copies all six
 * fields in a fixed order.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;

import java.util.ArrayList;
import java.util.List;

public class EventParticipantPoints implements Parcelable {

    private static final String CREATED_AT_TIMESTAMP = "created_at_timestamp";
    private static final String DESCRIPTION = "description";
    private static final String VALUE = "value";

    public static final Parcelable.Creator<EventParticipantPoints> CREATOR = new Parcelable.Creator<EventParticipantPoints>() {
        @Override
        public EventParticipantPoints createFromParcel(Parcel in) {
            return new EventParticipantPoints(in);
        }

        @Override
        public EventParticipantPoints[] newArray(int size) {
            return new EventParticipantPoints[size];
        }
    };

    private String participantKey;
    private String key;
    private Long createdAtTimestamp;
    private String description;
    private Long value;
    private Integer dayNumber;

    public EventParticipantPoints() {
    }

    /**
     * The snapshot's own key becomes the entry key, and its children supply the other fields.
     * Child keys are lowercased and trimmed first, so "Value " matches VALUE. A child whose value
     * has the wrong type, such as a Double for value, leaves that field null.
     */
    public EventParticipantPoints(DataSnapshot fromPoints, String withParticipantKey) {
        this.key = fromPoints.getKey();
        for (DataSnapshot pointSnapshot : fromPoints.getChildren()) {
            if (pointSnapshot.getKey() != null) {
                String key = pointSnapshot.getKey().toLowerCase().trim();
                switch (key) {
                    case CREATED_AT_TIMESTAMP:
                        if (pointSnapshot.getValue() instanceof Long) {
                            this.createdAtTimestamp = (Long) pointSnapshot.getValue();
                        }
                        break;
                    case DESCRIPTION:
                        if (pointSnapshot.getValue() instanceof String) {
                            this.description = (String) pointSnapshot.getValue();
                        }
                        break;
                    case VALUE:
                        if (pointSnapshot.getValue() instanceof Long) {
                            this.value = (Long) pointSnapshot.getValue();
                        }
                        break;
                }
            }
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getCreatedAtTimestamp() {
        return createdAtTimestamp;
    }

    public void setCreatedAtTimestamp(Long createdAtTimestamp) {
        this.createdAtTimestamp = createdAtTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public String getParticipantKey() {
        return participantKey;
    }

    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    public Integer getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(Integer dayNumber) {
        this.dayNumber = dayNumber;
    }

    /**
     * Keeps entries whose dayNumber is at most k, inclusive, in input order, and logs and leaves
     * out entries whose day is null. For example, days 1, 2, 3 and null with k = 2 yield the first
     * two entries. It returns a new list and does not change the input.
     */
    public static ArrayList<EventParticipantPoints> retrievePointsUpToDay(List<EventParticipantPoints> eventParticipantPoints, int k) {
        ArrayList<EventParticipantPoints> returnList = new ArrayList<>();
        for (EventParticipantPoints participantPoints : eventParticipantPoints) {
            if (participantPoints.getDayNumber() != null) {
                if (participantPoints.getDayNumber() <= k) {
                    returnList.add(participantPoints);
                }
            } else {
                Log.e("EPP", "Day is null");
            }
        }
        return returnList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads. writeValue keeps the nullable Long and
     * Integer fields null across the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(participantKey);
        dest.writeString(key);
        dest.writeValue(createdAtTimestamp);
        dest.writeString(description);
        dest.writeValue(value);
        dest.writeValue(dayNumber);

    }

    /**
     * Reads the six fields back in writeToParcel's order, with readValue restoring nulls for the
     * boxed fields.
     */
    protected EventParticipantPoints(Parcel in) {
        participantKey = in.readString();
        key = in.readString();
        createdAtTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        description = in.readString();
        value = (Long) in.readValue(Long.class.getClassLoader());
        dayNumber = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public String toString() {
        return "EventParticipantPoints{" +
                "participantKey='" + participantKey + '\'' +
                ", key='" + key + '\'' +
                ", createdAtTimestamp=" + createdAtTimestamp +
                ", description='" + description + '\'' +
                ", value=" + value +
                ", dayNumber=" + dayNumber +
                '}';
    }
}

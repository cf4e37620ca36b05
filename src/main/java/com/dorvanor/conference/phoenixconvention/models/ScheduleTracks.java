/*
 * Models a schedule track with an id, name and description, built either from a Firebase
 * DataSnapshot or through setters, and passed between Android components as a Parcelable. The
 * parcel constructor reads the three strings in the same order writeToParcel writes them.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

/**
 * This is model for the activity schedule on days sections
 */
public class ScheduleTracks implements Parcelable {

    public static final Creator<ScheduleTracks> CREATOR = new Creator<ScheduleTracks>() {
        @Override
        public ScheduleTracks createFromParcel(Parcel source) {
            return new ScheduleTracks(source);
        }

        @Override
        public ScheduleTracks[] newArray(int size) {
            return new ScheduleTracks[size];
        }
    };
    // Database Fields
    public static final String SCHEDULE_NAME = "name";
    public static final String SCHEDULE_DESCRIPTION = "description";
    private String scheduleTrackId;
    private String name; // Name of the track
    private String description;

    public ScheduleTracks() {
    }

    /**
     * The id comes from the snapshot key. Each child key is lowercased and trimmed before
     * matching, so " Name" and "NAME" both fill name, and children with null or other keys are
     * skipped.
     */
    public ScheduleTracks(DataSnapshot snapshot) {
        this.scheduleTrackId = snapshot.getKey();
        for (DataSnapshot child : snapshot.getChildren()) {
            if (child.getKey() != null) {
                switch (child.getKey().toLowerCase().trim()) {
                    // A matching child with a non-String value sets the field to an empty string,
                    // while a missing child leaves it null, so callers may see either.
                    case SCHEDULE_DESCRIPTION:
                        if (child.getValue() instanceof String) {
                            this.description = (String) child.getValue();
                        } else {
                            this.description = "";
                        }
                        break;
                    case SCHEDULE_NAME:
                        if (child.getValue() instanceof String) {
                            this.name = (String) child.getValue();
                        } else {
                            this.name = "";
                        }
                        break;
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the private parcel constructor below, or fields are read
        // into the wrong slots.
        dest.writeString(this.scheduleTrackId);
        dest.writeString(this.name);
        dest.writeString(this.description);
    }

    /**
     * Private, and reached only through CREATOR.
     */
    private ScheduleTracks(Parcel in) {
        this.scheduleTrackId = in.readString();
        this.name = in.readString();
        this.description = in.readString();
    }


    public String getScheduleTrackId() {
        return scheduleTrackId;
    }

    public void setScheduleTrackId(String scheduleTrackId) {
        this.scheduleTrackId = scheduleTrackId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

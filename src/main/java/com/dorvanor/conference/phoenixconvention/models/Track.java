/*
 * Holds one track's name and colour. When the database fills it through getValue, the annotated
 * setters map the child names, and trackId is left out and set afterwards. The same three strings
 * go into a Parcel and come back out in the same order.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

/**
 * One schedule track of an event, read with getValue from the event's tracks. trackId is the
 * snapshot key, set by the loader. colorCode is a "#RRGGBB" string for Color.parseColor.
 */
public class Track implements Parcelable {

    public static final String NAME = "name";
    public static final String COLOR_CODE = "color_code";

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    private String trackId;
    private String name = "";
    /**
     * Has no default, unlike name, so a track without a color_code child keeps null here.
     */
    private String colorCode;

    /**
     * getValue needs this no-argument constructor to create the object before it calls the
     * setters.
     */
    public Track() {
    }

    protected Track(Parcel in) {
        trackId = in.readString();
        name = in.readString();
        colorCode = in.readString();
    }

    @Exclude
    public String getTrackId() {
        return trackId;
    }

    @Exclude
    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    @PropertyName(NAME)
    public String getName() {
        return name;
    }

    @PropertyName(NAME)
    public void setName(String name) {
        this.name = name;
    }

    @PropertyName(COLOR_CODE)
    public String getColorCode() {
        return colorCode;
    }

    @PropertyName(COLOR_CODE)
    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    @Override
    public String toString() {
        return "Track{" +
                "trackId='" + trackId + '\'' +
                ", name='" + name + '\'' +
                ", colorCode='" + colorCode + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trackId);
        dest.writeString(name);
        dest.writeString(colorCode);
    }
}

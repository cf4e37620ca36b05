/*
 * Holds one event's data for Firebase Realtime Database mapping, and for passing between Android
 * components as a Parcelable. The database reads and writes only the properties whose accessors
 * carry @PropertyName, each keyed by one of the string constants. The id, tracks and keywords are
 * @Exclude, so they never come from or go to the database. Parcel writing and reading copy every
 * field, tracks and keywords included, in one fixed order, so an Event sent through an Intent
 * arrives with the data the loaders added. getEventDaySpan is the only derived value.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.List;

/**
 * An event, read with getValue from events/<eventId>. eventId is the snapshot key, and the tracks
 * and keywords are loaded from their own nodes; the loaders set all three. Timestamps are epoch
 * milliseconds. timestampList holds the start of each event day, first day first.
 */
public class Event implements Parcelable {

    /**
     * Child keys under an event node. The getter and setter of each property carry the same key,
     * so reading and writing agree.
     */
    public static final String COMPANY_ID = "company_id";
    public static final String NAME = "name";
    public static final String TAG_LINE = "tag_line";
    public static final String DESCRIPTION = "description";
    public static final String ADDRESS = "address";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String START_TIMESTAMP = "start_timestamp";
    public static final String END_TIMESTAMP = "end_timestamp";
    public static final String TIMESTAMP_LIST = "timestamp_list";
    public static final String APP_PRIMARY_COLOR = "app_primary_color";
    public static final String APP_ACCENT_COLOR = "app_accent_color";
    public static final String IS_PARTY_FEATURE_ENABLED = "is_party_feature_enabled";

    /**
     * Rebuilds an Event through the Parcel constructor when the system unparcels it, for example
     * from Intent extras.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    /**
     * Stays null until it is set from the snapshot key, since the database mapping skips it.
     */
    private String eventId;
    private String companyId = "";
    private String eventName = "";
    private String eventTagLine = "";
    private String eventStringDescription = "";
    private String eventAddress = "";
    /**
     * Coordinates default to 0.0 when the node has no latitude or longitude.
     */
    private double eventLatitude;
    private double eventLongitude;
    private long eventStartTimestamp;
    private long eventEndTimestamp;
    /**
     * Starts empty, so a node without timestamp_list still gives a usable list. A setter call can
     * still replace it with null, which getEventDaySpan allows for.
     */
    private List<Long> timestampList = new ArrayList<>();
    private String eventAppPrimaryColor;
    private String eventAppAccentColor;
    /**
     * Boxed, so callers should allow for null: both the setter and unparcelling can yield it,
     * whatever the false default.
     */
    private Boolean eventIsPartyFeatureEnabled = false;
    private ArrayList<Track> eventTracks = new ArrayList<>();
    private ArrayList<Keyword> eventKeywords = new ArrayList<>();

    /**
     * Firebase's getValue needs this public no-argument constructor to create the object before
     * setting its properties.
     */
    public Event() {
    }

    /**
     * Each read consumes the next value in the stream. A read added or moved here without the same
     * change in writeToParcel shifts every later field.
     */
    protected Event(Parcel in) {
        eventId = in.readString();
        companyId = in.readString();
        eventName = in.readString();
        eventTagLine = in.readString();
        eventStringDescription = in.readString();
        eventAddress = in.readString();
        eventLatitude = in.readDouble();
        eventLongitude = in.readDouble();
        eventStartTimestamp = in.readLong();
        eventEndTimestamp = in.readLong();
        // readList fills the list it is given, so the list must exist before the call. The Long
        // class loader is used for its boxed elements.
        timestampList = new ArrayList<>();
        in.readList(timestampList, Long.class.getClassLoader());
        eventAppPrimaryColor = in.readString();
        eventAppAccentColor = in.readString();
        // readValue restores whatever writeValue stored, including null.
        eventIsPartyFeatureEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Track and Keyword must each expose their own CREATOR. The lists arrive as new ArrayList
        // instances.
        eventTracks = in.createTypedArrayList(Track.CREATOR);
        eventKeywords = in.createTypedArrayList(Keyword.CREATOR);
    }

    /**
     * Excluded from the database mapping, because the id lives in the snapshot key, not in a
     * child.
     */
    @Exclude
    public String getEventId() {
        return eventId;
    }

    @Exclude
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @PropertyName(COMPANY_ID)
    public String getCompanyId() {
        return companyId;
    }

    @PropertyName(COMPANY_ID)
    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    @PropertyName(NAME)
    public String getEventName() {
        return eventName;
    }

    @PropertyName(NAME)
    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    @PropertyName(TAG_LINE)
    public String getEventTagLine() {
        return eventTagLine;
    }

    @PropertyName(TAG_LINE)
    public void setEventTagLine(String eventTagLine) {
        this.eventTagLine = eventTagLine;
    }

    @PropertyName(DESCRIPTION)
    public String getEventStringDescription() {
        return eventStringDescription;
    }

    @PropertyName(DESCRIPTION)
    public void setEventStringDescription(String eventStringDescription) {
        this.eventStringDescription = eventStringDescription;
    }

    @PropertyName(ADDRESS)
    public String getEventAddress() {
        return eventAddress;
    }

    @PropertyName(ADDRESS)
    public void setEventAddress(String eventAddress) {
        this.eventAddress = eventAddress;
    }

    @PropertyName(LATITUDE)
    public double getEventLatitude() {
        return eventLatitude;
    }

    @PropertyName(LATITUDE)
    public void setEventLatitude(double eventLatitude) {
        this.eventLatitude = eventLatitude;
    }

    @PropertyName(LONGITUDE)
    public double getEventLongitude() {
        return eventLongitude;
    }

    @PropertyName(LONGITUDE)
    public void setEventLongitude(double eventLongitude) {
        this.eventLongitude = eventLongitude;
    }

    @PropertyName(START_TIMESTAMP)
    public long getEventStartTimestamp() {
        return eventStartTimestamp;
    }

    @PropertyName(START_TIMESTAMP)
    public void setEventStartTimestamp(long eventStartTimestamp) {
        this.eventStartTimestamp = eventStartTimestamp;
    }

    @PropertyName(END_TIMESTAMP)
    public long getEventEndTimestamp() {
        return eventEndTimestamp;
    }

    @PropertyName(END_TIMESTAMP)
    public void setEventEndTimestamp(long eventEndTimestamp) {
        this.eventEndTimestamp = eventEndTimestamp;
    }

    @PropertyName(TIMESTAMP_LIST)
    public List<Long> getTimestampList() {
        return timestampList;
    }

    @PropertyName(TIMESTAMP_LIST)
    public void setTimestampList(List<Long> timestampList) {
        this.timestampList = timestampList;
    }

    /**
     * Derived from timestampList: the index of the last day, so a two-day event spans 1. The
     * leaderboard reads timestampList up to this index.
     */
    @Exclude
    public int getEventDaySpan() {
        // Null, empty and one-day lists all give 0. For three day starts [d0, d1, d2], the result
        // is 3 - 1 = 2.
        return timestampList != null && !timestampList.isEmpty() ? timestampList.size() - 1 : 0;
    }

    @PropertyName(APP_PRIMARY_COLOR)
    public String getEventAppPrimaryColor() {
        return eventAppPrimaryColor;
    }

    @PropertyName(APP_PRIMARY_COLOR)
    public void setEventAppPrimaryColor(String eventAppPrimaryColor) {
        this.eventAppPrimaryColor = eventAppPrimaryColor;
    }

    @PropertyName(APP_ACCENT_COLOR)
    public String getEventAppAccentColor() {
        return eventAppAccentColor;
    }

    @PropertyName(APP_ACCENT_COLOR)
    public void setEventAppAccentColor(String eventAppAccentColor) {
        this.eventAppAccentColor = eventAppAccentColor;
    }

    @PropertyName(IS_PARTY_FEATURE_ENABLED)
    public Boolean getEventIsPartyFeatureEnabled() {
        return eventIsPartyFeatureEnabled;
    }

    @PropertyName(IS_PARTY_FEATURE_ENABLED)
    public void setEventIsPartyFeatureEnabled(Boolean eventIsPartyFeatureEnabled) {
        this.eventIsPartyFeatureEnabled = eventIsPartyFeatureEnabled;
    }

    /**
     * Excluded from the database mapping. A freshly read Event therefore has empty track and
     * keyword lists until setEventTracks and setEventKeywords are called.
     */
    @Exclude
    public ArrayList<Track> getEventTracks() {
        return eventTracks;
    }

    @Exclude
    public void setEventTracks(ArrayList<Track> eventTracks) {
        this.eventTracks = eventTracks;
    }

    @Exclude
    public ArrayList<Keyword> getEventKeywords() {
        return eventKeywords;
    }

    @Exclude
    public void setEventKeywords(ArrayList<Keyword> eventKeywords) {
        this.eventKeywords = eventKeywords;
    }

    @Override
    public String toString() {
        // The tag line and description are left out of this string.
        return "Event{" +
                "eventId='" + eventId + '\'' +
                ", companyId='" + companyId + '\'' +
                ", eventName='" + eventName + '\'' +
                ", eventAddress='" + eventAddress + '\'' +
                ", eventLatitude=" + eventLatitude +
                ", eventLongitude=" + eventLongitude +
                ", eventStartTimestamp=" + eventStartTimestamp +
                ", eventEndTimestamp=" + eventEndTimestamp +
                ", timestampList=" + timestampList +
                ", eventAppPrimaryColor='" + eventAppPrimaryColor + '\'' +
                ", eventAppAccentColor='" + eventAppAccentColor + '\'' +
                ", eventIsPartyFeatureEnabled=" + eventIsPartyFeatureEnabled +
                ", eventTracks=" + eventTracks +
                ", eventKeywords=" + eventKeywords +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventId);
        dest.writeString(companyId);
        dest.writeString(eventName);
        dest.writeString(eventTagLine);
        dest.writeString(eventStringDescription);
        dest.writeString(eventAddress);
        dest.writeDouble(eventLatitude);
        dest.writeDouble(eventLongitude);
        dest.writeLong(eventStartTimestamp);
        dest.writeLong(eventEndTimestamp);
        // writeList stores each Long with its own type tag, which is why the reader passes a class
        // loader.
        dest.writeList(timestampList);
        dest.writeString(eventAppPrimaryColor);
        dest.writeString(eventAppAccentColor);
        // writeValue accepts null, so a missing flag stays null rather than becoming false.
        dest.writeValue(eventIsPartyFeatureEnabled);
        // writeTypedList writes a null list as a marker, which createTypedArrayList reads back as
        // null.
        dest.writeTypedList(eventTracks);
        dest.writeTypedList(eventKeywords);
    }
}

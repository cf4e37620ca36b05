/*
 * Models one session for Firebase Realtime Database mapping, and for Parcelable transfer between
 * screens. Database keys come from the string constants on the @PropertyName accessors. The id,
 * the joined flag and the speaker list are @Exclude and are set in memory only. Two static rules
 * drive joining: isSessionConflict checks a candidate against the other joined sessions for any
 * time overlap, and isSessionJoiningPeriodExpired closes joining at the start time. Parcelling
 * carries every field, joined and speakers included, in one fixed order.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.List;

/**
 * A session of the event, read with getValue from the event's sessions. sessionId is the snapshot
 * key; joined and speakers are filled by the screens that list sessions. Timestamps are epoch
 * milliseconds, and keywords holds keyword ids.
 */
public class Session implements Parcelable {

    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String VENUE = "venue";
    public static final String START_TIMESTAMP = "start_timestamp";
    public static final String END_TIMESTAMP = "end_timestamp";
    public static final String EVENT_TRACK_ID = "event_track_id";
    public static final String KEYWORDS = "keywords";
    public static final String IS_OPEN_TO_ALL = "is_open_to_all";
    public static final String IS_RATABLE = "is_ratable";

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    /**
     * Null until set from the snapshot key, since the database mapping skips it.
     */
    private String sessionId;
    private String title = "";
    private String description = "";
    private String venue = "";
    private long startTimestamp;
    private long endTimestamp;
    /**
     * Has no default, so it stays null when the node has no event_track_id.
     */
    private String eventTrackId;
    private List<String> keywords = new ArrayList<>();
    private boolean isOpenToAll;
    private boolean isRatable;
    /**
     * In memory only: marks the sessions that have been joined, and feeds isSessionConflict.
     */
    private boolean isJoined;
    private ArrayList<Speaker> speakers = new ArrayList<>();

    /**
     * Required by getValue to create the object before setting its properties.
     */
    public Session() {
    }

    protected Session(Parcel in) {
        sessionId = in.readString();
        title = in.readString();
        description = in.readString();
        venue = in.readString();
        startTimestamp = in.readLong();
        endTimestamp = in.readLong();
        eventTrackId = in.readString();
        // createStringArrayList returns a new list, or null if null was written.
        keywords = in.createStringArrayList();
        // Each boolean travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        isOpenToAll = in.readByte() != 0;
        isRatable = in.readByte() != 0;
        isJoined = in.readByte() != 0;
        speakers = in.createTypedArrayList(Speaker.CREATOR);
    }

    /**
     * True when another joined session overlaps this one in time. A session that is already
     * joined never conflicts, so leaving it is always allowed.
     */
    public static boolean isSessionConflict(Session session, ArrayList<Session> allSessions) {
        if (session.isJoined()) return false;
        for (Session other : allSessions) {
            // Two sessions overlap when each starts before the other ends, so sessions that only
            // touch do not conflict. With a joined session at 10:00 to 11:00, a candidate at 11:00
            // to 12:00 passes. A candidate at 10:30 to 11:30 conflicts, because 10:00 < 11:30 and
            // 10:30 < 11:00. A joined entry with the candidate's own id, or with a null id, is
            // skipped, and an empty list never conflicts.
            if (other.isJoined() && other.getSessionId() != null && !other.getSessionId().equals(session.getSessionId())
                    && other.getStartTimestamp() < session.getEndTimestamp()
                    && session.getStartTimestamp() < other.getEndTimestamp()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joining and leaving close when the session starts.
     */
    public static boolean isSessionJoiningPeriodExpired(Session session) {
        // Uses the device clock. At exactly the start millisecond, the period already counts as
        // expired.
        return System.currentTimeMillis() >= session.getStartTimestamp();
    }

    /**
     * Excluded from the mapping, because the id is the snapshot key.
     */
    @Exclude
    public String getSessionId() {
        return sessionId;
    }

    @Exclude
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @PropertyName(TITLE)
    public String getTitle() {
        return title;
    }

    @PropertyName(TITLE)
    public void setTitle(String title) {
        this.title = title;
    }

    @PropertyName(DESCRIPTION)
    public String getDescription() {
        return description;
    }

    @PropertyName(DESCRIPTION)
    public void setDescription(String description) {
        this.description = description;
    }

    @PropertyName(VENUE)
    public String getVenue() {
        return venue;
    }

    @PropertyName(VENUE)
    public void setVenue(String venue) {
        this.venue = venue;
    }

    @PropertyName(START_TIMESTAMP)
    public long getStartTimestamp() {
        return startTimestamp;
    }

    @PropertyName(START_TIMESTAMP)
    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    @PropertyName(END_TIMESTAMP)
    public long getEndTimestamp() {
        return endTimestamp;
    }

    @PropertyName(END_TIMESTAMP)
    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    @PropertyName(EVENT_TRACK_ID)
    public String getEventTrackId() {
        return eventTrackId;
    }

    @PropertyName(EVENT_TRACK_ID)
    public void setEventTrackId(String eventTrackId) {
        this.eventTrackId = eventTrackId;
    }

    @PropertyName(KEYWORDS)
    public List<String> getKeywords() {
        return keywords;
    }

    @PropertyName(KEYWORDS)
    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    /**
     * The getter and setter both carry the key, so the value maps to is_open_to_all in both
     * directions.
     */
    @PropertyName(IS_OPEN_TO_ALL)
    public boolean isOpenToAll() {
        return isOpenToAll;
    }

    @PropertyName(IS_OPEN_TO_ALL)
    public void setOpenToAll(boolean openToAll) {
        isOpenToAll = openToAll;
    }

    @PropertyName(IS_RATABLE)
    public boolean isRatable() {
        return isRatable;
    }

    @PropertyName(IS_RATABLE)
    public void setRatable(boolean ratable) {
        isRatable = ratable;
    }

    /**
     * Excluded, so the joined state is never written to or read from the session node.
     */
    @Exclude
    public boolean isJoined() {
        return isJoined;
    }

    @Exclude
    public void setJoined(boolean joined) {
        isJoined = joined;
    }

    /**
     * Excluded from the mapping. The list starts empty and must be filled by the caller.
     */
    @Exclude
    public ArrayList<Speaker> getSpeakers() {
        return speakers;
    }

    @Exclude
    public void setSpeakers(ArrayList<Speaker> speakers) {
        this.speakers = speakers;
    }

    @Override
    public String toString() {
        // The description and speakers are left out of this string.
        return "Session{" +
                "sessionId='" + sessionId + '\'' +
                ", title='" + title + '\'' +
                ", venue='" + venue + '\'' +
                ", startTimestamp=" + startTimestamp +
                ", endTimestamp=" + endTimestamp +
                ", eventTrackId='" + eventTrackId + '\'' +
                ", keywords=" + keywords +
                ", isOpenToAll=" + isOpenToAll +
                ", isRatable=" + isRatable +
                ", isJoined=" + isJoined +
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
        dest.writeString(sessionId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(venue);
        dest.writeLong(startTimestamp);
        dest.writeLong(endTimestamp);
        dest.writeString(eventTrackId);
        dest.writeStringList(keywords);
        dest.writeByte((byte) (isOpenToAll ? 1 : 0));
        dest.writeByte((byte) (isRatable ? 1 : 0));
        dest.writeByte((byte) (isJoined ? 1 : 0));
        // A null speaker list is written as a marker, which createTypedArrayList reads back as
        // null.
        dest.writeTypedList(speakers);
    }
}

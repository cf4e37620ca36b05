/*
 * Turns one speaker's database snapshot into a model that can be passed in a Parcel. Each known
 * child is read with a type check, and the name, position and company go into the nested User,
 * while the biography, rating, review count and session keys stay on the speaker. The Parcel
 * constructor and writeToParcel handle the same six fields in the same order, and only the rating
 * and review count can change after construction.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;
import java.util.Map;

/**
 * A speaker of the event, built from event-speakers/<eventId>/<speakerKey>. The speaker's name and
 * title are kept in a User (speakerUserObject); its photo is set by the loader. sessionIdList holds
 * the keys of the speaker's sessions.
 */
public class Speaker implements Parcelable {

    /**
     * Child names in the database snapshot, matched exactly. The rating fields are named as in
     * EventPartners.
     */
    private static final String FIRST_NAME = "first_name";
    /**
     * These constants are the case labels of the snapshot constructor's switch, so renaming one
     * changes which child is read.
     */
    private static final String LAST_NAME = "last_name";
    private static final String POSITION = "position";
    private static final String COMPANY = "company";
    private static final String BIOGRAPHY = "biography";
    private static final String AVERAGE_RATING = "average_rating";
    /**
     * The review count is read from the "ratings_count" child.
     */
    private static final String TOTAL_REVIEWS = "ratings_count";
    private static final String SESSIONS = "sessions";

    /**
     * Android uses this to rebuild a Speaker, through the Parcel constructor, or to make typed
     * arrays of them.
     */
    public static final Creator<Speaker> CREATOR = new Creator<Speaker>() {
        @Override
        public Speaker createFromParcel(Parcel in) {
            return new Speaker(in);
        }

        @Override
        public Speaker[] newArray(int size) {
            return new Speaker[size];
        }
    };

    private String speakerKey;
    private User speakerUserObject = new User();
    private String biography = "";
    /**
     * Boxed with zero defaults, so a speaker with no rating children shows 0.0 and 0; the setters,
     * however, accept null.
     */
    private Double averageRating = 0.0;
    private Long totalReviews = 0L;
    /**
     * Used as a set of session keys: every value is true, and a repeated key collapses into one
     * entry.
     */
    private HashMap<String, Boolean> sessionIdList = new HashMap<>();

    protected Speaker(Parcel in) {
        speakerKey = in.readString();
        speakerUserObject = in.readParcelable(User.class.getClassLoader());
        biography = in.readString();
        // readValue pairs with writeValue, which keeps the boxed type and lets a null set through
        // the setters survive.
        averageRating = (Double) in.readValue(Double.class.getClassLoader());
        totalReviews = (Long) in.readValue(Long.class.getClassLoader());
        // readMap fills a map it is given, so an empty one is created first.
        sessionIdList = new HashMap<>();
        in.readMap(sessionIdList, Boolean.class.getClassLoader());
    }

    /**
     * The speaker key is the snapshot key and is also the key of the speaker's User. Unknown
     * children are ignored, and a child of the wrong type keeps the default.
     */
    public Speaker(DataSnapshot withSpeakerSnapshot) {
        this.speakerKey = withSpeakerSnapshot.getKey();
        this.speakerUserObject.setUserKey(speakerKey);
        for (DataSnapshot speakerSnapshot : withSpeakerSnapshot.getChildren()) {
            // getValue returns a String, Long, Double, Boolean, Map or List depending on the
            // stored data, which is why each case checks the type first.
            Object value = speakerSnapshot.getValue();
            switch (speakerSnapshot.getKey()) {
                case FIRST_NAME:
                    if (value instanceof String) speakerUserObject.setFirstName((String) value);
                    break;
                case LAST_NAME:
                    if (value instanceof String) speakerUserObject.setLastName((String) value);
                    break;
                case POSITION:
                    if (value instanceof String) speakerUserObject.setPosition((String) value);
                    break;
                case COMPANY:
                    if (value instanceof String) speakerUserObject.setCompany((String) value);
                    break;
                case BIOGRAPHY:
                    if (value instanceof String) this.biography = (String) value;
                    break;
                // A whole-number rating comes back as Long.
                case AVERAGE_RATING:
                    // For example, a stored 4.5 arrives as Double 4.5, and a stored 4 arrives as
                    // Long 4 and becomes 4.0.
                    if (value instanceof Double) this.averageRating = (Double) value;
                    else if (value instanceof Long) this.averageRating = ((Long) value).doubleValue();
                    break;
                case TOTAL_REVIEWS:
                    // A count stored with a fraction, such as 3.5, arrives as a Double and is
                    // skipped, leaving 0.
                    if (value instanceof Long) this.totalReviews = (Long) value;
                    break;
                case SESSIONS:
                    // Only the child keys are kept, and their values are ignored; for example,
                    // {s1: true, s7: "x"} becomes {s1=true, s7=true}.
                    for (DataSnapshot sessionSnapshot : speakerSnapshot.getChildren()) {
                        sessionIdList.put(sessionSnapshot.getKey(), true);
                    }
                    break;
            }
        }
    }

    public String getSpeakerKey() {
        return speakerKey;
    }

    public User getSpeakerUserObject() {
        return speakerUserObject;
    }

    public String getBiography() {
        return biography;
    }

    public Double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(Double averageRating) {
        this.averageRating = averageRating;
    }

    public Long getTotalReviews() {
        return totalReviews;
    }

    public void setTotalReviews(Long totalReviews) {
        this.totalReviews = totalReviews;
    }

    /**
     * Returns the live map, so a caller's changes alter this speaker.
     */
    public Map<String, Boolean> getSessionIdList() {
        return sessionIdList;
    }

    @Override
    public String toString() {
        return "Speaker{" +
                "speakerKey='" + speakerKey + '\'' +
                ", speakerUserObject=" + speakerUserObject +
                ", averageRating=" + averageRating +
                ", totalReviews=" + totalReviews +
                ", sessionIdList=" + sessionIdList +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(speakerKey);
        // Writes the User's class name with it, and readParcelable then uses User's class loader
        // to find its CREATOR.
        dest.writeParcelable(speakerUserObject, flags);
        dest.writeString(biography);
        dest.writeValue(averageRating);
        dest.writeValue(totalReviews);
        // writeMap writes each entry as a generic value, and readMap in the Parcel constructor
        // reads them back as String keys and Boolean values.
        dest.writeMap(sessionIdList);
    }
}

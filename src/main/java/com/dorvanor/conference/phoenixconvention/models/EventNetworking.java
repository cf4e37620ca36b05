/*
 * Holds a participant's per-event networking preferences: six flags for which contact channels
 * (email, phone number, Facebook, Instagram, LinkedIn, Twitter) they will show, plus a participant
 * key, private notes and a favorite mark. The flags are read from a Firebase DataSnapshot whose
 * child keys match the SHOW_ constants, and toWriteNetworking writes them back under those same
 * keys, so reading and writing must stay in step. The Parcel constructor and writeToParcel move
 * all nine fields between Android components and rely on one fixed field order. The notes,
 * participant key and favorite mark reach an instance only through setters or a Parcel.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class EventNetworking implements Parcelable {

    /**
     * Database child keys shared by the snapshot constructor and toWriteNetworking, so renaming
     * one changes both the field that is read and the field that is written.
     */
    private static final String SHOW_EMAIL = "shows_email";
    private static final String SHOW_CONTACT_NUMBER = "shows_contact_number";
    private static final String SHOW_FACEBOOK = "shows_facebook";
    private static final String SHOW_INSTAGRAM = "shows_instagram";
    private static final String SHOW_LINKED_IN = "shows_linkedin";
    private static final String SHOW_TWITTER = "shows_twitter";

    /**
     * Android's Parcelable contract needs this static CREATOR, which rebuilds instances through
     * the protected Parcel constructor.
     */
    public static final Parcelable.Creator<EventNetworking> CREATOR = new Parcelable.Creator<EventNetworking>() {
        @Override
        public EventNetworking createFromParcel(Parcel in) {
            return new EventNetworking(in);
        }

        @Override
        public EventNetworking[] newArray(int size) {
            return new EventNetworking[size];
        }
    };

    /**
     * Flags default to false, so a channel stays hidden when the database has no entry for it or
     * stores something other than a Boolean there.
     */
    private Boolean willShowEmail = false;
    private Boolean willShowContactNumber = false;
    private Boolean willShowFacebook = false;
    private Boolean willShowInstagram = false;
    private Boolean willShowLinkedIn = false;
    private Boolean willShowTwitter = false;
    /**
     * These default to empty strings and false, and this class never reads or writes the next
     * three fields to or from the database.
     */
    private String participantKey = "";
    private String userNetworkingNotes = "";
    private Boolean userIsFavorite = false;

    /**
     * Firebase's reflection-based mapping needs a no-argument constructor, and callers can also
     * fill this object through setters.
     */
    public EventNetworking() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: the two strings, the six flags,
     * then the favorite mark. readValue is used for the Boolean objects, so a null written by
     * writeValue comes back as null rather than failing.
     */
    protected EventNetworking(Parcel in) {
        participantKey = in.readString();
        userNetworkingNotes = in.readString();
        willShowEmail = (Boolean) in.readValue(Boolean.class.getClassLoader());
        willShowContactNumber = (Boolean) in.readValue(Boolean.class.getClassLoader());
        willShowFacebook = (Boolean) in.readValue(Boolean.class.getClassLoader());
        willShowInstagram = (Boolean) in.readValue(Boolean.class.getClassLoader());
        willShowLinkedIn = (Boolean) in.readValue(Boolean.class.getClassLoader());
        willShowTwitter = (Boolean) in.readValue(Boolean.class.getClassLoader());
        userIsFavorite = (Boolean) in.readValue(Boolean.class.getClassLoader());

    }

    public EventNetworking(DataSnapshot withDataSnapshot) {

        // Each child of the snapshot is one setting, and children whose trimmed key matches no
        // constant are ignored. A key such as " shows_email " still matches because of the trim,
        // but the match is case-sensitive.
        for (DataSnapshot eventNetworkingSnapshot : withDataSnapshot.getChildren()) {
            String key = eventNetworkingSnapshot.getKey().trim();
            switch (key) {
                case SHOW_EMAIL:
                    // A value that is not a Boolean, for example the string "true", leaves the
                    // false default in place instead of throwing.
                    if (eventNetworkingSnapshot.getValue() instanceof Boolean) {
                        this.willShowEmail = ((Boolean) eventNetworkingSnapshot.getValue());
                    }
                    break;
                case SHOW_CONTACT_NUMBER:
                    if (eventNetworkingSnapshot.getValue() instanceof Boolean) {
                        this.willShowContactNumber = ((Boolean) eventNetworkingSnapshot.getValue());
                    }
                    break;
                case SHOW_FACEBOOK:
                    if (eventNetworkingSnapshot.getValue() instanceof Boolean) {
                        this.willShowFacebook = ((Boolean) eventNetworkingSnapshot.getValue());
                    }
                    break;
                case SHOW_INSTAGRAM:
                    if (eventNetworkingSnapshot.getValue() instanceof Boolean) {
                        this.willShowInstagram = ((Boolean) eventNetworkingSnapshot.getValue());
                    }
                    break;
                case SHOW_LINKED_IN:
                    if (eventNetworkingSnapshot.getValue() instanceof Boolean) {
                        this.willShowLinkedIn = ((Boolean) eventNetworkingSnapshot.getValue());
                    }
                    break;
                case SHOW_TWITTER:
                    if (eventNetworkingSnapshot.getValue() instanceof Boolean) {
                        this.willShowTwitter = ((Boolean) eventNetworkingSnapshot.getValue());
                    }
                    break;
            }
        }
    }

    /**
     * Copies only the six visibility flags from the source, so participantKey, notes and favorite
     * keep their defaults of "", "" and false.
     */
    public EventNetworking(EventNetworking withOtherNetworking) {
        this.willShowEmail = withOtherNetworking.getWillShowEmail();
        this.willShowContactNumber = withOtherNetworking.getWillShowContactNumber();
        this.willShowLinkedIn = withOtherNetworking.getWillShowLinkedIn();
        this.willShowFacebook = withOtherNetworking.getWillShowFacebook();
        this.willShowInstagram = withOtherNetworking.getWillShowInstagram();
        this.willShowTwitter = withOtherNetworking.getWillShowTwitter();
    }

    public Boolean getUserIsFavorite() {
        return userIsFavorite;
    }

    public void setUserIsFavorite(Boolean userIsFavorite) {
        this.userIsFavorite = userIsFavorite;
    }

    @Exclude
    public Map<String, Object> toWriteNetworking() {

        Map<String, Object> eventNetworkingMap = new HashMap<>();
        eventNetworkingMap.put(SHOW_EMAIL, willShowEmail);
        eventNetworkingMap.put(SHOW_CONTACT_NUMBER, willShowContactNumber);
        eventNetworkingMap.put(SHOW_FACEBOOK, willShowFacebook);
        eventNetworkingMap.put(SHOW_INSTAGRAM, willShowInstagram);
        eventNetworkingMap.put(SHOW_LINKED_IN, willShowLinkedIn);
        eventNetworkingMap.put(SHOW_TWITTER, willShowTwitter);

        return eventNetworkingMap;
    }

    public String getUserNetworkingNotes() {
        return userNetworkingNotes;
    }

    public void setUserNetworkingNotes(String userNetworkingNotes) {
        this.userNetworkingNotes = userNetworkingNotes;
    }

    public Boolean getWillShowEmail() {
        return willShowEmail;
    }

    public void setWillShowEmail(Boolean willShowEmail) {
        this.willShowEmail = willShowEmail;
    }

    public Boolean getWillShowContactNumber() {
        return willShowContactNumber;
    }

    public void setWillShowContactNumber(Boolean willShowContactNumber) {
        this.willShowContactNumber = willShowContactNumber;
    }

    public Boolean getWillShowFacebook() {
        return willShowFacebook;
    }

    public void setWillShowFacebook(Boolean willShowFacebook) {
        this.willShowFacebook = willShowFacebook;
    }

    public Boolean getWillShowInstagram() {
        return willShowInstagram;
    }

    public void setWillShowInstagram(Boolean willShowInstagram) {
        this.willShowInstagram = willShowInstagram;
    }

    public Boolean getWillShowLinkedIn() {
        return willShowLinkedIn;
    }

    public void setWillShowLinkedIn(Boolean willShowLinkedIn) {
        this.willShowLinkedIn = willShowLinkedIn;
    }

    public Boolean getWillShowTwitter() {
        return willShowTwitter;
    }

    public void setWillShowTwitter(Boolean willShowTwitter) {
        this.willShowTwitter = willShowTwitter;
    }

    public String getParticipantKey() {
        return participantKey;
    }

    public void setParticipantKey(String participantKey) {
        this.participantKey = participantKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor. A new field has to be added at the same
     * position in both, or every later field is read into the wrong slot.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(participantKey);
        dest.writeString(userNetworkingNotes);
        dest.writeValue(willShowEmail);
        dest.writeValue(willShowContactNumber);
        dest.writeValue(willShowFacebook);
        dest.writeValue(willShowInstagram);
        dest.writeValue(willShowLinkedIn);
        dest.writeValue(willShowTwitter);
        dest.writeValue(userIsFavorite);
    }
}

/*
 * Maps a user profile to and from the Realtime Database and Parcels. @PropertyName pairs each
 * getter and setter with a snake_case child name, and @Exclude keeps the key, photo, keywords and
 * networking data out of database reads and writes. The photo address is converted between String
 * and Uri only in its two accessors. writeToParcel and the Parcel constructor go field by field in
 * one order, including the nested keyword list and networking object.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;

import java.util.ArrayList;
import java.util.List;

/**
 * A participant's profile, read with getValue from users/<uid>. userKey (the uid), chosenKeywords,
 * eventNetworking and imageUrl are not database fields: the loaders fill them. The profile photo
 * is kept as text so that it also survives Gson, which stores the current user in preferences.
 */
public class User implements Parcelable {

    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String POSITION = "position";
    public static final String COMPANY = "company";
    public static final String EMAIL = "email";
    public static final String CONTACT_NUMBER = "contact_number";
    public static final String FACEBOOK_ID = "facebook_id";
    public static final String TWITTER_SCREEN_NAME = "twitter_screen_name";
    public static final String INSTAGRAM_USERNAME = "instagram_username";
    public static final String LINKEDIN_ID = "linkedin_id";
    public static final String IMAGE_ORIENTATION = "image_orientation";

    /**
     * Android uses this to rebuild a User through the Parcel constructor, or to make typed arrays
     * of them.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Text fields default to "" so that screens can call isEmpty() and length() on them.
     */
    private String userKey;
    /**
     * A setter called with null still stores null, and writeString/readString carry that null
     * through a Parcel.
     */
    private String firstName = "";
    private String lastName = "";
    private String position = "";
    private String company = "";
    private String email = "";
    private String contactNumber = "";
    private String facebookId = "";
    private String twitterScreenName = "";
    private String instagramUsername = "";
    private String linkedinId = "";
    /**
     * Stays 0 when the image_orientation child is absent.
     */
    private int imageOrientation = 0;
    /**
     * Null means there is no photo, and getImageUrl then returns null.
     */
    private String imageUrl;
    private List<Keyword> chosenKeywords = new ArrayList<>();
    /**
     * Null while the user has no networking data for the current event.
     */
    private EventNetworking eventNetworking;

    /**
     * getValue needs this no-argument constructor to create the object before it calls the
     * setters.
     */
    public User() {
    }

    /**
     * Sets only the first name; everything else keeps its default, and userKey stays null.
     */
    public User(String firstName) {
        this.firstName = firstName;
    }

    protected User(Parcel in) {
        userKey = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        position = in.readString();
        company = in.readString();
        email = in.readString();
        contactNumber = in.readString();
        facebookId = in.readString();
        twitterScreenName = in.readString();
        instagramUsername = in.readString();
        linkedinId = in.readString();
        imageOrientation = in.readInt();
        imageUrl = in.readString();
        // createTypedArrayList rebuilds each Keyword through Keyword.CREATOR, and a list written
        // as null comes back as null.
        chosenKeywords = in.createTypedArrayList(Keyword.CREATOR);
        // readParcelable returns null when null was written, so a user without networking data
        // stays without it.
        eventNetworking = in.readParcelable(EventNetworking.class.getClassLoader());
    }

    @Exclude
    public String getUserKey() {
        return userKey;
    }

    @Exclude
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    @PropertyName(FIRST_NAME)
    public String getFirstName() {
        return firstName;
    }

    @PropertyName(FIRST_NAME)
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @PropertyName(LAST_NAME)
    public String getLastName() {
        return lastName;
    }

    @PropertyName(LAST_NAME)
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @PropertyName(POSITION)
    public String getPosition() {
        return position;
    }

    @PropertyName(POSITION)
    public void setPosition(String position) {
        this.position = position;
    }

    @PropertyName(COMPANY)
    public String getCompany() {
        return company;
    }

    @PropertyName(COMPANY)
    public void setCompany(String company) {
        this.company = company;
    }

    @PropertyName(EMAIL)
    public String getEmail() {
        return email;
    }

    @PropertyName(EMAIL)
    public void setEmail(String email) {
        this.email = email;
    }

    @PropertyName(CONTACT_NUMBER)
    public String getContactNumber() {
        return contactNumber;
    }

    @PropertyName(CONTACT_NUMBER)
    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    @PropertyName(FACEBOOK_ID)
    public String getFacebookId() {
        return facebookId;
    }

    @PropertyName(FACEBOOK_ID)
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    @PropertyName(TWITTER_SCREEN_NAME)
    public String getTwitterScreenName() {
        return twitterScreenName;
    }

    @PropertyName(TWITTER_SCREEN_NAME)
    public void setTwitterScreenName(String twitterScreenName) {
        this.twitterScreenName = twitterScreenName;
    }

    @PropertyName(INSTAGRAM_USERNAME)
    public String getInstagramUsername() {
        return instagramUsername;
    }

    @PropertyName(INSTAGRAM_USERNAME)
    public void setInstagramUsername(String instagramUsername) {
        this.instagramUsername = instagramUsername;
    }

    /**
     * The full address of the LinkedIn profile, opened as a web page.
     */
    @PropertyName(LINKEDIN_ID)
    public String getLinkedinId() {
        return linkedinId;
    }

    @PropertyName(LINKEDIN_ID)
    public void setLinkedinId(String linkedinId) {
        this.linkedinId = linkedinId;
    }

    /**
     * Rotation of the profile photo in degrees.
     */
    @PropertyName(IMAGE_ORIENTATION)
    public int getImageOrientation() {
        return imageOrientation;
    }

    @PropertyName(IMAGE_ORIENTATION)
    public void setImageOrientation(int imageOrientation) {
        this.imageOrientation = imageOrientation;
    }

    @Exclude
    public Uri getImageUrl() {
        // Uri.parse does not validate its input, so any stored text gives a Uri, and null gives
        // null.
        return imageUrl != null ? Uri.parse(imageUrl) : null;
    }

    @Exclude
    public void setImageUrl(Uri imageUrl) {
        // Stores the Uri's toString form, which getImageUrl parses back.
        this.imageUrl = imageUrl != null ? imageUrl.toString() : null;
    }

    @Exclude
    public List<Keyword> getChosenKeywords() {
        // Returns the live list, so adding to it changes this user.
        return chosenKeywords;
    }

    @Exclude
    public void setChosenKeywords(ArrayList<Keyword> chosenKeywords) {
        // Keeps the reference it is given, so the caller's later changes to that list show here.
        this.chosenKeywords = chosenKeywords;
    }

    @Exclude
    public EventNetworking getEventNetworking() {
        return eventNetworking;
    }

    @Exclude
    public void setEventNetworking(EventNetworking eventNetworking) {
        this.eventNetworking = eventNetworking;
    }

    @Override
    public String toString() {
        // The contact and social fields are left out of this text.
        return "User{" +
                "userKey='" + userKey + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", position='" + position + '\'' +
                ", company='" + company + '\'' +
                ", email='" + email + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", chosenKeywords=" + chosenKeywords +
                ", eventNetworking=" + eventNetworking +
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
        dest.writeString(userKey);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(position);
        dest.writeString(company);
        dest.writeString(email);
        dest.writeString(contactNumber);
        dest.writeString(facebookId);
        dest.writeString(twitterScreenName);
        dest.writeString(instagramUsername);
        dest.writeString(linkedinId);
        dest.writeInt(imageOrientation);
        dest.writeString(imageUrl);
        // writeTypedList pairs with createTypedArrayList(Keyword.CREATOR) in the Parcel
        // constructor.
        dest.writeTypedList(chosenKeywords);
        // Writes the class name ahead of the object, so readParcelable can find EventNetworking's
        // CREATOR.
        dest.writeParcelable(eventNetworking, flags);
    }
}

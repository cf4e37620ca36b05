/*
 * A selectable topic with an optional id, a name and a checked state, which can be passed through
 * an Android Parcel. retrieveTopicsFromSchedules builds the topic list from sessions. It walks
 * each session's keyword strings and keeps one unchecked Keyword per distinct name, in the order
 * first seen.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Keyword implements Parcelable {

    public static final Creator<Keyword> CREATOR = new Creator<Keyword>() {
        @Override
        public Keyword createFromParcel(Parcel in) {
            return new Keyword(in);
        }

        @Override
        public Keyword[] newArray(int size) {
            return new Keyword[size];
        }
    };
    private String keywordId;
    private String name;
    /**
     * Starts false in the constructors shown; it changes only through setChecked or a parcel.
     */
    private boolean isChecked;

    public Keyword() {

    }

    public Keyword(String name) {
        this.name = name;
        this.isChecked = false;
    }

    public Keyword(String keywordId, String name) {
        this.keywordId = keywordId;
        this.name = name;
        this.isChecked = false;
    }

    public String getKeywordId() {
        return keywordId;
    }

    public void setKeywordId(String keywordId) {
        this.keywordId = keywordId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    @Override
    public String toString() {
        return "Keyword{" +
                "keywordId='" + keywordId + '\'' +
                ", name='" + name + '\'' +
                ", isChecked=" + isChecked +
                '}';
    }

    /**
     * Example: sessions with [AI, Cloud] and [Cloud, IoT] give AI, Cloud, IoT. Each keyword is
     * checked by a linear scan, so the cost grows with the number of keywords times the number of
     * distinct names.
     */
    public static ArrayList<Keyword> retrieveTopicsFromSchedules(ArrayList<Session> filteredSessionsList) {

        ArrayList<Keyword> keywordArrayList = new ArrayList<>();

        for (Session session : filteredSessionsList) {

            // Sessions without a keyword list are skipped instead of failing.
            if (session.getKeywords() == null) {
                continue;
            }

            for (String keywordString : session.getKeywords()) {

                Keyword keyword = new Keyword(keywordString);

                // Keyword has no equals(), so duplicates are detected by name
                boolean isAlreadyAdded = false;
                for (Keyword addedKeyword : keywordArrayList) {
                    // A null keyword string never matches, so each null entry is added as a
                    // Keyword with a null name.
                    if (keywordString != null && keywordString.equals(addedKeyword.getName())) {
                        isAlreadyAdded = true;
                        break;
                    }
                }

                if (!isAlreadyAdded) {
                    keywordArrayList.add(keyword);
                }
            }
        }
        return keywordArrayList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(keywordId);
        dest.writeString(name);
        dest.writeByte((byte) (isChecked ? 1 : 0));
    }

    protected Keyword(Parcel in) {
        keywordId = in.readString();
        name = in.readString();
        isChecked = in.readByte() != 0;
    }
}

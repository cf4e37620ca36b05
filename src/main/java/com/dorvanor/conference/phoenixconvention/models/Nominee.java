/*
 * Represents one nominee read from a Firebase DataSnapshot and keyed by the snapshot key, with the
 * category, site location, story, winner flag and list order taken from named children.
 * DIFF_CALLBACK lets a RecyclerView list adapter tell nominees apart by UID and detect content
 * changes. fullName and imageURI are not read from the snapshot; they are set afterwards through
 * setters.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import com.google.firebase.database.DataSnapshot;

public class Nominee{

    private String nomineeUID;
    private String category;
    private String siteLocation;
    private String story;
    private boolean isWinner = false; //Mainly for the operations on the nominee and for finding the winner of the category;
    /**
     * Left null when the snapshot has no Long order child.
     */
    private Long order; // Order on the list
    // Added features

    private String fullName;
    private Uri imageURI;

    /**
     * areItemsTheSame matches by nomineeUID alone, so an edited nominee keeps its row.
     * areContentsTheSame also compares category, site location, story, order and winner flag, but
     * not fullName or imageURI, so a change to only those two is not reported as a content change.
     */
    public static DiffUtil.ItemCallback<Nominee> DIFF_CALLBACK = new DiffUtil.ItemCallback<Nominee>() {
        @Override
        public boolean areItemsTheSame(@NonNull Nominee oldItem, @NonNull Nominee newItem) {
            return oldItem.getNomineeUID().equals(newItem.getNomineeUID());
        }

        @Override
        public boolean areContentsTheSame(@NonNull Nominee oldItem, @NonNull Nominee newItem) {
            return oldItem.getNomineeUID().equals(newItem.getNomineeUID()) &&
                    oldItem.getCategory().equals(newItem.getCategory()) &&
                    oldItem.getSiteLocation().equals(newItem.getSiteLocation()) &&
                    oldItem.getStory().equals(newItem.getStory()) &&
                    oldItem.getOrder().equals(newItem.getOrder()) &&
                    oldItem.isWinner() == newItem.isWinner();
        }
    };

    /**
     * Children with other keys, or with values of an unexpected type, are ignored, which leaves
     * the String fields and order null and isWinner false. There is no no-argument constructor, so
     * every Nominee is built from a snapshot.
     */
    public Nominee(DataSnapshot snapshot) {
        this.nomineeUID = snapshot.getKey();
        for (DataSnapshot child : snapshot.getChildren()) {
            switch (child.getKey()) {
                case "category":
                    if (child.getValue() instanceof String) {
                        this.category = (String) child.getValue();
                    }
                    break;
                case "site_location":
                    if (child.getValue() instanceof String) {
                        this.siteLocation = (String) child.getValue();
                    }
                    break;
                case "story":
                    if (child.getValue() instanceof String) {
                        this.story = (String) child.getValue();
                    }
                    break;
                case "is_winner":
                    if (child.getValue() instanceof Boolean) {
                        this.isWinner = (boolean) child.getValue();
                    }
                    break;
                case "order":
                    // A fractional order such as 2.5 arrives from Firebase as a Double and is
                    // ignored here, leaving order unchanged.
                    if (child.getValue() instanceof Long) {
                        this.order = (Long) child.getValue();
                    }
                    break;
            }
        }
    }


    public String getNomineeUID() {
        return nomineeUID;
    }

    public void setNomineeUID(String nomineeUID) {
        this.nomineeUID = nomineeUID;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getSiteLocation() {
        return siteLocation;
    }

    public void setSiteLocation(String siteLocation) {
        this.siteLocation = siteLocation;
    }

    public String getStory() {
        return story;
    }

    public void setStory(String story) {
        this.story = story;
    }

    public boolean isWinner() {
        return isWinner;
    }

    public void setWinner(boolean winner) {
        isWinner = winner;
    }

    public Long getOrder() {
        return order;
    }

    public void setOrder(Long order) {
        this.order = order;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Uri getImageURI() {
        return imageURI;
    }

    public void setImageURI(Uri imageURI) {
        this.imageURI = imageURI;
    }

    /**
     * Includes only the UID and category.
     */
    @Override
    public String toString() {
        return "Nominee{" +
                "nomineeUID='" + nomineeUID + '\'' +
                ", catogory='" + category + '\'' +
                '}';
    }
}

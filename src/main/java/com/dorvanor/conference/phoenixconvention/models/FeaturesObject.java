/*
 * Describes one app feature entry read from Firebase Realtime Database, with its name, icon, tab
 * flag and sort order under snake_case keys, and turns its key into a stored on-switch for that
 * feature. setFeatureAvailability matches featureKey against a fixed set of keys and calls the
 * matching ConstantsHelper setter with true. It never sets a flag to false, so any reset of these
 * flags is not done here.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.content.Context;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.PropertyName;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;

public class FeaturesObject {

    /**
     * Defaults to Home, which matches no case in setFeatureAvailability, so an object whose key is
     * never set enables nothing.
     */
    @Exclude
    private String featureKey = "Home";

    /**
     * Default display name kept when no name value is set.
     */
    private String featureTitle = "Home";

    private String featureIconName;

    /**
     * Boxed, so it stays null when no is_tab value is present; code that unboxes it must handle
     * that.
     */
    private Boolean isTab;

    /**
     * Defaults to 0 when no order value is set.
     */
    private Long order = 0L;

    public FeaturesObject() {
    }

    public void setFeatureAvailability(Context context) {
        // Switching on a String throws NullPointerException if featureKey is null; an unlisted key
        // falls through every case and changes nothing.
        switch (featureKey) {
            case "schedule":
                ConstantsHelper.setPrefsScheduleEnabled(context, true);
                break;
            case "news-feed":
                ConstantsHelper.setPrefsNewsfeedEnabled(context, true);
                break;
            case "feedback-form":
                ConstantsHelper.setPrefsFeedbackformEnabled(context, true);
                break;
            case "documents":
                ConstantsHelper.setPrefsDocumentEnabled(context, true);
                break;
            case "social-feed":
                ConstantsHelper.setPrefsSocialFeedEnabled(context, true);
                break;
            case "faqs":
                ConstantsHelper.setPrefsFAQsEnabled(context, true);
                break;
            case "exhibitors":
                ConstantsHelper.setPrefsExhibitorsEnabled(context, true);
                break;
            case "speakers":
                ConstantsHelper.setPrefsSpeakersEnabled(context, true);
                break;
            case "my-agenda":
                ConstantsHelper.setPrefsMyAgendaEnabled(context, true);
                break;
            case "leaderboard":
                ConstantsHelper.setPrefsLeaderboardEnabled(context, true);
                break;
            case "networking":
                ConstantsHelper.setPrefsNetworkingEnabled(context, true);
                break;
            case "sponsors":
                ConstantsHelper.setPrefsSponsorsEnabled(context, true);
                break;
            case "ticket":
                ConstantsHelper.setPrefsTicketEnabled(context, true);
                break;
            case "trade-x":
                ConstantsHelper.setPrefsTradeXEnabled(context, true);
                break;
            // partners sets the same sponsors flag as the sponsors case, so either key turns that
            // flag on.
            case "partners":
                ConstantsHelper.setPrefsSponsorsEnabled(context, true);
                break;
            case "camera-filters":
                ConstantsHelper.setPrefsCameraEnabled(context, true);
                break;
            case "poll":
                ConstantsHelper.setPrefsPollEnabled(context, true);
                break;
            case "nominees":
                ConstantsHelper.setPrefsNomineesEnabled(context, true);
                break;
        }
    }

    public String getFeatureKey() {
        return featureKey;
    }

    public void setFeatureKey(String featureKey) {
        this.featureKey = featureKey;
    }

    @PropertyName("name")
    public String getFeatureTitle() {
        return featureTitle;
    }

    @PropertyName("name")
    public void setFeatureTitle(String featureTitle) {
        this.featureTitle = featureTitle;
    }

    @PropertyName("icon")
    public String getFeatureIconName() {
        return featureIconName;
    }

    @PropertyName("icon")
    public void setFeatureIconName(String featureIconName) {
        this.featureIconName = featureIconName;
    }

    @PropertyName("is_tab")
    public Boolean getTab() {
        return isTab;
    }

    @PropertyName("is_tab")
    public void setTab(Boolean tab) {
        isTab = tab;
    }

    @PropertyName("order")
    public Long getOrder() {
        return order;
    }

    @PropertyName("order")
    public void setOrder(Long order) {
        this.order = order;
    }

    @Override
    public String toString() {
        return "FeaturesObject{" +
                "featureKey='" + featureKey + '\'' +
                ", featureTitle='" + featureTitle + '\'' +
                ", featureIconName='" + featureIconName + '\'' +
                ", isTab=" + isTab +
                ", order=" + order +
                '}';
    }
}

/*
 * Holds on/off flags for seventeen app features. The no-arg constructor leaves every flag false,
 * while the Context constructor copies each flag once from ConstantsHelper. Later changes to the
 * values ConstantsHelper reads are not seen by an existing instance, so a fresh one must be built
 * to pick them up. Getters and setters expose each flag as a boxed Boolean with no extra logic.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.content.Context;

import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;

public class EventFeatures {

    /**
     * Boxed Boolean fields start at false rather than null, so a default-constructed instance
     * reports every feature as off. A setter can still store null, and unboxing that into a
     * boolean throws NullPointerException.
     */
    private Boolean isDocumentsEnabled = false;
    private Boolean isFeedBackFormEnabled = false;
    private Boolean isNewsFeedEnabled = false;
    private Boolean isScheduleEnabled = false;
    private Boolean isSocialFeedEnabled = false;
    private Boolean isSpeakersEnabled = false;
    private Boolean isExhibitorsEnabled = false;
    private Boolean isFAQsEnabled = false;
    private Boolean isLeaderboardEnabled = false;
    private Boolean isMyAgendaEnabled = false;
    private Boolean isNetworkingEnabled = false;
    private Boolean isSponsorsEnabled = false;
    private Boolean isTicketEnabled = false;
    private Boolean isTradeXEnabled = false;
    private Boolean isCameraEnabled = false;
    private Boolean isPollEnabled = false;
    private Boolean isNomineesEnabled = false;


    public EventFeatures() {
    }

    /**
     * The assignments are independent of each other, so their order does not matter, and each
     * helper call receives the same Context.
     */
    public EventFeatures(Context mContext) {
        isFAQsEnabled = ConstantsHelper.getPrefsFAQsEnabled(mContext);
        isLeaderboardEnabled = ConstantsHelper.getPrefsLeaderboardEnabled(mContext);
        isMyAgendaEnabled = ConstantsHelper.getPrefsMyAgendaEnabled(mContext);
        isNetworkingEnabled = ConstantsHelper.getPrefsNetworkingEnabled(mContext);
        isSponsorsEnabled = ConstantsHelper.getPrefsSponsorsEnabled(mContext);
        isTicketEnabled = ConstantsHelper.getPrefsTicketEnabled(mContext);
        isTradeXEnabled = ConstantsHelper.getPrefsTradeXEnabled(mContext);
        isExhibitorsEnabled = ConstantsHelper.getPrefsExhibitorsEnabled(mContext);
        isDocumentsEnabled = ConstantsHelper.getPrefsDocumentEnabled(mContext);
        isFeedBackFormEnabled = ConstantsHelper.getPrefsFeedbackformEnabled(mContext);
        isNewsFeedEnabled = ConstantsHelper.getPrefsNewsfeedEnabled(mContext);
        isScheduleEnabled = ConstantsHelper.getPrefsScheduleEnabled(mContext);
        isSocialFeedEnabled = ConstantsHelper.getPrefsSocialFeedEnabled(mContext);
        isSpeakersEnabled = ConstantsHelper.getPrefsSpeakersEnabled(mContext);
        isPollEnabled = ConstantsHelper.getPrefsPollEnabled(mContext);
        isCameraEnabled = ConstantsHelper.getPrefsCameraEnabled(mContext);
        isNomineesEnabled = ConstantsHelper.getPrefsNomineesEnabled(mContext);
    }

    /**
     * Getter and setter names drop the is prefix of the field, so the camera flag is read with
     * getCameraEnabled and written with setCameraEnabled.
     */
    public Boolean getCameraEnabled() {
        return isCameraEnabled;
    }

    /**
     * Stores the value with no null check; the change affects only this instance and is not passed
     * back to ConstantsHelper.
     */
    public void setCameraEnabled(Boolean cameraEnabled) {
        isCameraEnabled = cameraEnabled;
    }

    public Boolean getPollEnabled() {
        return isPollEnabled;
    }

    public void setPollEnabled(Boolean pollEnabled) {
        isPollEnabled = pollEnabled;
    }

    /**
     * Paired with getPrefsDocumentEnabled in the Context constructor.
     */
    public Boolean getDocumentsEnabled() {
        return isDocumentsEnabled;
    }

    public void setDocumentsEnabled(Boolean documentsEnabled) {
        isDocumentsEnabled = documentsEnabled;
    }

    /**
     * Paired with getPrefsFeedbackformEnabled in the Context constructor.
     */
    public Boolean getFeedBackFormEnabled() {
        return isFeedBackFormEnabled;
    }

    public void setFeedBackFormEnabled(Boolean feedBackFormEnabled) {
        isFeedBackFormEnabled = feedBackFormEnabled;
    }

    /**
     * Paired with getPrefsNewsfeedEnabled in the Context constructor.
     */
    public Boolean getNewsFeedEnabled() {
        return isNewsFeedEnabled;
    }

    public void setNewsFeedEnabled(Boolean newsFeedEnabled) {
        isNewsFeedEnabled = newsFeedEnabled;
    }

    public Boolean getScheduleEnabled() {
        return isScheduleEnabled;
    }

    public void setScheduleEnabled(Boolean scheduleEnabled) {
        isScheduleEnabled = scheduleEnabled;
    }

    public Boolean getSocialFeedEnabled() {
        return isSocialFeedEnabled;
    }

    public void setSocialFeedEnabled(Boolean socialFeedEnabled) {
        isSocialFeedEnabled = socialFeedEnabled;
    }

    public Boolean getSpeakersEnabled() {
        return isSpeakersEnabled;
    }

    public void setSpeakersEnabled(Boolean speakersEnabled) {
        isSpeakersEnabled = speakersEnabled;
    }

    public Boolean getExhibitorsEnabled() {
        return isExhibitorsEnabled;
    }

    public void setExhibitorsEnabled(Boolean exhibitorsEnabled) {
        isExhibitorsEnabled = exhibitorsEnabled;
    }

    public Boolean getFAQsEnabled() {
        return isFAQsEnabled;
    }

    /**
     * Overrides the value from getPrefsFAQsEnabled for this instance only.
     */
    public void setFAQsEnabled(Boolean FAQsEnabled) {
        isFAQsEnabled = FAQsEnabled;
    }

    public Boolean getLeaderboardEnabled() {
        return isLeaderboardEnabled;
    }

    public void setLeaderboardEnabled(Boolean leaderboardEnabled) {
        isLeaderboardEnabled = leaderboardEnabled;
    }

    public Boolean getMyAgendaEnabled() {
        return isMyAgendaEnabled;
    }

    public void setMyAgendaEnabled(Boolean myAgendaEnabled) {
        isMyAgendaEnabled = myAgendaEnabled;
    }

    public Boolean getNetworkingEnabled() {
        return isNetworkingEnabled;
    }

    public void setNetworkingEnabled(Boolean networkingEnabled) {
        isNetworkingEnabled = networkingEnabled;
    }

    public Boolean getSponsorsEnabled() {
        return isSponsorsEnabled;
    }

    public void setSponsorsEnabled(Boolean sponsorsEnabled) {
        isSponsorsEnabled = sponsorsEnabled;
    }

    public Boolean getTicketEnabled() {
        return isTicketEnabled;
    }

    public void setTicketEnabled(Boolean ticketEnabled) {
        isTicketEnabled = ticketEnabled;
    }

    /**
     * Paired with getPrefsTradeXEnabled in the Context constructor; like every other flag here it
     * defaults to false.
     */
    public Boolean getTradeXEnabled() {
        return isTradeXEnabled;
    }

    public void setTradeXEnabled(Boolean tradeXEnabled) {
        isTradeXEnabled = tradeXEnabled;
    }

    public Boolean getNomineesEnabled() {
        return isNomineesEnabled;
    }

    /**
     * Overrides the value read by getPrefsNomineesEnabled for this instance only; passing null
     * makes getNomineesEnabled return null.
     */
    public void setNomineesEnabled(Boolean nomineesEnabled) {
        isNomineesEnabled = nomineesEnabled;
    }
}

package com.dorvanor.conference.phoenixconvention.models;

import com.google.firebase.database.DataSnapshot;

/**
 * One notification row: a push announcement of the event, or an activity about a news-feed post
 * (which carries the post's key). The key is the snapshot's own key; the timestamp is epoch
 * milliseconds.
 */
public class ConferenceNotifications {

    /**
     * Child names in the database snapshot, matched exactly.
     */
    private static final String MESSAGE = "message";
    private static final String SEND_BY_TIMESTAMP = "send_by_timestamp";
    private static final String POST_ID = "post_id";

    private String conferenceNotificationKey;
    private String conferenceNotificationMessage = "";
    private Long conferenceNotificationTimestamp = 0L;
    private String postId;
    private Boolean isPushNotif;

    /**
     * Unknown children are ignored, and a child of the wrong type keeps the default. A whole
     * timestamp arrives as Long, a fractional one as Double.
     */
    public ConferenceNotifications(boolean isPushNotif, DataSnapshot withNotificationSnapshot) {
        this.isPushNotif = isPushNotif;
        this.conferenceNotificationKey = withNotificationSnapshot.getKey();
        for (DataSnapshot notificationSnapshot : withNotificationSnapshot.getChildren()) {
            Object value = notificationSnapshot.getValue();
            switch (notificationSnapshot.getKey()) {
                case MESSAGE:
                    if (value instanceof String) this.conferenceNotificationMessage = (String) value;
                    break;
                case SEND_BY_TIMESTAMP:
                    if (value instanceof Long) this.conferenceNotificationTimestamp = (Long) value;
                    else if (value instanceof Double) this.conferenceNotificationTimestamp = ((Double) value).longValue();
                    break;
                case POST_ID:
                    if (value instanceof String) this.postId = (String) value;
                    break;
            }
        }
    }

    public String getConferenceNotificationKey() {
        return conferenceNotificationKey;
    }

    public String getConferenceNotificationMessage() {
        return conferenceNotificationMessage;
    }

    public Long getConferenceNotificationTimestamp() {
        return conferenceNotificationTimestamp;
    }

    public String getPostId() {
        return postId;
    }

    public Boolean getPushNotif() {
        return isPushNotif;
    }

    @Override
    public String toString() {
        return "ConferenceNotifications{" +
                "conferenceNotificationKey='" + conferenceNotificationKey + '\'' +
                ", conferenceNotificationMessage='" + conferenceNotificationMessage + '\'' +
                ", conferenceNotificationTimestamp=" + conferenceNotificationTimestamp +
                ", postId='" + postId + '\'' +
                ", isPushNotif=" + isPushNotif +
                '}';
    }
}

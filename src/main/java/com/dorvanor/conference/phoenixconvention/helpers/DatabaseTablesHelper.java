/*
 * Builds database references from fixed node names and ids; it only composes paths and never reads
 * or writes. Most event data sits at a node name followed by the event id, and per-participant
 * data adds the user's uid below that. For example,
 * getEventParticipantAgendaDatabaseReference(root, "e1", "u1") points at
 * event-participant-agenda/e1/u1. Some methods call others so that related paths stay identical:
 * the user lookups share one path, and a single session attendance is placed under the
 * participant's session list.
 */
package com.dorvanor.conference.phoenixconvention.helpers;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.google.firebase.database.DatabaseReference;

/**
 * Names the database nodes. Every method takes the root reference and returns the node under it.
 */
public class DatabaseTablesHelper {

    /**
     * Top-level node names. Each is followed by an event id except two: USERS is followed by a uid
     * and NOMINEE_CATEGORIES by nothing.
     */
    private static final String USERS = "users";
    private static final String EVENTS = "events";
    private static final String EVENT_SESSIONS = "event-sessions";
    private static final String EVENT_SPEAKERS = "event-speakers";
    private static final String EVENT_PARTNERS = "event-partners";
    private static final String EVENT_DOCUMENTS = "event-documents";
    private static final String EVENT_NOTIFICATIONS = "event-notifications";
    private static final String EVENT_POLLS = "event-polls";
    private static final String EVENT_POSTS = "event-posts";
    private static final String EVENT_POST_LIKES = "event-post-likes";
    private static final String EVENT_NOMINEES = "event-nominees";
    private static final String NOMINEE_CATEGORIES = "nominee-categories";
    private static final String EVENT_FEEDBACK_QUESTIONS = "event-feedback-questions";
    private static final String EVENT_SESSION_QUESTIONS = "event-session-questions";
    private static final String EVENT_SESSION_QUESTION_LIKES = "event-session-question-likes";
    private static final String EVENT_SPEAKER_RATINGS = "event-speaker-ratings";
    private static final String EVENT_SESSION_RATINGS = "event-session-ratings";
    private static final String EVENT_EXHIBITOR_RATINGS = "event-exhibitor-ratings";
    private static final String EVENT_PARTICIPANT_POINTS = "event-participant-points";
    private static final String EVENT_PARTICIPANT_SESSIONS = "event-participant-sessions";
    private static final String EVENT_PARTICIPANT_AGENDA = "event-participant-agenda";
    private static final String EVENT_PARTICIPANT_EXHIBITORS = "event-participant-exhibitors";
    private static final String EVENT_PARTICIPANT_FAVORITES = "event-participant-favorites";
    private static final String EVENT_PARTICIPANT_FEEDBACK_RESPONSES = "event-participant-feedback-responses";
    private static final String EVENT_PARTICIPANT_POLL_ANSWERS = "event-participant-poll-answers";

    /**
     * Path users/<uid>; the two user methods below build on it.
     */
    public static DatabaseReference getUserDatabaseReference(DatabaseReference root, String uid) {
        return root.child(USERS).child(uid);
    }

    /**
     * Returns the very same path as getUserDatabaseReference, so user details share the user's
     * node.
     */
    public static DatabaseReference getUserDetailsDatabaseReference(DatabaseReference root, String uid) {
        return getUserDatabaseReference(root, uid);
    }

    /**
     * The node of the user signed in now.
     */
    public static DatabaseReference getCurrentUserLoggedInDatabaseReference(DatabaseReference root) {
        // Needs a signed-in user: the uid is taken from the application's current Firebase user at
        // call time, so the result follows whoever is signed in then.
        return getUserDatabaseReference(root, ConferenceApplication.getInstance().getFirebaseUser().getUid());
    }

    public static DatabaseReference getCurrentEventDatabaseReference(DatabaseReference root, String eventId) {
        // Path events/<eventId>, the event record itself rather than one of its lists.
        return root.child(EVENTS).child(eventId);
    }

    public static DatabaseReference getEventSessionsListDatabaseReference(DatabaseReference root, String eventId) {
        // Path event-sessions/<eventId>; its children are the event's sessions.
        return root.child(EVENT_SESSIONS).child(eventId);
    }

    public static DatabaseReference getEventSpeakersListDatabaseReference(DatabaseReference root, String eventId) {
        // Path event-speakers/<eventId>; SpeakerListFragment reads each child here as one speaker.
        return root.child(EVENT_SPEAKERS).child(eventId);
    }

    public static DatabaseReference getEventPartnersDatabaseReference(DatabaseReference root, String eventId) {
        // Path event-partners/<eventId>.
        return root.child(EVENT_PARTNERS).child(eventId);
    }

    public static DatabaseReference getEventDocumentsDatabaseReference(DatabaseReference root, String eventId) {
        // Path event-documents/<eventId>.
        return root.child(EVENT_DOCUMENTS).child(eventId);
    }

    public static DatabaseReference getEventNotificationsDatabaseReference(DatabaseReference root, String eventId) {
        // Path event-notifications/<eventId>.
        return root.child(EVENT_NOTIFICATIONS).child(eventId);
    }

    public static DatabaseReference getEventPollReference(DatabaseReference root, String eventId) {
        // Path event-polls/<eventId>.
        return root.child(EVENT_POLLS).child(eventId);
    }

    public static DatabaseReference getEventPostsListDatabaseReference(DatabaseReference root, String eventId) {
        // Path event-posts/<eventId>; likes are kept apart under event-post-likes.
        return root.child(EVENT_POSTS).child(eventId);
    }

    /**
     * Children: post key, then the uids of the users who liked it.
     */
    public static DatabaseReference getEventPostsLikesDatabaseReference(DatabaseReference root, String eventId) {
        return root.child(EVENT_POST_LIKES).child(eventId);
    }

    /**
     * Path event-nominees/<eventId>.
     */
    public static DatabaseReference getEventNomineesDatabaseReference(DatabaseReference root, String eventId) {
        return root.child(EVENT_NOMINEES).child(eventId);
    }

    public static DatabaseReference getNomineeCategoriesDatabaseReference(DatabaseReference root) {
        // Path nominee-categories, shared by every event because no event id is added.
        return root.child(NOMINEE_CATEGORIES);
    }

    public static DatabaseReference getEventFeedbackQuestionsDatabaseReference(DatabaseReference root, String eventId) {
        // Path event-feedback-questions/<eventId>; the answers go under the participant's feedback
        // responses.
        return root.child(EVENT_FEEDBACK_QUESTIONS).child(eventId);
    }

    public static DatabaseReference getEventSessionQuestionsDatabaseReference(DatabaseReference root, String eventId, String sessionId) {
        // Scoped to one session, e.g. (root, "e1", "s3") gives event-session-questions/e1/s3.
        return root.child(EVENT_SESSION_QUESTIONS).child(eventId).child(sessionId);
    }

    /**
     * Children: question id, then the uids of the users who liked it.
     */
    public static DatabaseReference getEventSessionQuestionLikesDatabaseReference(DatabaseReference root, String eventId, String sessionId) {
        // Uses the same event and session keys as the questions path, so a question id here
        // matches one there.
        return root.child(EVENT_SESSION_QUESTION_LIKES).child(eventId).child(sessionId);
    }

    /**
     * Children: speaker key, then the reviewer's uid.
     */
    public static DatabaseReference getEventSpeakerRatingsListDatabaseReference(DatabaseReference root, String eventId) {
        return root.child(EVENT_SPEAKER_RATINGS).child(eventId);
    }

    public static DatabaseReference getEventSessionRatingsListDatabaseReference(DatabaseReference root, String eventId) {
        // Path event-session-ratings/<eventId>.
        return root.child(EVENT_SESSION_RATINGS).child(eventId);
    }

    public static DatabaseReference getEventExhibitorRatingsListDatabaseReference(DatabaseReference root, String eventId) {
        // Path event-exhibitor-ratings/<eventId>.
        return root.child(EVENT_EXHIBITOR_RATINGS).child(eventId);
    }

    /**
     * Children: participant uid, then that participant's point entries.
     */
    public static DatabaseReference getEventParticipantPoints(DatabaseReference root, String eventId) {
        // Path event-participant-points/<eventId>, covering every participant of the event.
        return root.child(EVENT_PARTICIPANT_POINTS).child(eventId);
    }

    /**
     * The sessions the user attended, one child per session id.
     */
    public static DatabaseReference getEventParticipantSessions(DatabaseReference root, String eventId, String uid) {
        // Example: (root, "e1", "u1") gives event-participant-sessions/e1/u1.
        return root.child(EVENT_PARTICIPANT_SESSIONS).child(eventId).child(uid);
    }

    /**
     * The user's attendance of one session: a child of getEventParticipantSessions, so each
     * attendance written here is counted there.
     */
    public static DatabaseReference getEventSessionParticipantsDatabaseReference(DatabaseReference root, String eventId, String sessionId, String uid) {
        // The arguments take the session before the uid, but the path puts the uid first: (root,
        // "e1", "s3", "u1") gives event-participant-sessions/e1/u1/s3.
        return getEventParticipantSessions(root, eventId, uid).child(sessionId);
    }

    /**
     * The sessions the user joined (My Agenda), one child per session id.
     */
    public static DatabaseReference getEventParticipantAgendaDatabaseReference(DatabaseReference root, String eventId, String uid) {
        // Path event-participant-agenda/<eventId>/<uid>, kept apart from the attended sessions.
        return root.child(EVENT_PARTICIPANT_AGENDA).child(eventId).child(uid);
    }

    /**
     * The booths the user scanned, one child per partner key.
     */
    public static DatabaseReference getEventParticipantExhibitorsDatabaseReference(DatabaseReference root, String eventId, String uid) {
        // Path event-participant-exhibitors/<eventId>/<uid>.
        return root.child(EVENT_PARTICIPANT_EXHIBITORS).child(eventId).child(uid);
    }

    /**
     * The user's favourites, one child per favourite's uid.
     */
    public static DatabaseReference getEventParticipantFavoritesDatabaseReference(DatabaseReference root, String eventId, String uid) {
        // Path event-participant-favorites/<eventId>/<uid>.
        return root.child(EVENT_PARTICIPANT_FAVORITES).child(eventId).child(uid);
    }

    public static DatabaseReference getEventParticipantFeedbackResponsesDatabaseReference(DatabaseReference root, String eventId, String uid) {
        // Path event-participant-feedback-responses/<eventId>/<uid>, one participant's answers to
        // the event's feedback questions.
        return root.child(EVENT_PARTICIPANT_FEEDBACK_RESPONSES).child(eventId).child(uid);
    }

    public static DatabaseReference getUserPollAnswers(DatabaseReference root, String eventId, String uid) {
        // Path event-participant-poll-answers/<eventId>/<uid>; the poll questions themselves live
        // under event-polls.
        return root.child(EVENT_PARTICIPANT_POLL_ANSWERS).child(eventId).child(uid);
    }
}

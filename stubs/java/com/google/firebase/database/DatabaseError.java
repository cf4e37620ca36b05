// Stand-in for the Firebase Realtime Database client: an in-memory JSON tree loaded from
// the files of stubs/resources/sample/database/.
// Nothing here fails the way a server can, so listeners are handed null for it.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;
    private final String details;

    DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}

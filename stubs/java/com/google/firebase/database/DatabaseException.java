// Stand-in for the Firebase Realtime Database client: an in-memory JSON tree loaded from
// the files of stubs/resources/sample/database/.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}

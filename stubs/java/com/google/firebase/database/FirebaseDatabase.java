// Stand-in for the Firebase Realtime Database client: an in-memory JSON tree loaded from
// the files of stubs/resources/sample/database/. One tree for the whole process.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Mapper.split(path));
    }

    /** Stand-in only (no such call in Firebase): drops all listeners and reloads the sample data on next use. */
    public static void resetForTests() {
        Repo.reset();
    }
}

// Stand-in for the Firebase Realtime Database client: an in-memory JSON tree loaded from
// the files of stubs/resources/sample/database/; keeps a model property out of the database mapping.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface Exclude {
}

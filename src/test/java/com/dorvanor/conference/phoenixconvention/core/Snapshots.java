/*
 * Builds DataSnapshot values for tests. put turns the JSON text into plain maps, lists and
 * scalars, writes them under test/ plus the given path, then reads that location back with a
 * single-value listener. AppRun.settle is called after the write and again after adding the
 * listener, and the snapshot returned is whatever the callback delivered by then.
 */
package com.dorvanor.conference.phoenixconvention.core;

import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Writes a small JSON tree ('quotes' allowed) under test/ in the database stand-in and reads it back. */
final class Snapshots {
    private Snapshots() {
    }

    static DataSnapshot put(String path, String json) throws JSONException {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("test/" + path);
        // Single quotes are swapped for double quotes so callers can write JSON without escaping.
        // As a result, no value can contain an apostrophe.
        ref.setValue(plain(new JSONTokener(json.replace('\'', '"')).nextValue()));
        AppRun.settle();
        // A one-element array holds the result because the anonymous listener can only capture
        // effectively final locals.
        final DataSnapshot[] read = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                read[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read fails the calling test instead of returning a null snapshot.
                throw new AssertionError(error.getMessage());
            }
        });
        AppRun.settle();
        // This is null if the listener did not fire during the settle above.
        return read[0];
    }

    /**
     * Recursively converts JSONObject to a LinkedHashMap, keeping the order keys() yields, and
     * JSONArray to an ArrayList. Any other value, such as strings, numbers, booleans or
     * JSONObject.NULL, is returned unchanged.
     */
    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(plain(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value;
    }
}

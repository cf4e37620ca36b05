// Stand-in for the Firebase Realtime Database client: an in-memory JSON tree loaded from
// the files of stubs/resources/sample/database/. The value a transaction reads and replaces.
package com.google.firebase.database;

public class MutableData {
    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public Object getValue() {
        return Mapper.toPlain(node);
    }

    public void setValue(Object value) {
        node = Mapper.toNode(value);
    }
}

// Stand-in for the Firebase Realtime Database client: an in-memory JSON tree loaded from
// the files of stubs/resources/sample/database/. A location plus ordering, range and limit; its view of the
// tree is the node itself, or (with any of those set) the matching children in query order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private static final int BY_KEY = 1, BY_VALUE = 2, BY_CHILD = 3;

    final String[] path;
    private int order;
    private String[] orderChild;
    private boolean hasStart, hasEnd;
    private Object startValue, endValue;
    private String startKey, endKey;
    private int limit;
    private boolean limitLast;

    Query(String[] path) {
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(path);
        q.order = order;
        q.orderChild = orderChild;
        q.hasStart = hasStart;
        q.hasEnd = hasEnd;
        q.startValue = startValue;
        q.endValue = endValue;
        q.startKey = startKey;
        q.endKey = endKey;
        q.limit = limit;
        q.limitLast = limitLast;
        return q;
    }

    private Query ordered(int by, String[] child) {
        Query q = copy();
        q.order = by;
        q.orderChild = child;
        return q;
    }

    /**
     * A second orderBy call simply replaces the earlier order in this stub; Firebase throws when a
     * query is given more than one orderBy.
     */
    public Query orderByChild(String path) {
        return ordered(BY_CHILD, Mapper.split(path));
    }

    public Query orderByKey() {
        return ordered(BY_KEY, null);
    }

    public Query orderByValue() {
        return ordered(BY_VALUE, null);
    }

    private Query bound(boolean start, boolean end, Object value, String key) {
        Query q = copy();
        Object v = value instanceof Number ? Mapper.number((Number) value) : value;
        if (start) {
            q.hasStart = true;
            q.startValue = v;
            q.startKey = key;
        }
        if (end) {
            q.hasEnd = true;
            q.endValue = v;
            q.endKey = key;
        }
        return q;
    }

    /**
     * A second start bound, or an equalTo after a startAt, replaces the earlier start here;
     * Firebase throws when startAt or equalTo is set twice.
     */
    public Query startAt(String value) { return bound(true, false, value, null); }
    public Query startAt(double value) { return bound(true, false, value, null); }
    public Query startAt(boolean value) { return bound(true, false, value, null); }
    public Query startAt(String value, String key) { return bound(true, false, value, key); }
    public Query startAt(double value, String key) { return bound(true, false, value, key); }
    public Query startAt(boolean value, String key) { return bound(true, false, value, key); }

    public Query endAt(String value) { return bound(false, true, value, null); }
    public Query endAt(double value) { return bound(false, true, value, null); }
    public Query endAt(boolean value) { return bound(false, true, value, null); }
    public Query endAt(String value, String key) { return bound(false, true, value, key); }
    public Query endAt(double value, String key) { return bound(false, true, value, key); }
    public Query endAt(boolean value, String key) { return bound(false, true, value, key); }

    public Query equalTo(String value) { return bound(true, true, value, null); }
    public Query equalTo(double value) { return bound(true, true, value, null); }
    public Query equalTo(boolean value) { return bound(true, true, value, null); }
    public Query equalTo(String value, String key) { return bound(true, true, value, key); }
    public Query equalTo(double value, String key) { return bound(true, true, value, key); }
    public Query equalTo(boolean value, String key) { return bound(true, true, value, key); }

    /**
     * A limit of zero or less is accepted and means no limit here, and a later limit replaces an
     * earlier one; Firebase throws for a limit that is not positive or when a limit is already
     * set.
     */
    public Query limitToFirst(int limit) {
        Query q = copy();
        q.limit = limit;
        q.limitLast = false;
        return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy();
        q.limit = limit;
        q.limitLast = true;
        return q;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /** Everything is held in memory, so there is nothing to keep in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.listen(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.unlisten(this, listener);
    }

    // Firebase ordering: absent, false, true, numbers, strings, objects.
    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    private int compareValues(Object a, Object b) {
        if (order == BY_KEY || order == 0) return Mapper.KEY_ORDER.compare(String.valueOf(a), String.valueOf(b));
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private Object sortValue(Map.Entry<String, Object> e) {
        if (order == BY_VALUE) return e.getValue();
        if (order == BY_CHILD) return Mapper.at(e.getValue(), orderChild, 0);
        return e.getKey();
    }

    /** Where a child stands against a bound; a bound without a key takes in every key of its value. */
    private int againstBound(Map.Entry<String, Object> e, Object value, String key, boolean start) {
        int c = compareValues(sortValue(e), value);
        if (c != 0 || order == BY_KEY || order == 0) return c;
        if (key == null) return start ? 1 : -1;
        return Mapper.KEY_ORDER.compare(e.getKey(), key);
    }

    @SuppressWarnings("unchecked")
    Object view(Object root) {
        Object node = Mapper.at(root, path, 0);
        if (order == 0 && !hasStart && !hasEnd && limit == 0) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            if (hasStart && againstBound(e, startValue, startKey, true) < 0) continue;
            if (hasEnd && againstBound(e, endValue, endKey, false) > 0) continue;
            list.add(e);
        }
        list.sort((a, b) -> {
            int c = compareValues(sortValue(a), sortValue(b));
            return c != 0 ? c : Mapper.KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        if (limit > 0 && list.size() > limit) {
            list = limitLast ? list.subList(list.size() - limit, list.size()) : list.subList(0, limit);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }
}

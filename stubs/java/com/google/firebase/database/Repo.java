// Stand-in for the Firebase Realtime Database client: an in-memory JSON tree loaded from
// the files of stubs/resources/sample/database/. This part holds the tree and the listeners; every write
// (with the poll totals that PollTotals keeps) compares each listener's view before and after and queues
// the events for the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Repo {
    private Repo() {
    }

    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        Object last;
        boolean active = true;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    private static boolean loaded;
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();

    private static Object root() {
        if (!loaded) {
            root = load();
            loaded = true;
        }
        return root;
    }

    static synchronized void reset() {
        for (Registration r : registrations) r.active = false;
        registrations.clear();
        loaded = false;
        root = null;
    }

    static void listen(Query query, Object listener, boolean once) {
        List<Runnable> out = new ArrayList<>();
        synchronized (Repo.class) {
            Registration r = new Registration(query, listener, once);
            r.last = query.view(root());
            registrations.add(r);
            events(r, null, r.last, out);
        }
        post(out);
    }

    static synchronized void unlisten(Query query, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && Arrays.equals(r.query.path, query.path)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    /** Puts each node at its path (null deletes), then queues the listeners' events and done. */
    static void write(List<String[]> paths, List<Object> nodes, Runnable done) {
        List<Runnable> out = new ArrayList<>();
        synchronized (Repo.class) {
            Object tree = root();
            for (int i = 0; i < paths.size(); i++) tree = Mapper.setAt(tree, paths.get(i), 0, nodes.get(i));
            tree = PollTotals.apply(root, tree);
            root = tree;
            for (Registration r : registrations) {
                Object now = r.query.view(tree);
                if (Objects.equals(now, r.last)) continue;
                events(r, r.last, now, out);
                r.last = now;
            }
        }
        out.add(done);
        post(out);
    }

    /**
     * A retry happens only when the in-memory value at the path changed between reading it and
     * committing, and onComplete always gets a null error; the Firebase client checks the proposed
     * value against its server and can report a failed commit through that error argument.
     */
    static void transact(DatabaseReference ref, Transaction.Handler handler) {
        post(Collections.singletonList(() -> {
            while (true) {
                Object before;
                synchronized (Repo.class) {
                    before = Mapper.at(root(), ref.path, 0);
                }
                MutableData data = new MutableData(before);
                Transaction.Result result = handler.doTransaction(data);
                if (!result.success) {
                    handler.onComplete(null, false, new DataSnapshot(ref, before));
                    return;
                }
                Object after = result.data == null ? null : result.data.node;
                synchronized (Repo.class) {
                    if (!Objects.equals(before, Mapper.at(root(), ref.path, 0))) continue;
                    write(Collections.singletonList(ref.path), Collections.singletonList(after),
                            () -> handler.onComplete(null, true, new DataSnapshot(ref, after)));
                }
                return;
            }
        }));
    }

    @SuppressWarnings("unchecked")
    private static void events(Registration r, Object before, Object now, List<Runnable> out) {
        DatabaseReference ref = r.query.getRef();
        if (r.listener instanceof ValueEventListener) {
            ValueEventListener l = (ValueEventListener) r.listener;
            DataSnapshot snapshot = new DataSnapshot(ref, now);
            out.add(() -> {
                if (!r.active) return;
                if (r.once) {
                    synchronized (Repo.class) {
                        r.active = false;
                        registrations.remove(r);
                    }
                }
                l.onDataChange(snapshot);
            });
            return;
        }
        ChildEventListener l = (ChildEventListener) r.listener;
        Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : Collections.emptyMap();
        Map<String, Object> cur = now instanceof Map ? (Map<String, Object>) now : Collections.emptyMap();
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (cur.containsKey(e.getKey())) continue;
            DataSnapshot gone = new DataSnapshot(ref.child(e.getKey()), e.getValue());
            out.add(() -> {
                if (r.active) l.onChildRemoved(gone);
            });
        }
        String previous = null;
        for (Map.Entry<String, Object> e : cur.entrySet()) {
            Object was = old.get(e.getKey());
            if (!Objects.equals(was, e.getValue())) {
                DataSnapshot child = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                String prev = previous;
                boolean added = was == null;
                out.add(() -> {
                    if (!r.active) return;
                    if (added) l.onChildAdded(child, prev);
                    else l.onChildChanged(child, prev);
                });
            }
            previous = e.getKey();
        }
    }

    private static void post(List<Runnable> out) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable r : out) r.run();
        });
    }

    // Every *.json file of the class-path folder sample/database/, deep-merged in name order.
    private static Object load() {
        java.net.URL dir = Repo.class.getClassLoader().getResource("sample/database");
        // Without that folder on the class path, the database starts empty.
        if (dir == null) return null;
        String[] names;
        try {
            names = new java.io.File(dir.toURI()).list((d, n) -> n.endsWith(".json"));
        } catch (java.net.URISyntaxException e) {
            throw new DatabaseException("Cannot list sample/database: " + e);
        }
        Arrays.sort(names);
        Object tree = null;
        for (String name : names) {
            InputStream in = Repo.class.getClassLoader().getResourceAsStream("sample/database/" + name);
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                tree = merge(tree, fromJson(JsonParser.parseReader(reader)));
            } catch (java.io.IOException e) {
                throw new DatabaseException("Cannot read sample/database/" + name + ": " + e);
            }
        }
        return tree;
    }

    @SuppressWarnings("unchecked")
    private static Object merge(Object into, Object from) {
        if (!(into instanceof Map) || !(from instanceof Map)) return from == null ? into : from;
        Map<String, Object> m = (Map<String, Object>) into;
        for (Map.Entry<String, Object> c : ((Map<String, Object>) from).entrySet()) {
            m.put(c.getKey(), merge(m.get(c.getKey()), c.getValue()));
        }
        return m;
    }

    private static Object fromJson(JsonElement e) {
        if (e.isJsonPrimitive()) {
            if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
            if (e.getAsJsonPrimitive().isString()) return e.getAsString();
            BigDecimal n = e.getAsBigDecimal();
            try {
                return n.longValueExact();
            } catch (ArithmeticException notWhole) {
                return Mapper.number(n.doubleValue());
            }
        }
        TreeMap<String, Object> m = Mapper.newMap();
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                Object v = fromJson(c.getValue());
                if (v != null) m.put(c.getKey(), v);
            }
        } else if (e.isJsonArray()) {
            for (int i = 0; i < e.getAsJsonArray().size(); i++) {
                Object v = fromJson(e.getAsJsonArray().get(i));
                if (v != null) m.put(String.valueOf(i), v);
            }
        } else {
            return null;
        }
        return m.isEmpty() ? null : m;
    }
}

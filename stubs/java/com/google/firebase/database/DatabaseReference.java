// Stand-in for the Firebase Realtime Database client: an in-memory JSON tree loaded from
// the files of stubs/resources/sample/database/. A location in the tree; writes land at once and their
// events and completions follow on the main thread.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(String[] path) {
        super(path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Mapper.concat(path, Mapper.split(pathString)));
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public DatabaseReference push() {
        return child(pushId());
    }

    public Task<Void> setValue(Object value) {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        Repo.write(single(path), single(Mapper.toNode(value)), () -> done.setResult(null));
        return done.getTask();
    }

    public void setValue(Object value, CompletionListener listener) {
        Repo.write(single(path), single(Mapper.toNode(value)), () -> listener.onComplete(null, this));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        update(update, () -> done.setResult(null));
        return done.getTask();
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        update(update, () -> listener.onComplete(null, this));
    }

    private void update(Map<String, Object> update, Runnable done) {
        List<String[]> paths = new ArrayList<>();
        List<Object> nodes = new ArrayList<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            paths.add(Mapper.concat(path, Mapper.split(e.getKey())));
            nodes.add(Mapper.toNode(e.getValue()));
        }
        Repo.write(paths, nodes, done);
    }

    public void runTransaction(Transaction.Handler handler) {
        Repo.transact(this, handler);
    }

    private static <T> List<T> single(T t) {
        List<T> l = new ArrayList<>();
        l.add(t);
        return l;
    }

    // Push ids: 8 characters of the time in ms, then 12 random ones; within one ms the 12 count up,
    // so ids sort in the order they were made. The alphabet is in ASCII order.
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastTail = new int[12];
    private static long lastTime;

    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        if (now <= lastTime) {
            now = lastTime;
            int i = lastTail.length - 1;
            while (i > 0 && lastTail[i] == 63) lastTail[i--] = 0;
            lastTail[i]++;
        } else {
            lastTime = now;
            for (int i = 0; i < lastTail.length; i++) lastTail[i] = RANDOM.nextInt(64);
        }
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now >>= 6) id[i] = PUSH_CHARS.charAt((int) (now & 63));
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastTail[i]);
        return new String(id);
    }
}

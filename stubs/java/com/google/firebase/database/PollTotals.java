// Stand-in for the Firebase Realtime Database client: an in-memory JSON tree loaded from
// the files of stubs/resources/sample/database/. This part does the backend's work on poll votes: when a
// user's choice event-participant-poll-answers/<event>/<uid>/<poll> (answer key -> true) is written,
// the totals of event-polls/<event>/<poll> change as the app's local mirror changes them.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

final class PollTotals {
    private PollTotals() {
    }

    private static final String[] ANSWERS = {"event-participant-poll-answers"};

    /** The tree after a write, with the totals of each poll whose choice changed kept up. */
    static Object apply(Object before, Object after) {
        Object was = Mapper.at(before, ANSWERS, 0);
        Object now = Mapper.at(after, ANSWERS, 0);
        if (Objects.equals(was, now)) return after;
        Object tree = after;
        for (Map.Entry<String, Object> event : children(now).entrySet()) {
            for (Map.Entry<String, Object> user : children(event.getValue()).entrySet()) {
                for (Map.Entry<String, Object> poll : children(user.getValue()).entrySet()) {
                    Map<String, Object> old = children(Mapper.at(was, new String[]{event.getKey(), user.getKey(), poll.getKey()}, 0));
                    Map<String, Object> cur = children(poll.getValue());
                    if (old.equals(cur) || !cur.containsValue(true)) continue;
                    String[] totals = {"event-polls", event.getKey(), poll.getKey()};
                    // The poll's total grows on the user's first vote only.
                    if (!old.containsValue(true)) tree = add(tree, totals, 1);
                    // The chosen answer gains one unless it was chosen before; one chosen before loses one.
                    for (String answer : cur.keySet()) {
                        if (Boolean.TRUE.equals(cur.get(answer)) && !Boolean.TRUE.equals(old.get(answer))) {
                            tree = add(tree, Mapper.concat(totals, new String[]{"options", answer}), 1);
                        }
                    }
                    for (String answer : old.keySet()) {
                        if (Boolean.TRUE.equals(old.get(answer)) && !Boolean.TRUE.equals(cur.get(answer))) {
                            tree = add(tree, Mapper.concat(totals, new String[]{"options", answer}), -1);
                        }
                    }
                }
            }
        }
        return tree;
    }

    private static Object add(Object tree, String[] path, long by) {
        String[] total = Mapper.concat(path, new String[]{"total_answers"});
        Object count = Mapper.at(tree, total, 0);
        return Mapper.setAt(tree, total, 0, (count instanceof Long ? (Long) count : 0L) + by);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }
}

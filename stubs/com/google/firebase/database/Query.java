// Stand-in for the Firebase Realtime Database Query (not served on Maven Central): a place in the
// in-memory tree with the key filters the app uses.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private String endAt;
    private int limitToLast;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.endAt = endAt;
        query.limitToLast = limitToLast;
        return query;
    }

    // Children are always in key order here.
    public Query orderByKey() {
        return copy();
    }

    /** Children whose key is at most this one (inclusive). */
    public Query endAt(String key) {
        Query query = copy();
        query.endAt = key;
        return query;
    }

    /** The last children, in key order. */
    public Query limitToLast(int limit) {
        Query query = copy();
        query.limitToLast = limit;
        return query;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addRegistration(this, listener);
        return listener;
    }

    /** The current data once, with no later changes. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.deliverOnce(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeRegistration(listener);
    }

    @SuppressWarnings("unchecked")
    Object read() {
        Object node = database.read(path);
        if (!(node instanceof Map) || (endAt == null && limitToLast == 0)) return node;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            if (endAt == null || FirebaseDatabase.KEY_ORDER.compare(e.getKey(), endAt) <= 0) children.add(e);
        }
        if (limitToLast > 0 && children.size() > limitToLast) {
            children = children.subList(children.size() - limitToLast, children.size());
        }
        Map<String, Object> result = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<String, Object> e : children) result.put(e.getKey(), e.getValue());
        return result.isEmpty() ? null : result;
    }
}

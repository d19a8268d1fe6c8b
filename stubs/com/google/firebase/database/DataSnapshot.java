// Stand-in for the Firebase Realtime Database DataSnapshot (not served on Maven Central): the data
// at one place of the in-memory tree when a listener is called.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    /** A Map for a node with children, else String, Long, Double or Boolean; null when absent. */
    public Object getValue() {
        return FirebaseDatabase.toJava(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.fromTree(node, valueType);
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        }
        return children;
    }
}

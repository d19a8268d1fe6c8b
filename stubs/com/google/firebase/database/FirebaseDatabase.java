// Stand-in for the Firebase Realtime Database (not served on Maven Central): an in-memory tree per
// app. Nodes are maps in key order, leaves are String, Long, Double or Boolean; beans are stored by
// their getters and public fields and read back through their setters or public fields. Value
// listeners get the current data and then every change, on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final Map<FirebaseApp, FirebaseDatabase> instances = new HashMap<>();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** Integer-like keys first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        // Only keys of up to nine digits count as integers here, while the real database treats
        // any key that fits a 32-bit int as one, so a key such as 1000000000 sorts differently.
        boolean intA = a.matches("-?(0|[1-9]\\d{0,8})"), intB = b.matches("-?(0|[1-9]\\d{0,8})");
        if (intA && intB) return Long.compare(Long.parseLong(a), Long.parseLong(b));
        if (intA != intB) return intA ? -1 : 1;
        return a.compareTo(b);
    };

    private final Map<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime;

    /**
     * There is one tree per app, whatever database address its options name; the real database
     * connects to that address.
     */
    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        FirebaseDatabase database = instances.get(app);
        if (database == null) {
            database = new FirebaseDatabase();
            instances.put(app, database);
        }
        return database;
    }

    // The tree lives in memory for the process, so there is no disk cache to switch.
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    void write(List<String> path, Object value) {
        synchronized (this) {
            // No key or value checks are made here, while the real setValue rejects keys
            // containing . # $ [ ] and unsupported values, which this stub stores.
            Object tree = toTree(value);
            if (path.isEmpty()) {
                root.clear();
                if (tree instanceof Map) root.putAll((Map<String, Object>) tree);
            } else {
                List<Map<String, Object>> parents = new ArrayList<>();
                Map<String, Object> node = root;
                for (String key : path.subList(0, path.size() - 1)) {
                    parents.add(node);
                    Object child = node.get(key);
                    if (!(child instanceof Map)) {
                        child = new TreeMap<String, Object>(KEY_ORDER);
                        node.put(key, child);
                    }
                    node = (Map<String, Object>) child;
                }
                String last = path.get(path.size() - 1);
                if (tree == null) node.remove(last);
                else node.put(last, tree);
                // A node left without children no longer exists.
                for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    parents.get(i).remove(path.get(i));
                    node = parents.get(i);
                }
            }
        }
        for (Registration registration : registrationsAt(path)) {
            registration.deliverIfChanged();
        }
    }

    void addRegistration(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener);
        synchronized (this) {
            registrations.add(registration);
        }
        registration.deliver(query.read());
    }

    void deliverOnce(Query query, ValueEventListener listener) {
        new Registration(query, listener).deliver(query.read());
    }

    synchronized void removeRegistration(ValueEventListener listener) {
        registrations.removeIf(registration -> registration.listener == listener);
    }

    private synchronized List<Registration> registrationsAt(List<String> path) {
        List<Registration> found = new ArrayList<>();
        for (Registration registration : registrations) {
            List<String> at = registration.query.path;
            int n = Math.min(at.size(), path.size());
            if (at.subList(0, n).equals(path.subList(0, n))) found.add(registration);
        }
        return found;
    }

    /** 8 characters of time then 12 random ones; within one millisecond the random part counts up. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now == lastPushTime) {
            for (int i = 11; i >= 0; i--) {
                if (lastRandom[i] < 63) {
                    lastRandom[i]++;
                    break;
                }
                lastRandom[i] = 0;
            }
        } else {
            lastPushTime = now;
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }

    private class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        void deliverIfChanged() {
            Object value = query.read();
            synchronized (this) {
                if (Objects.equals(value, last)) return;
            }
            deliver(value);
        }

        void deliver(Object value) {
            synchronized (this) {
                last = value;
            }
            String key = query.path.isEmpty() ? null : query.path.get(query.path.size() - 1);
            DataSnapshot snapshot = new DataSnapshot(key, copy(value));
            new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
        }
    }

    // ---- values: Java objects <-> tree ----

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) copy.put(e.getKey(), copy(e.getValue()));
        return copy;
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        // Enums are stored by toString() here, while the real mapper uses name(), so an enum that
        // overrides toString() is stored differently.
        if (value instanceof Character || value instanceof Enum) return value.toString();
        Map<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) put(node, String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) put(node, String.valueOf(i++), item);
        } else {
            try {
                // Annotations such as @Exclude and @PropertyName are not looked at here, unlike
                // the real mapper.
                for (Method m : value.getClass().getMethods()) {
                    String property = propertyName(m.getName(), m.getName().startsWith("is") ? "is" : "get");
                    if (property != null && m.getParameterTypes().length == 0 && !Modifier.isStatic(m.getModifiers())
                            && m.getDeclaringClass() != Object.class) {
                        put(node, property, m.invoke(value));
                    }
                }
                for (Field f : value.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) put(node, f.getName(), f.get(value));
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot store " + value.getClass().getName(), e);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void put(Map<String, Object> node, String key, Object value) {
        Object tree = toTree(value);
        if (tree != null) node.put(key, tree);
    }

    /** getColor_hex / setColor_hex -> color_hex; getURL -> URL. */
    private static String propertyName(String methodName, String prefix) {
        if (!methodName.startsWith(prefix) || methodName.length() == prefix.length()) return null;
        String rest = methodName.substring(prefix.length());
        if (Character.isLowerCase(rest.charAt(0))) return null;
        if (rest.length() > 1 && Character.isUpperCase(rest.charAt(0)) && Character.isUpperCase(rest.charAt(1))) return rest;
        return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
    }

    /** Maps become HashMaps, leaves stay as they are. */
    static Object toJava(Object node) {
        // This always gives a HashMap, while the real database returns a List for children whose
        // keys look like array indices.
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), toJava(e.getValue()));
        return map;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> T fromTree(Object node, Class<T> type) {
        if (node == null) return null;
        Class<?> boxed = box(type);
        if (boxed == Object.class || (node instanceof Map && boxed.isAssignableFrom(HashMap.class))) return (T) toJava(node);
        if (node instanceof Map && boxed.isAssignableFrom(ArrayList.class)) {
            return (T) listOf((Map<String, Object>) node);
        }
        if (boxed.isInstance(node)) return (T) node;
        if (node instanceof Number) {
            Number n = (Number) node;
            if (boxed == Integer.class) return (T) Integer.valueOf(n.intValue());
            if (boxed == Long.class) return (T) Long.valueOf(n.longValue());
            if (boxed == Double.class) return (T) Double.valueOf(n.doubleValue());
            if (boxed == Float.class) return (T) Float.valueOf(n.floatValue());
            if (boxed == Short.class) return (T) Short.valueOf(n.shortValue());
        }
        if (node instanceof String && boxed.isEnum()) return (T) Enum.valueOf((Class<Enum>) boxed, (String) node);
        if (!(node instanceof Map) || boxed.getName().startsWith("java.")) {
            // The real mapper throws DatabaseException with this message; this stub throws
            // IllegalStateException instead.
            throw new IllegalStateException("Failed to convert value of type " + node.getClass().getName() + " to " + type.getName());
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                Method setter = null;
                for (Method m : type.getMethods()) {
                    if (e.getKey().equals(propertyName(m.getName(), "set")) && m.getParameterTypes().length == 1) setter = m;
                }
                if (setter != null) {
                    setter.invoke(bean, fromTree(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                for (Field f : type.getFields()) {
                    if (f.getName().equals(e.getKey()) && !Modifier.isStatic(f.getModifiers())) {
                        f.set(bean, fromTree(e.getValue(), f.getType()));
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type.getName(), e);
        }
    }

    private static List<Object> listOf(Map<String, Object> node) {
        List<Object> list = new ArrayList<>();
        for (Object value : node.values()) list.add(toJava(value));
        return list;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        if (type == short.class) return Short.class;
        return type;
    }
}

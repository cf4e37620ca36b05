// Stand-in for the Firebase Realtime Database client: an in-memory JSON tree loaded from
// the files of stubs/resources/sample/database/. This part converts between the tree and Java values.
// Tree nodes: null (absent), String, Boolean, Long, Double, or a key-ordered TreeMap that is never
// changed once built (writes copy the maps along the written path).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Character is written as its string here and an enum by its toString(); Firebase throws for a
 * Character and writes an enum by its name().
 */
final class Mapper {
    private Mapper() {
    }

    /** Keys that read as 32-bit integers come first, in numeric order; then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})") || k.equals("-0")) return null;
        long v = Long.parseLong(k);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            checkKey(s, path);
            out.add(s);
        }
        return out.toArray(new String[0]);
    }

    static void checkKey(String key, String where) {
        if (key.isEmpty() || key.matches(".*[.#$\\[\\]/\\x00-\\x1f\\x7f].*")) {
            throw new DatabaseException("Invalid key or path: " + where + " (may not be empty or contain '.', '#', '$', '[', ']' or '/')");
        }
    }

    static String[] concat(String[] a, String[] b) {
        String[] out = new String[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static Object at(Object node, String[] path, int from) {
        for (int i = from; i < path.length && node != null; i++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path[i]) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static Object setAt(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) m.putAll((Map<String, Object>) node);
        Object child = setAt(m.get(path[i]), path, i + 1, value);
        if (child == null) m.remove(path[i]);
        else m.put(path[i], child);
        return m.isEmpty() ? null : m;
    }

    static TreeMap<String, Object> newMap() {
        return new TreeMap<>(KEY_ORDER);
    }

    static Object number(Number n) {
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte) return n.longValue();
        double d = n.doubleValue();
        if (d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15) return (long) d;
        return d;
    }

    /** Any value the app writes (maps, lists, boxed values, POJOs) as a fresh tree node. */
    static Object toNode(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) return number((Number) v);
        if (v instanceof Character || v instanceof Enum) return v.toString();
        Map<?, ?> src;
        if (v instanceof Map) {
            src = (Map<?, ?>) v;
            // A {".sv": "timestamp"} map becomes this process's clock time at the moment of the
            // write; in Firebase the server fills in its own time.
            if (src.size() == 1 && "timestamp".equals(src.get(".sv"))) return System.currentTimeMillis();
        } else if (v instanceof Collection) {
            Map<String, Object> m = new LinkedHashMap<>();
            int i = 0;
            for (Object o : (Collection<?>) v) m.put(String.valueOf(i++), o);
            src = m;
        } else {
            Map<String, Object> m = new LinkedHashMap<>();
            try {
                for (Map.Entry<String, Prop> e : props(v.getClass()).entrySet()) {
                    Prop p = e.getValue();
                    if (p.getter != null) m.put(e.getKey(), p.getter.invoke(v));
                    else if (p.field != null) m.put(e.getKey(), p.field.get(v));
                }
            } catch (ReflectiveOperationException ex) {
                throw new DatabaseException("Could not serialize " + v.getClass().getName() + ": " + ex.getCause());
            }
            src = m;
        }
        TreeMap<String, Object> out = newMap();
        for (Map.Entry<?, ?> e : src.entrySet()) {
            String k = String.valueOf(e.getKey());
            checkKey(k, k);
            Object c = toNode(e.getValue());
            if (c != null) out.put(k, c);
        }
        return out.isEmpty() ? null : out;
    }

    static boolean isList(Map<String, Object> m) {
        int max = -1;
        for (String k : m.keySet()) {
            Integer i = intKey(k);
            if (i == null || i < 0) return false;
            max = Math.max(max, i);
        }
        return max < 2 * m.size();
    }

    /** A tree node as plain Java values: HashMap, ArrayList (for array-like maps), String, Boolean, Long, Double. */
    @SuppressWarnings("unchecked")
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> m = (Map<String, Object>) node;
        if (isList(m)) {
            List<Object> l = new ArrayList<>();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                int i = intKey(e.getKey());
                while (l.size() <= i) l.add(null);
                l.set(i, toPlain(e.getValue()));
            }
            return l;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), toPlain(e.getValue()));
        return out;
    }

    private static DatabaseException cannot(Object node, Type t) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + t.getTypeName());
    }

    /** A tree node as an instance of the given type: boxed values, String, Map, List, enums or POJOs. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object node, Type type) {
        if (node == null) return null;
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (c == Object.class) return toPlain(node);
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            if (c == String.class ? node instanceof String : node instanceof Boolean) return node;
            throw cannot(node, type);
        }
        if (Number.class.isAssignableFrom(c) || (c.isPrimitive() && c != char.class)) {
            if (!(node instanceof Number)) throw cannot(node, type);
            Number n = (Number) node;
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (c == Short.class || c == short.class) return n.shortValue();
            return n;
        }
        if (c.isEnum()) {
            if (!(node instanceof String)) throw cannot(node, type);
            return Enum.valueOf((Class<Enum>) c, (String) node);
        }
        if (!(node instanceof Map)) throw cannot(node, type);
        Map<String, Object> m = (Map<String, Object>) node;
        if (Map.class.isAssignableFrom(c)) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), convert(e.getValue(), args != null ? args[1] : Object.class));
            return out;
        }
        if (c.isAssignableFrom(ArrayList.class)) {
            List<Object> out = new ArrayList<>();
            boolean indexed = isList(m);
            for (Map.Entry<String, Object> e : m.entrySet()) {
                if (indexed) while (out.size() < intKey(e.getKey())) out.add(null);
                out.add(convert(e.getValue(), args != null ? args[0] : Object.class));
            }
            return out;
        }
        try {
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object o = ctor.newInstance();
            Map<String, Prop> props = props(c);
            for (Map.Entry<String, Object> e : m.entrySet()) {
                Prop p = props.get(e.getKey());
                // A stored key with no matching property is skipped without any message here;
                // Firebase logs a warning for it.
                if (p == null) continue;
                if (p.setter != null) {
                    Object v = convert(e.getValue(), p.setter.getGenericParameterTypes()[0]);
                    if (v != null || !p.setter.getParameterTypes()[0].isPrimitive()) p.setter.invoke(o, v);
                } else if (p.field != null) {
                    Object v = convert(e.getValue(), p.field.getGenericType());
                    if (v != null || !p.field.getType().isPrimitive()) p.field.set(o, v);
                }
            }
            return o;
        } catch (NoSuchMethodException ex) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor");
        } catch (ReflectiveOperationException ex) {
            throw new DatabaseException("Could not deserialize " + c.getName() + ": " + ex.getCause());
        }
    }

    /** One mapped property: public getter, public setter, public field (any may be absent). */
    static final class Prop {
        Method getter, setter;
        Field field;
        Field anyField;
        boolean excluded;
    }

    private static final Map<Class<?>, Map<String, Prop>> PROPS = new ConcurrentHashMap<>();

    private static String decap(String s) {
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    /** Bean properties of a class by database name: getX/isX, setX and public fields, honouring @PropertyName and @Exclude. */
    static Map<String, Prop> props(Class<?> c) {
        Map<String, Prop> cached = PROPS.get(c);
        if (cached != null) return cached;
        Map<String, Prop> byBase = new LinkedHashMap<>();
        for (Method m : c.getMethods()) {
            if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()) continue;
            String n = m.getName();
            int params = m.getParameterTypes().length;
            Class<?> r = m.getReturnType();
            if (params == 0 && n.startsWith("get") && n.length() > 3 && r != void.class && !n.equals("getClass")) {
                byBase.computeIfAbsent(decap(n.substring(3)), k -> new Prop()).getter = m;
            } else if (params == 0 && n.startsWith("is") && n.length() > 2 && (r == boolean.class || r == Boolean.class)) {
                byBase.computeIfAbsent(decap(n.substring(2)), k -> new Prop()).getter = m;
            } else if (params == 1 && n.startsWith("set") && n.length() > 3) {
                byBase.computeIfAbsent(decap(n.substring(3)), k -> new Prop()).setter = m;
            }
        }
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) continue;
                Prop p = byBase.get(f.getName());
                if (p == null && !Modifier.isPublic(mod)) continue;
                if (p == null) byBase.put(f.getName(), p = new Prop());
                if (p.anyField == null) p.anyField = f;
                if (p.field == null && Modifier.isPublic(mod)) p.field = f;
            }
        }
        Map<String, Prop> out = new LinkedHashMap<>();
        for (Map.Entry<String, Prop> e : byBase.entrySet()) {
            Prop p = e.getValue();
            String name = e.getKey();
            for (java.lang.reflect.AccessibleObject a : new java.lang.reflect.AccessibleObject[]{p.getter, p.setter, p.anyField}) {
                if (a == null) continue;
                if (a.isAnnotationPresent(Exclude.class)) p.excluded = true;
                PropertyName pn = a.getAnnotation(PropertyName.class);
                if (pn != null && name.equals(e.getKey())) name = pn.value();
            }
            if (!p.excluded) out.put(name, p);
        }
        PROPS.put(c, out);
        return out;
    }
}

// Stand-in for Firebase Realtime Database's conversion between app objects and stored data. Not
// part of the Firebase API. An object is stored as a map of its public fields and getters (less
// those marked @Exclude) and read back through its constructor without arguments, public setters
// and public fields. Whole numbers are stored as Long, lists as maps keyed 0, 1, 2...
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts app values to the stored tree and back. toStored turns whole numbers (and whole doubles
 * below 9e18) into Long and other doubles into Double; maps, collections and objects become
 * TreeMaps in key order, and null children and empty nodes are dropped. toObject reads a stored
 * value by its target type: a bean is built through its no-argument constructor and then filled by
 * setters or public fields, and Object targets go through toPlain, which reads mostly-indexed maps
 * as lists. Each child goes through the same conversion recursively.
 */
final class ValueMapper {

    private ValueMapper() {}

    static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> node = new TreeMap<>(DatabaseTree.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                put(node, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) {
                put(node, Integer.toString(index++), item);
            }
        } else {
            Class<?> type = value.getClass();
            try {
                for (Field field : type.getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())
                            && !field.isAnnotationPresent(Exclude.class)) {
                        put(node, field.getName(), field.get(value));
                    }
                }
                for (Method method : type.getMethods()) {
                    String property = getterProperty(method);
                    if (property != null) {
                        put(node, property, method.invoke(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                // Firebase reports conversion failures as DatabaseException, while this stub
                // throws IllegalArgumentException here and in readObject and expect.
                throw new IllegalArgumentException("Cannot store " + type.getName(), e);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void put(Map<String, Object> node, String key, Object value) {
        Object stored = toStored(value);
        if (stored != null) {
            node.put(key, stored);
        }
    }

    private static String getterProperty(Method method) {
        String name = method.getName();
        int prefix = name.startsWith("get") ? 3
                : name.startsWith("is") && method.getReturnType() == boolean.class ? 2 : 0;
        if (prefix == 0 || name.length() == prefix || method.getParameterTypes().length != 0
                || Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == Object.class
                || method.isAnnotationPresent(Exclude.class)) {
            return null;
        }
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }

    /** Maps keyed by integers, more than half of them present from 0 up, read as lists. */
    static Object toPlain(Object stored) {
        if (!(stored instanceof Map)) {
            return stored;
        }
        Map<String, Object> map = asMap(stored);
        int max = -1;
        for (String key : map.keySet()) {
            Integer index = DatabaseTree.intKey(key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2L * map.size() - 1) {
            List<Object> list = new ArrayList<>();
            for (Object item : asList(map)) {
                list.add(toPlain(item));
            }
            return list;
        }
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            plain.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    @SuppressWarnings("unchecked")
    static <T> T toObject(Object stored, Class<T> type) {
        return (T) convert(stored, type);
    }

    private static Object convert(Object stored, Type type) {
        if (stored == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                return mapOf(stored, arguments[1]);
            }
            if (Collection.class.isAssignableFrom(raw)) {
                return listOf(stored, arguments[0]);
            }
            type = raw;
        }
        if (!(type instanceof Class) || type == Object.class) {
            return toPlain(stored);
        }
        Class<?> c = (Class<?>) type;
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            return expect(stored, c == String.class ? String.class : Boolean.class);
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            Number n = (Number) expect(stored, Number.class);
            // Firebase refuses a stored Long outside the int range when reading an int. Here
            // intValue wraps it without error, so 4294967297 reads as 1; short and byte wrap the
            // same way.
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == short.class || c == Short.class) return n.shortValue();
            if (c == byte.class || c == Byte.class) return n.byteValue();
            return n;
        }
        if (Map.class.isAssignableFrom(c)) {
            return mapOf(stored, Object.class);
        }
        if (Collection.class.isAssignableFrom(c)) {
            return listOf(stored, Object.class);
        }
        return readObject(asMap(stored), c);
    }

    private static Map<String, Object> mapOf(Object stored, Type valueType) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : asMap(stored).entrySet()) {
            map.put(entry.getKey(), convert(entry.getValue(), valueType));
        }
        return map;
    }

    private static List<Object> listOf(Object stored, Type elementType) {
        List<Object> list = new ArrayList<>();
        for (Object item : asList(stored)) {
            list.add(convert(item, elementType));
        }
        return list;
    }

    private static Object readObject(Map<String, Object> map, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                Method setter = setter(type, key);
                if (setter != null) {
                    setter.invoke(object, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = field(type, key);
                // Firebase logs a warning for a stored key that has no setter or field on the
                // class. Here such a key is skipped without a word.
                if (field != null) {
                    field.set(object, convert(entry.getValue(), field.getGenericType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + type.getName()
                    + " (it needs a constructor without arguments)", e);
        }
    }

    private static Method setter(Class<?> type, String property) {
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers()) && !method.isAnnotationPresent(Exclude.class)) {
                return method;
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            int modifiers = field.getModifiers();
            return Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)
                    || field.isAnnotationPresent(Exclude.class) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static Object expect(Object stored, Class<?> type) {
        if (!type.isInstance(stored)) {
            throw new IllegalArgumentException("Cannot read " + stored.getClass().getName()
                    + " as " + type.getName());
        }
        return stored;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object stored) {
        return (Map<String, Object>) expect(stored, Map.class);
    }

    /** The children by index when all keys are indexes (with null at gaps), else in key order. */
    private static List<Object> asList(Object stored) {
        Map<String, Object> map = asMap(stored);
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Integer index = DatabaseTree.intKey(entry.getKey());
            if (index == null || index < 0) {
                return new ArrayList<>(map.values());
            }
            while (list.size() < index) {
                list.add(null);
            }
            list.add(entry.getValue());
        }
        return list;
    }
}

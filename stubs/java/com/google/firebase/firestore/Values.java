// Part of the stand-in for Cloud Firestore (firebase-firestore is not served here): field values, their order and
// copies.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Values order by kind first (null, boolean, number, timestamp, string, array, map), then within the kind: numbers
 * numerically whatever their Java type, Timestamps and Dates by instant.
 */
final class Values {
    private Values() {
    }

    static int kind(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp || value instanceof Date) return 3;
        if (value instanceof String) return 4;
        if (value instanceof List) return 5;
        if (value instanceof Map) return 6;
        // Blob, GeoPoint and DocumentReference values throw here, unlike Firestore, which stores
        // and orders them.
        throw new IllegalArgumentException("Unsupported Firestore value: " + value.getClass().getName());
    }

    static int compare(Object a, Object b) {
        int kindA = kind(a);
        int kindB = kind(b);
        if (kindA != kindB) {
            return Integer.compare(kindA, kindB);
        }
        switch (kindA) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return compareNumbers((Number) a, (Number) b);
            case 3:
                return toTimestamp(a).compareTo(toTimestamp(b));
            case 4:
                return ((String) a).compareTo((String) b);
            case 5:
                return compareLists((List<?>) a, (List<?>) b);
            default:
                return compareLists(sortedEntries((Map<?, ?>) a), sortedEntries((Map<?, ?>) b));
        }
    }

    static boolean equal(Object a, Object b) {
        return kind(a) == kind(b) && compare(a, b) == 0;
    }

    private static int compareNumbers(Number a, Number b) {
        boolean whole = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float);
        // Double.compare puts NaN above every other number, unlike Firestore, which orders NaN
        // before all other numbers.
        return whole ? Long.compare(a.longValue(), b.longValue()) : Double.compare(a.doubleValue(), b.doubleValue());
    }

    static Timestamp toTimestamp(Object value) {
        return value instanceof Date ? new Timestamp((Date) value) : (Timestamp) value;
    }

    private static int compareLists(List<?> a, List<?> b) {
        Iterator<?> left = a.iterator();
        Iterator<?> right = b.iterator();
        while (left.hasNext() && right.hasNext()) {
            int result = compare(left.next(), right.next());
            if (result != 0) {
                return result;
            }
        }
        return Boolean.compare(left.hasNext(), right.hasNext());
    }

    private static List<Object> sortedEntries(Map<?, ?> map) {
        List<Object> flat = new ArrayList<>();
        for (Map.Entry<?, ?> entry : new TreeMap<>(map).entrySet()) {
            flat.add(String.valueOf(entry.getKey()));
            flat.add(entry.getValue());
        }
        return flat;
    }

    /** The value at a field path ("a" or "a.b"), or {@link #MISSING}. */
    static Object field(Map<String, Object> data, String path) {
        Object current = data;
        for (String segment : path.split("\\.")) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(segment)) {
                return MISSING;
            }
            current = ((Map<?, ?>) current).get(segment);
        }
        return current;
    }

    static final Object MISSING = new Object();

    /** A fresh copy, so that callers may change what they get without changing the store. */
    static Object copy(Object value) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(copy(element));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return map;
        }
        return value;
    }
}

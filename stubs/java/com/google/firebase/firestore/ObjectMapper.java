// Part of the stand-in for Cloud Firestore (firebase-firestore is not served here): maps document fields onto
// objects for DocumentSnapshot.toObject.
package com.google.firebase.firestore;

import android.util.Log;

import com.google.firebase.Timestamp;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the object with its no-argument constructor (Kotlin classes whose constructor parameters all have
 * defaults have one), then sets each property whose name matches a field of the document: through its setter, or
 * else straight into its field (also a private or final one, as Kotlin vals and @JvmField properties are). The
 * name is the property's own, unless @PropertyName on its setter, getter or field says otherwise; @Exclude on any
 * of them skips it; a String property marked @DocumentId gets the document id. Values are converted to the
 * declared type: numbers to the number type, Timestamp to Date, lists and maps element by element, maps to
 * nested objects.
 */
final class ObjectMapper {
    private ObjectMapper() {
    }

    private static final class Property {
        final String name;
        Method setter;
        Field field;
        final List<AccessibleObject> annotated = new ArrayList<>();

        Property(String name) {
            this.name = name;
        }

        <A extends Annotation> A annotation(Class<A> type) {
            for (AccessibleObject member : annotated) {
                A found = member.getAnnotation(type);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        String documentName() {
            PropertyName renamed = annotation(PropertyName.class);
            return renamed != null ? renamed.value() : name;
        }

        Type type() {
            return setter != null ? setter.getGenericParameterTypes()[0] : field.getGenericType();
        }

        void set(Object target, Object value) throws ReflectiveOperationException {
            if (setter != null) {
                setter.setAccessible(true);
                setter.invoke(target, value);
            } else {
                field.setAccessible(true);
                field.set(target, value);
            }
        }
    }

    static <T> T toObject(Map<String, Object> fields, Class<T> type, String documentId) {
        return bean(fields, type, documentId);
    }

    private static <T> T bean(Map<?, ?> fields, Class<T> type, String documentId) {
        T target;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            target = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor", e);
        }
        Map<String, Property> byDocumentName = new LinkedHashMap<>();
        for (Property property : properties(type)) {
            if (property.annotation(Exclude.class) != null) {
                continue;
            }
            if (property.annotation(DocumentId.class) != null) {
                assign(target, property, documentId);
            } else {
                byDocumentName.put(property.documentName(), property);
            }
        }
        for (Map.Entry<?, ?> entry : fields.entrySet()) {
            Property property = byDocumentName.get(String.valueOf(entry.getKey()));
            if (property == null) {
                if (!type.isAnnotationPresent(IgnoreExtraProperties.class)) {
                    Log.w("Firestore", "No setter/field for " + entry.getKey() + " found on class " + type.getName());
                }
                continue;
            }
            Object value = convert(entry.getValue(), property.type(), property.name);
            if (value != null || !erasure(property.type()).isPrimitive()) {
                assign(target, property, value);
            }
        }
        return target;
    }

    private static void assign(Object target, Property property, Object value) {
        try {
            property.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not set property " + property.name + " of "
                    + target.getClass().getName(), e);
        }
    }

    private static String decapitalize(String name) {
        return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static String capitalize(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** Properties of the class and its superclasses, by name; Kotlin's "isX" properties have the setter setX. */
    private static Collection<Property> properties(Class<?> type) {
        Map<String, Property> properties = new LinkedHashMap<>();
        List<Field> fields = new ArrayList<>();
        List<Method> getters = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                String name = method.getName();
                if (name.startsWith("set") && name.length() > 3 && method.getParameterCount() == 1) {
                    Property property = properties.computeIfAbsent(decapitalize(name.substring(3)), Property::new);
                    if (property.setter == null) {
                        property.setter = method;
                        property.annotated.add(method);
                    }
                } else if (method.getParameterCount() == 0 && (name.startsWith("get") || name.startsWith("is"))) {
                    getters.add(method);
                }
            }
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                        && field.getName().indexOf('$') < 0) {
                    fields.add(field);
                }
            }
        }
        for (Field field : fields) {
            String name = field.getName();
            Property property = properties.get(name);
            boolean kotlinIs = name.startsWith("is") && name.length() > 2 && Character.isUpperCase(name.charAt(2));
            if (property == null && kotlinIs) {
                property = properties.get(decapitalize(name.substring(2)));
            }
            if (property == null) {
                property = properties.computeIfAbsent(name, Property::new);
            }
            if (property.field == null) {
                property.field = field;
                property.annotated.add(field);
            }
        }
        for (Method getter : getters) {
            String name = getter.getName();
            String bare = name.startsWith("get") ? name.substring(3) : name.substring(2);
            Property property = properties.get(decapitalize(bare));
            if (property == null && name.startsWith("is")) {
                property = properties.get(name);
            }
            if (property != null) {
                property.annotated.add(getter);
            }
        }
        properties.values().removeIf(property -> property.setter == null && property.field == null);
        return properties.values();
    }

    private static Class<?> erasure(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof WildcardType) {
            return erasure(((WildcardType) type).getUpperBounds()[0]);
        }
        if (type instanceof TypeVariable) {
            return erasure(((TypeVariable<?>) type).getBounds()[0]);
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Type type, String name) {
        Class<?> target = erasure(type);
        if (value == null || target == Object.class) {
            return Values.copy(value);
        }
        if (target.isPrimitive()) {
            target = boxed(target);
        }
        if (Number.class.isAssignableFrom(target) && value instanceof Number) {
            Number number = (Number) value;
            // Narrowing here never fails: a value outside the target type's range wraps or
            // truncates silently, unlike Firestore's mapper, which throws when a number does not
            // fit an int or long property.
            if (target == Integer.class) return number.intValue();
            if (target == Long.class) return number.longValue();
            if (target == Double.class) return number.doubleValue();
            if (target == Float.class) return number.floatValue();
            if (target == Short.class) return number.shortValue();
            if (target == Byte.class) return number.byteValue();
            return number;
        }
        if (target == Timestamp.class && (value instanceof Timestamp || value instanceof Date)) {
            return Values.toTimestamp(value);
        }
        if (target == Date.class && (value instanceof Timestamp || value instanceof Date)) {
            return Values.toTimestamp(value).toDate();
        }
        if (target.isEnum() && value instanceof String) {
            // An unknown constant name comes out as the IllegalArgumentException of Enum.valueOf,
            // unlike Firestore's mapper, which throws its own deserialization error naming the
            // property.
            return Enum.valueOf((Class<? extends Enum>) target, (String) value);
        }
        if (target.isAssignableFrom(ArrayList.class) && value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(convert(element, typeArgument(type, 0), name));
            }
            return list;
        }
        // The declared key type is never checked, so keys always become Strings, unlike
        // Firestore's mapper, which rejects Map properties whose key type is not String.
        if (target.isAssignableFrom(LinkedHashMap.class) && value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), convert(entry.getValue(), typeArgument(type, 1), name));
            }
            return map;
        }
        if (target.isInstance(value)) {
            return value;
        }
        if (value instanceof Map && !target.isInterface()) {
            return bean((Map<?, ?>) value, target, null);
        }
        throw new RuntimeException("Could not deserialize property " + name + ": cannot convert "
                + value.getClass().getName() + " to " + target.getName());
    }

    private static Class<?> boxed(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == double.class) return Double.class;
        if (primitive == float.class) return Float.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == short.class) return Short.class;
        if (primitive == byte.class) return Byte.class;
        return Character.class;
    }
}

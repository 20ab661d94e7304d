// Stand-in for com.google.firebase.firestore.Query (firebase-firestore is not served here): runs the query over the
// in-memory documents of its collection.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Immutable: each where/orderBy/limit/startAfter returns a new query. Results hold the documents that pass every
 * filter and have every ordered field, sorted by the orderBy fields (or, without one, by the field of an
 * inequality filter), then by document id; startAfter skips up to and including the cursor document's position;
 * limit cuts the rest.
 */
public class Query {
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    private interface Filter {
        boolean matches(Object fieldValue);
    }

    private static final class Condition {
        final String field;
        final Filter filter;
        final boolean inequality;

        Condition(String field, Filter filter, boolean inequality) {
            this.field = field;
            this.filter = filter;
            this.inequality = inequality;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    final String path;
    private final List<Condition> conditions;
    private final List<Order> orders;
    private final long limit;
    private final DocumentSnapshot startAfter;

    Query(String path) {
        this(path, Collections.emptyList(), Collections.emptyList(), -1, null);
    }

    private Query(String path, List<Condition> conditions, List<Order> orders, long limit,
                  DocumentSnapshot startAfter) {
        this.path = path;
        this.conditions = conditions;
        this.orders = orders;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    private Query where(String field, boolean inequality, Filter filter) {
        List<Condition> more = new ArrayList<>(conditions);
        more.add(new Condition(field, filter, inequality));
        return new Query(path, more, orders, limit, startAfter);
    }

    @NonNull
    public Query whereEqualTo(@NonNull String field, Object value) {
        return where(field, false, fieldValue -> Values.equal(fieldValue, value));
    }

    @NonNull
    public Query whereArrayContains(@NonNull String field, @NonNull Object value) {
        return where(field, false, fieldValue -> fieldValue instanceof List && containsAny((List<?>) fieldValue,
                Collections.singletonList(value)));
    }

    @NonNull
    public Query whereArrayContainsAny(@NonNull String field, @NonNull List<? extends Object> values) {
        // An empty list simply matches nothing here, unlike Firestore, which throws for an empty
        // array-contains-any list and also caps how many values it accepts.
        return where(field, false,
                fieldValue -> fieldValue instanceof List && containsAny((List<?>) fieldValue, values));
    }

    @NonNull
    public Query whereGreaterThanOrEqualTo(@NonNull String field, @NonNull Object value) {
        return where(field, true,
                fieldValue -> sameKind(fieldValue, value) && Values.compare(fieldValue, value) >= 0);
    }

    @NonNull
    public Query whereLessThanOrEqualTo(@NonNull String field, @NonNull Object value) {
        return where(field, true,
                fieldValue -> sameKind(fieldValue, value) && Values.compare(fieldValue, value) <= 0);
    }

    @NonNull
    public Query whereLessThan(@NonNull String field, @NonNull Object value) {
        return where(field, true, fieldValue -> sameKind(fieldValue, value) && Values.compare(fieldValue, value) < 0);
    }

    @NonNull
    public Query orderBy(@NonNull String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    @NonNull
    public Query orderBy(@NonNull String field, @NonNull Direction direction) {
        List<Order> more = new ArrayList<>(orders);
        more.add(new Order(field, direction));
        return new Query(path, conditions, more, limit, startAfter);
    }

    @NonNull
    public Query limit(long limit) {
        // Any limit is accepted: zero gives an empty result and a negative one means no limit,
        // unlike Firestore, which throws IllegalArgumentException for a limit that is not
        // positive.
        return new Query(path, conditions, orders, limit, startAfter);
    }

    @NonNull
    public Query startAfter(@NonNull DocumentSnapshot snapshot) {
        return new Query(path, conditions, orders, limit, snapshot);
    }

    private static boolean containsAny(List<?> elements, List<?> wanted) {
        for (Object element : elements) {
            for (Object candidate : wanted) {
                if (Values.equal(element, candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean sameKind(Object fieldValue, Object value) {
        return Values.kind(fieldValue) == Values.kind(value);
    }

    private List<Order> effectiveOrders() {
        if (!orders.isEmpty()) {
            return orders;
        }
        for (Condition condition : conditions) {
            if (condition.inequality) {
                return Collections.singletonList(new Order(condition.field, Direction.ASCENDING));
            }
        }
        return orders;
    }

    private Comparator<DocumentSnapshot> comparator(List<Order> order) {
        Comparator<DocumentSnapshot> result = (a, b) -> 0;
        for (Order each : order) {
            Comparator<DocumentSnapshot> byField = (a, b) ->
                    Values.compare(Values.field(a.fields, each.field), Values.field(b.fields, each.field));
            result = result.thenComparing(each.direction == Direction.DESCENDING ? byField.reversed() : byField);
        }
        return result.thenComparing(DocumentSnapshot::getId);
    }

    QuerySnapshot run() {
        List<Order> order = effectiveOrders();
        List<QueryDocumentSnapshot> matches = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : DocumentStore.collection(path).entrySet()) {
            if (accepts(entry.getValue(), order)) {
                matches.add(new QueryDocumentSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        Comparator<DocumentSnapshot> comparator = comparator(order);
        matches.sort(comparator);
        if (startAfter != null) {
            matches.removeIf(document -> comparator.compare(document, startAfter) <= 0);
        }
        if (limit >= 0 && matches.size() > limit) {
            matches = new ArrayList<>(matches.subList(0, (int) limit));
        }
        return new QuerySnapshot(matches);
    }

    private boolean accepts(Map<String, Object> fields, List<Order> order) {
        for (Order each : order) {
            if (Values.field(fields, each.field) == Values.MISSING) {
                return false;
            }
        }
        for (Condition condition : conditions) {
            Object value = Values.field(fields, condition.field);
            if (value == Values.MISSING || !condition.filter.matches(value)) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    public Task<QuerySnapshot> get() {
        // The task is already complete when returned, unlike Firestore, where get() finishes later
        // after reading the cache or server.
        return Tasks.forResult(run());
    }

    /** The store is never written, so the listener gets the current result once, on the main looper. */
    @NonNull
    public ListenerRegistration addSnapshotListener(@NonNull EventListener<QuerySnapshot> listener) {
        return deliverOnce(listener, this::run);
    }

    interface Source<T> {
        T snapshot();
    }

    static <T> ListenerRegistration deliverOnce(EventListener<T> listener, Source<T> source) {
        AtomicBoolean removed = new AtomicBoolean();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!removed.get()) {
                listener.onEvent(source.snapshot(), null);
            }
        });
        return () -> removed.set(true);
    }
}

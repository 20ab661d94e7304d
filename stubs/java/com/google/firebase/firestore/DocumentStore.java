// Part of the stand-in for Cloud Firestore (firebase-firestore is not served here): the in-memory documents, loaded
// once from the seed file; a test may write a document as the app's servers would, and its listeners hear it.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Documents by full path ("production/videos/de/video/101"). The seed file named by the system property
 * {@code firestore.seed} (default {@value #DEFAULT_SEED}, relative to the working directory) is a JSON object of
 * path to fields; {@code {"$timestamp": "<ISO-8601>"}} is a Timestamp. A missing file gives an empty store.
 */
final class DocumentStore {
    static final String DEFAULT_SEED = "stubs/backend/data/firestore.json";

    private static TreeMap<String, Map<String, Object>> documents;

    private DocumentStore() {
    }

    private static synchronized TreeMap<String, Map<String, Object>> documents() {
        if (documents == null) {
            documents = load(new File(System.getProperty("firestore.seed", DEFAULT_SEED)));
        }
        return documents;
    }

    private static TreeMap<String, Map<String, Object>> load(File seed) {
        TreeMap<String, Map<String, Object>> result = new TreeMap<>();
        if (!seed.isFile()) {
            return result;
        }
        try (Reader reader = Files.newBufferedReader(seed.toPath(), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> fields = (Map<String, Object>) fromJson(entry.getValue());
                result.put(normalize(entry.getKey()), fields);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read Firestore seed " + seed, e);
        }
        return result;
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(element -> list.add(fromJson(element)));
            return list;
        }
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            if (object.size() == 1 && object.has("$timestamp")) {
                Instant instant = Instant.parse(object.get("$timestamp").getAsString());
                return new Timestamp(instant.getEpochSecond(), instant.getNano());
            }
            Map<String, Object> map = new LinkedHashMap<>();
            object.entrySet().forEach(entry -> map.put(entry.getKey(), fromJson(entry.getValue())));
            return map;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            try {
                return Long.parseLong(primitive.getAsString());
            } catch (NumberFormatException notWhole) {
                return primitive.getAsDouble();
            }
        }
        return primitive.getAsString();
    }

    static String normalize(String path) {
        String trimmed = path.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /** The stored fields of one document, or null if it does not exist. */
    static Map<String, Object> document(String path) {
        return documents().get(path);
    }

    /** The documents directly inside the collection, by path, in document id order. */
    static Map<String, Map<String, Object>> collection(String collectionPath) {
        String prefix = collectionPath + "/";
        Map<String, Map<String, Object>> result = new TreeMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : documents().tailMap(prefix).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                break;
            }
            if (entry.getKey().indexOf('/', prefix.length()) < 0) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    private static final Map<String, List<Runnable>> WATCHERS = new HashMap<>();

    /** Replaces the document's fields (null removes it), as the app's servers do, and runs its watchers. */
    static void write(String path, Map<String, Object> fields) {
        List<Runnable> watchers;
        synchronized (DocumentStore.class) {
            if (fields == null) {
                documents().remove(path);
            } else {
                documents().put(path, fields);
            }
            watchers = new ArrayList<>(WATCHERS.getOrDefault(path, List.of()));
        }
        watchers.forEach(Runnable::run);
    }

    /** Runs the watcher after each write of the document until the registration is removed. */
    static synchronized ListenerRegistration watch(String path, Runnable watcher) {
        WATCHERS.computeIfAbsent(path, key -> new ArrayList<>()).add(watcher);
        return () -> {
            synchronized (DocumentStore.class) {
                WATCHERS.get(path).remove(watcher);
            }
        };
    }
}

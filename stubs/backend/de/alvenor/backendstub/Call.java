/*
 * Part of the stand-in for the app's REST backend: one HTTP exchange as the handlers see it (method, path,
 * query, JSON or form body, the caller's token) and the ways to answer it.
 */
package de.alvenor.backendstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Wraps one HttpExchange. The constructor reads the whole request body once. It decodes the body
 * as URL-encoded form data when the Content-Type says so, and otherwise as a JSON object, using an
 * empty object for a blank, malformed or non-object body. param looks a name up in the query, then
 * the form, then the body. route is set after construction and read by pathInt. send, json and
 * redirect each write the headers and an optional body, then close the exchange, so a call can be
 * answered only once. The static helpers read typed values from JsonObjects and give null or an
 * empty result for missing or mistyped fields.
 */
final class Call {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final String method;
    final String path;
    final Map<String, String> query;
    final JsonObject body;
    final Map<String, String> form;
    final HttpExchange exchange;
    Matcher route;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod().toUpperCase();
        this.path = exchange.getRequestURI().getRawPath();
        this.query = decodeForm(exchange.getRequestURI().getRawQuery());
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.contains("application/x-www-form-urlencoded")) {
            this.form = decodeForm(text);
            this.body = new JsonObject();
        } else {
            this.form = Map.of();
            JsonElement parsed = text.isBlank() ? null : parseOrNull(text);
            this.body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        }
    }

    private static JsonElement parseOrNull(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> decodeForm(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    /** A query, form or top-level JSON value, in that order; null when absent. */
    String param(String name) {
        if (query.containsKey(name)) {
            return query.get(name);
        }
        if (form.containsKey(name)) {
            return form.get(name);
        }
        return string(body, name);
    }

    int pathInt(int group) {
        return Integer.parseInt(route.group(group));
    }

    /** The bearer token from the Authorization header (with or without a scheme) or the access_token query. */
    String token() {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && !header.isBlank()) {
            String[] parts = header.trim().split("\\s+");
            return parts[parts.length - 1];
        }
        return query.get("access_token");
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** scheme://host:port of this server as the caller addressed it. */
    String origin() {
        String host = header("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(method);
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    void json(int status, Object value) throws IOException {
        String text = value instanceof JsonElement ? GSON.toJson((JsonElement) value) : GSON.toJson(value);
        send(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(302, "text/plain", new byte[0]);
    }

    // ---- JSON helpers shared by the handlers ----

    static String string(JsonObject object, String name) {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) {
            return null;
        }
        JsonElement value = object.get(name);
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    static Integer integer(JsonObject object, String name) {
        String value = string(object, name);
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Boolean bool(JsonObject object, String name) {
        String value = string(object, name);
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    static JsonObject object(JsonObject object, String name) {
        return object != null && object.has(name) && object.get(name).isJsonObject() ? object.getAsJsonObject(name) : null;
    }

    static List<Integer> ints(JsonObject object, String name) {
        List<Integer> values = new ArrayList<>();
        if (object != null && object.has(name) && object.get(name).isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray(name)) {
                if (element.isJsonPrimitive()) {
                    values.add(element.getAsInt());
                }
            }
        }
        return values;
    }

    /** An ordered map of the given key/value pairs (null values kept, so they are sent as JSON null). */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static JsonArray array(JsonObject object, String name) {
        return object != null && object.has(name) && object.get(name).isJsonArray() ? object.getAsJsonArray(name)
                : new JsonArray();
    }
}

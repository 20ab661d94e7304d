/*
 * Part of the stand-in for the app's REST backend: the video catalogue it searches, filters and recommends
 * from. The videos, teachers, styles and programs are read from the Firestore seed (data/firestore.json, the
 * same documents the app reads), the filter option definitions from data/catalogue.json and the
 * questionnaire from data/onboarding.json.
 */
package de.alvenor.backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Builds the searchable catalogue from catalogue.json, onboarding.json and firestore.json in the
 * data directory when it is constructed. For each of "de" and "en" it keeps the documents whose
 * key is root/lang/collection/document and files them into a Shelf by collection, ignoring unknown
 * collections. shelf() falls back to the German shelf for any other language. A search combines
 * filter, keywords and order over searchable, which keeps only videos marked show_in_search.
 * filter ORs the options within one filter and ANDs across filters, and it can skip one filter so
 * that an option is tested against the others. The questionnaire methods pick a level entry from
 * the answers and rank up to ten videos of that level, preferred styles first, then by rating.
 */
final class Catalogue {
    static final List<String> LANGUAGES = List.of("de", "en");
    static final List<String> FILTERS = List.of("level_options", "style_options", "teacher_options", "effort_options",
            "more_filter_options", "duration_options");

    record Version(int id, int duration, boolean withMusic) {
    }

    record Unit(int id, int index, List<Integer> videos, List<Integer> articles) {
    }

    record Program(int id, Instant startDate, List<Unit> units) {
    }

    static final class Video {
        int id;
        String title;
        String description;
        int effort;
        double rating;
        int ratingCount;
        Instant publishedAt;
        boolean showInSearch;
        String still;
        final List<String> ids = new ArrayList<>();
        final List<Integer> levels = new ArrayList<>();
        final List<String> styles = new ArrayList<>();
        final Map<Integer, String> teachers = new LinkedHashMap<>();
        final List<Version> versions = new ArrayList<>();

        int duration() {
            return versions.isEmpty() ? 0 : versions.get(0).duration();
        }
    }

    /** One language's catalogue (the documents under <root>/<lang>). */
    static final class Shelf {
        final Map<Integer, Video> videos = new LinkedHashMap<>();
        final Map<Integer, String> styles = new LinkedHashMap<>();
        final Map<Integer, String> teachers = new LinkedHashMap<>();
        final Map<Integer, Program> programs = new LinkedHashMap<>();
        final Map<Integer, String> articles = new LinkedHashMap<>();
    }

    final Map<String, Shelf> shelves = new HashMap<>();
    final JsonObject options;
    final JsonObject onboarding;

    Catalogue(Path dataDirectory) throws IOException {
        options = read(dataDirectory.resolve("catalogue.json")).getAsJsonObject();
        onboarding = read(dataDirectory.resolve("onboarding.json")).getAsJsonObject();
        JsonObject documents = read(dataDirectory.resolve("firestore.json")).getAsJsonObject();
        String root = options.get("firestore_root").getAsString();
        for (String language : LANGUAGES) {
            Shelf shelf = new Shelf();
            String prefix = root + "/" + language + "/";
            for (Map.Entry<String, JsonElement> entry : documents.entrySet()) {
                String[] path = entry.getKey().startsWith(prefix)
                        ? entry.getKey().substring(prefix.length()).split("/") : new String[0];
                if (path.length == 2) {
                    add(shelf, path[0], entry.getValue().getAsJsonObject());
                }
            }
            shelves.put(language, shelf);
        }
    }

    static JsonElement read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
    }

    private static void add(Shelf shelf, String collection, JsonObject document) {
        int id = document.has("id") ? document.get("id").getAsInt() : -1;
        switch (collection) {
            case "video" -> shelf.videos.put(id, video(document));
            case "style" -> shelf.styles.put(id, Call.string(document, "label"));
            case "teacher" -> shelf.teachers.put(id,
                    (Call.string(document, "firstname") + " " + Call.string(document, "lastname")).trim());
            case "article" -> shelf.articles.put(id, Call.string(document, "title"));
            case "program" -> {
                List<Unit> units = new ArrayList<>();
                for (JsonElement element : Call.array(document, "units")) {
                    JsonObject unit = element.getAsJsonObject();
                    List<Integer> articles = new ArrayList<>();
                    for (JsonElement article : Call.array(unit, "articles")) {
                        articles.add(article.getAsJsonObject().get("id").getAsInt());
                    }
                    units.add(new Unit(unit.get("id").getAsInt(), unit.get("index").getAsInt(),
                            Call.ints(unit, "videos"), articles));
                }
                shelf.programs.put(id, new Program(id, timestamp(document, "start_date"), units));
            }
            default -> {
            }
        }
    }

    private static Video video(JsonObject document) {
        Video video = new Video();
        video.id = document.get("id").getAsInt();
        video.title = Call.string(document, "title");
        video.description = String.valueOf(Call.string(document, "description"));
        video.effort = document.has("effort") ? document.get("effort").getAsInt() : 0;
        video.rating = document.has("rating") ? document.get("rating").getAsDouble() : 0;
        video.ratingCount = document.has("rating_count") ? document.get("rating_count").getAsInt() : 0;
        video.publishedAt = timestamp(document, "published_at");
        video.showInSearch = Boolean.TRUE.equals(Call.bool(document, "show_in_search"));
        video.levels.addAll(Call.ints(document, "level_numbers"));
        for (JsonElement id : Call.array(document, "ids")) {
            video.ids.add(id.getAsString());
        }
        for (JsonElement style : Call.array(document, "style_names")) {
            video.styles.add(style.getAsString());
        }
        for (JsonElement teacher : Call.array(document, "teacher_names")) {
            for (Map.Entry<String, JsonElement> entry : teacher.getAsJsonObject().entrySet()) {
                video.teachers.put(Integer.valueOf(entry.getKey()), entry.getValue().getAsString());
            }
        }
        for (JsonElement element : Call.array(document, "versions")) {
            JsonObject version = element.getAsJsonObject();
            video.versions.add(new Version(version.get("id").getAsInt(), version.get("duration").getAsInt(),
                    Boolean.TRUE.equals(Call.bool(version, "with_music"))));
        }
        JsonObject still = Call.object(document, "video_still");
        if (still != null) {
            video.still = "video/video_still/" + video.id + "/big_" + Call.string(still, "filename") + "."
                    + Call.string(still, "extension");
        }
        return video;
    }

    private static Instant timestamp(JsonObject document, String field) {
        JsonObject value = Call.object(document, field);
        return value == null ? null : Instant.parse(Call.string(value, "$timestamp"));
    }

    Shelf shelf(String language) {
        return shelves.getOrDefault(language, shelves.get("de"));
    }

    /** The video holding this version id, in any language's shelf (ids are shared), or null. */
    Video videoOfVersion(int versionId) {
        for (Video video : shelf("de").videos.values()) {
            for (Version version : video.versions) {
                if (version.id() == versionId) {
                    return video;
                }
            }
        }
        return null;
    }

    // ---- filters ----

    /** The selected option ids per filter, from the comma-joined query values the app sends. */
    static Map<String, Set<Integer>> selection(Call call) {
        Map<String, Set<Integer>> selection = new LinkedHashMap<>();
        for (String filter : FILTERS) {
            Set<Integer> ids = new LinkedHashSet<>();
            String value = call.query.get(filter);
            for (String part : value == null ? new String[0] : value.split(",")) {
                try {
                    if (!part.isBlank()) {
                        ids.add(Integer.valueOf(part.trim()));
                    }
                } catch (NumberFormatException e) {
                    throw new ApiError(400, "bad_request", "Invalid " + filter + ": " + value);
                }
            }
            selection.put(filter, ids);
        }
        return selection;
    }

    boolean matches(Video video, String filter, int optionId, Shelf shelf, Instant now) {
        return switch (filter) {
            case "level_options" -> video.levels.contains(optionId) || video.levels.contains(-1);
            case "style_options" -> video.styles.contains(shelf.styles.get(optionId));
            case "teacher_options" -> video.teachers.containsKey(optionId);
            case "effort_options" -> {
                JsonObject option = option("effort_options", optionId);
                yield option != null && video.effort == option.get("effort").getAsInt();
            }
            case "duration_options" -> {
                JsonObject option = option("duration_options", optionId);
                yield option != null && video.duration() >= option.get("min").getAsInt()
                        && video.duration() <= option.get("max").getAsInt();
            }
            default -> matchesMore(video, option("more_filter_options", optionId), now);
        };
    }

    private boolean matchesMore(Video video, JsonObject option, Instant now) {
        if (option == null) {
            return false;
        }
        for (JsonElement child : Call.array(option, "children")) {
            if (matchesMore(video, child.getAsJsonObject(), now)) {
                return true;
            }
        }
        String rule = String.valueOf(Call.string(option, "rule"));
        return switch (rule) {
            case "with_music" -> video.versions.stream().anyMatch(Version::withMusic);
            case "without_music" -> video.versions.stream().anyMatch(version -> !version.withMusic());
            case "new" -> video.publishedAt != null && video.publishedAt.isAfter(now.minus(Duration.ofDays(30)));
            default -> false;
        };
    }

    /** The option with this id in the filter's definition list (children included), or null. */
    JsonObject option(String filter, int id) {
        return find(options.getAsJsonArray(filter), id);
    }

    private static JsonObject find(JsonArray list, int id) {
        for (JsonElement element : list) {
            JsonObject option = element.getAsJsonObject();
            if (option.get("id").getAsInt() == id) {
                return option;
            }
            JsonObject child = find(Call.array(option, "children"), id);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Within a filter any selected option may match; across filters all must (the skipped filter aside). */
    Predicate<Video> filter(Map<String, Set<Integer>> selection, String skipped, Shelf shelf, Instant now) {
        return video -> selection.entrySet().stream().allMatch(entry -> entry.getKey().equals(skipped)
                || entry.getValue().isEmpty()
                || entry.getValue().stream().anyMatch(id -> matches(video, entry.getKey(), id, shelf, now)));
    }

    /** Every word of the keywords occurs in the title, description, teachers or styles. */
    static Predicate<Video> keywords(String text) {
        String[] words = text == null ? new String[0] : text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        return video -> {
            String haystack = (video.title + " " + video.description + " " + String.join(" ", video.teachers.values())
                    + " " + String.join(" ", video.styles)).toLowerCase(Locale.ROOT);
            for (String word : words) {
                if (!word.isEmpty() && !haystack.contains(word)) {
                    return false;
                }
            }
            return true;
        };
    }

    /** The order for a sort key of data/catalogue.json; an unknown or empty key sorts newest first. */
    static Comparator<Video> order(String sortBy) {
        String key = sortBy == null ? "" : sortBy.split(",")[0].trim();
        Comparator<Video> newest = Comparator.comparing((Video video) -> video.publishedAt,
                Comparator.nullsLast(Comparator.reverseOrder()));
        Comparator<Video> order = switch (key) {
            case "rating" -> Comparator.comparingDouble((Video video) -> video.rating).reversed();
            case "duration_asc" -> Comparator.comparingInt(Video::duration);
            case "duration_desc" -> Comparator.comparingInt(Video::duration).reversed();
            case "effort_asc" -> Comparator.comparingInt((Video video) -> video.effort);
            case "effort_desc" -> Comparator.comparingInt((Video video) -> video.effort).reversed();
            default -> newest;
        };
        return order.thenComparing(newest).thenComparingInt(video -> video.id);
    }

    /** The searchable videos of the shelf that pass the predicate. */
    static List<Video> searchable(Shelf shelf, Predicate<Video> predicate) {
        List<Video> result = new ArrayList<>();
        for (Video video : shelf.videos.values()) {
            if (video.showInSearch && predicate.test(video)) {
                result.add(video);
            }
        }
        return result;
    }

    // ---- questionnaire ----

    JsonArray questions(String language) {
        JsonObject byLanguage = onboarding.getAsJsonObject("questions");
        return byLanguage.getAsJsonArray(byLanguage.has(language) ? language : "de").deepCopy();
    }

    /** The level entry of data/onboarding.json chosen by the answer to the level question. */
    JsonObject level(Map<Integer, List<Integer>> answers) {
        JsonObject rule = onboarding.getAsJsonObject("level");
        JsonObject byAnswer = rule.getAsJsonObject("answers");
        for (int answer : answers.getOrDefault(rule.get("question_id").getAsInt(), List.of())) {
            if (byAnswer.has(String.valueOf(answer))) {
                return byAnswer.getAsJsonObject(String.valueOf(answer));
            }
        }
        return byAnswer.getAsJsonObject(rule.get("default_answer").getAsString());
    }

    /** Up to ten videos for the user's level, those in the styles the answers prefer first, then by rating. */
    List<Integer> recommendations(Map<Integer, List<Integer>> answers, String language) {
        Shelf shelf = shelf(language);
        List<Integer> levels = Call.ints(level(answers), "user_level");
        Set<String> styles = new LinkedHashSet<>();
        JsonObject styleAnswers = onboarding.getAsJsonObject("style_answers");
        for (List<Integer> chosen : answers.values()) {
            for (int answer : chosen) {
                for (JsonElement style : Call.array(styleAnswers, String.valueOf(answer))) {
                    styles.add(shelf.styles.get(style.getAsInt()));
                }
            }
        }
        List<Video> videos = searchable(shelf, video -> video.levels.contains(-1)
                || video.levels.stream().anyMatch(levels::contains));
        videos.sort(Comparator.comparing((Video video) -> video.styles.stream().noneMatch(styles::contains))
                .thenComparing(order("rating")));
        return videos.stream().limit(10).map(video -> video.id).toList();
    }
}

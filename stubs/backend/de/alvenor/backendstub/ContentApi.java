/*
 * Part of the stand-in for the app's REST backend: the catalogue's filter options and searches, the
 * questionnaire with level, recommendations and yoga profile, products, static pages, and the media, image,
 * article and video pages the app loads.
 */
package de.alvenor.backendstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Registers the routes on the BackendServer. The filter-option endpoints take labels and sort keys
 * from catalogue.json and mark an option disabled when no searchable video matches it together
 * with the other filters' selections. Searches filter, sort by sort_by and page with offset and
 * limit, where limit defaults to 30 and is capped at 100. The questionnaire endpoints check each
 * answer against its question before storing it on the account, and PUT removes a question whose
 * answer list is empty. Full video versions require a valid pass. Playlists, segments, MP4 data
 * and images come from Media, coloured by a hash of the path.
 */
final class ContentApi {
    private ContentApi() {
    }

    static void register(BackendServer server, State state) {
        Catalogue catalogue = state.catalogue;
        server.open("GET", "/api/v4/filter_options", (call, account) -> {
            String language = BackendServer.language(call, account);
            Catalogue.Shelf shelf = catalogue.shelf(language);
            List<Catalogue.Video> videos = Catalogue.searchable(shelf, video -> true);
            Map<String, Object> result = options(state, language, Catalogue.selection(call), shelf);
            result.put("video_count", videos.size());
            result.put("style_options", popularity(shelf.styles.keySet(), videos, "style_options", catalogue, shelf, state));
            result.put("teacher_options", popularity(shelf.teachers.keySet(), videos, "teacher_options", catalogue, shelf, state));
            return result;
        });
        server.open("GET", "/api/v4/filter_options/search", (call, account) -> {
            String language = BackendServer.language(call, account);
            Catalogue.Shelf shelf = catalogue.shelf(language);
            Map<String, Set<Integer>> selection = Catalogue.selection(call);
            Map<String, Object> result = options(state, language, selection, shelf);
            result.put("video_count", Catalogue.searchable(shelf, catalogue.filter(selection, null, shelf, state.now())).size());
            result.put("style_options", named(shelf.styles, "style_options", selection, catalogue, shelf, state));
            result.put("teacher_options", named(shelf.teachers, "teacher_options", selection, catalogue, shelf, state));
            return result;
        });
        server.open("GET", "/api/v4/videos/filter_search", (call, account) -> search(state, call, account, null));
        server.open("GET", "/api/v4/videos/title_search",
                (call, account) -> search(state, call, account, Catalogue.keywords(call.query.get("title"))));
        server.open("GET", "/api/v1/products", (call, account) -> Call.map("products", state.products));
        server.open("GET", "/api/v1/pages/([a-z-]+)", (call, account) -> {
            JsonObject page = Call.object(state.pages, call.route.group(1));
            if (page == null) {
                throw ApiError.notFound("Page " + call.route.group(1));
            }
            return Call.map("pages", List.of(Call.map("id", call.route.group(1), "title", Call.string(page, "title"),
                    "body_html", Call.string(page, "body_html"))));
        });
        server.open("GET", "/api/v3/onboarding/questions",
                (call, account) -> catalogue.questions(BackendServer.language(call, account)));
        server.user("POST", "/api/v3/user/onboarding_level", (call, account) -> {
            account.answers.putAll(answers(call, account, catalogue));
            JsonObject level = catalogue.level(account.answers);
            String language = BackendServer.language(call, account);
            return Call.map("level_name", Call.string(Call.object(level, "level_name"), language),
                    "user_level", level.get("user_level"), "headline", Call.string(Call.object(level, "headline"), language),
                    "recommended_videos", catalogue.recommendations(account.answers, language));
        });
        server.user("POST", "/api/v3/user/onboarding_recommendations", (call, account) -> {
            account.answers.putAll(answers(call, account, catalogue));
            return Call.map("recommended_videos", catalogue.recommendations(account.answers, BackendServer.language(call, account)));
        });
        server.user("GET", "/api/v3/user_profile", (call, account) -> profile(catalogue, call, account));
        server.user("PUT", "/api/v3/user_profile", (call, account) -> {
            answers(call, account, catalogue).forEach((question, chosen) -> {
                if (chosen.isEmpty()) {
                    account.answers.remove(question);
                } else {
                    account.answers.put(question, chosen);
                }
            });
            return Map.of();
        });
        registerMedia(server, state);
    }

    private static void registerMedia(BackendServer server, State state) {
        server.user("GET", "/api/v1/video_versions/(\\d+)/m3u", (call, account) -> {
            Catalogue.Video video = state.catalogue.videoOfVersion(call.pathInt(1));
            if (video == null) {
                throw ApiError.notFound("Video version " + call.pathInt(1));
            }
            requirePass(state, call, account);
            call.redirect(call.origin() + "/media/version/" + call.pathInt(1) + "/index.m3u8");
            return null;
        });
        server.user("GET", "/api/v1/video_previews/(\\d+)/m3u", (call, account) -> {
            LibraryApi.video(state, account, call, call.pathInt(1));
            call.redirect(call.origin() + "/media/preview/" + call.pathInt(1) + "/index.m3u8");
            return null;
        });
        server.user("GET", "/api/v1/video_versions/(\\d+)/mp4_(360|720)", (call, account) -> {
            if (state.catalogue.videoOfVersion(call.pathInt(1)) == null) {
                throw ApiError.notFound("Video version " + call.pathInt(1));
            }
            requirePass(state, call, account);
            call.send(200, "video/mp4", Media.mp4(colour("version/" + call.pathInt(1))));
            return null;
        });
        server.open("GET", "/media/(version|preview)/(\\d+)/index.m3u8", (call, account) -> {
            call.send(200, "application/vnd.apple.mpegurl", State.utf8(Media.playlist()));
            return null;
        });
        server.open("GET", "/media/(version|preview)/(\\d+)/segment.ts", (call, account) -> {
            call.send(200, "video/mp2t", Media.transportStream(colour(call.route.group(1) + "/" + call.route.group(2))));
            return null;
        });
        server.open("GET", "/uploads/.+", (call, account) -> {
            call.send(200, "image/png", Media.png(160, 90, colour(call.path)));
            return null;
        });
        server.open("GET", "/articles/(\\d+)", (call, account) -> {
            String title = state.catalogue.shelf(BackendServer.language(call, account)).articles.get(call.pathInt(1));
            if (title == null) {
                throw ApiError.notFound("Article " + call.pathInt(1));
            }
            call.send(200, "text/html; charset=utf-8", State.utf8(page(title, "<p>" + title + "</p>")));
            return null;
        });
        server.open("GET", "/videos/([^/]+)", (call, account) -> {
            String title = "Video " + call.route.group(1);
            for (Catalogue.Video video : state.catalogue.shelf(BackendServer.language(call, account)).videos.values()) {
                if (video.ids.contains(call.route.group(1))) {
                    title = video.title;
                }
            }
            call.send(200, "text/html; charset=utf-8", State.utf8(page(title, "<p>" + title + "</p>")));
            return null;
        });
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    /** A colour of its own for each path, dark enough for white text on it. */
    private static int colour(String key) {
        int hash = key.hashCode();
        return ((hash & 0x7F) + 40) << 16 | (((hash >> 8) & 0x7F) + 40) << 8 | (((hash >> 16) & 0x7F) + 40);
    }

    private static void requirePass(State state, Call call, State.Account account) {
        if (!state.hasValidPass(account)) {
            throw ApiError.forbidden(BackendServer.language(call, account), "Dafür brauchst du einen gültigen Pass.",
                    "This needs a valid pass.");
        }
    }

    private static Object search(State state, Call call, State.Account account, Predicate<Catalogue.Video> keywords) {
        Catalogue.Shelf shelf = state.catalogue.shelf(BackendServer.language(call, account));
        Predicate<Catalogue.Video> filter = state.catalogue.filter(Catalogue.selection(call), null, shelf, state.now());
        List<Catalogue.Video> videos = Catalogue.searchable(shelf, keywords == null ? filter : filter.and(keywords));
        videos.sort(Catalogue.order(call.query.get("sort_by")));
        int offset = Math.max(0, number(call.query.get("offset"), 0));
        int limit = Math.max(0, Math.min(100, number(call.query.get("limit"), 30)));
        List<Integer> page = videos.stream().skip(offset).limit(limit).map(video -> video.id).toList();
        return Call.map("video_count", videos.size(), "videos", page);
    }

    private static int number(String value, int fallback) {
        try {
            return value == null || value.isBlank() ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Title, sort keys and the option lists defined in data/catalogue.json, each option disabled when it finds nothing. */
    private static Map<String, Object> options(State state, String language, Map<String, Set<Integer>> selection,
            Catalogue.Shelf shelf) {
        Map<String, Object> result = new LinkedHashMap<>();
        JsonObject definitions = state.catalogue.options;
        result.put("title", Call.string(Call.object(definitions, "title"), language));
        List<Object> sortBy = new ArrayList<>();
        for (JsonElement element : definitions.getAsJsonArray("sort_by")) {
            JsonObject sort = element.getAsJsonObject();
            sortBy.add(Call.map("key", Call.string(sort, "key"), "label", Call.string(Call.object(sort, "label"), language)));
        }
        result.put("sort_by", sortBy);
        for (String filter : List.of("duration_options", "level_options", "more_filter_options", "effort_options")) {
            result.put(filter, optionList(state, language, filter, definitions.getAsJsonArray(filter), selection, shelf));
        }
        return result;
    }

    private static List<Object> optionList(State state, String language, String filter, JsonArray definitions,
            Map<String, Set<Integer>> selection, Catalogue.Shelf shelf) {
        List<Object> options = new ArrayList<>();
        for (JsonElement element : definitions) {
            JsonObject option = element.getAsJsonObject();
            int id = option.get("id").getAsInt();
            Map<String, Object> entry = Call.map("id", id, "label", Call.string(Call.object(option, "label"), language),
                    "disabled", disabled(state.catalogue, filter, id, selection, shelf, state.now()),
                    "description", Call.string(Call.object(option, "description"), language));
            if (filter.equals("more_filter_options")) {
                entry.put("children", optionList(state, language, filter, Call.array(option, "children"), selection, shelf));
            }
            options.add(entry);
        }
        return options;
    }

    /** No video matches the option together with the selections of the other filters. */
    private static boolean disabled(Catalogue catalogue, String filter, int id, Map<String, Set<Integer>> selection,
            Catalogue.Shelf shelf, Instant now) {
        Predicate<Catalogue.Video> others = catalogue.filter(selection, filter, shelf, now);
        return Catalogue.searchable(shelf, others.and(video -> catalogue.matches(video, filter, id, shelf, now))).isEmpty();
    }

    private static List<Object> named(Map<Integer, String> names, String filter, Map<String, Set<Integer>> selection,
            Catalogue catalogue, Catalogue.Shelf shelf, State state) {
        List<Object> options = new ArrayList<>();
        names.forEach((id, label) -> options.add(Call.map("id", id, "label", label,
                "disabled", disabled(catalogue, filter, id, selection, shelf, state.now()))));
        return options;
    }

    /** The ids that have videos, and the three with the most as popular. */
    private static Map<String, Object> popularity(Set<Integer> ids, List<Catalogue.Video> videos, String filter,
            Catalogue catalogue, Catalogue.Shelf shelf, State state) {
        Map<Integer, Long> counts = new LinkedHashMap<>();
        for (int id : ids) {
            long count = videos.stream().filter(video -> catalogue.matches(video, filter, id, shelf, state.now())).count();
            if (count > 0) {
                counts.put(id, count);
            }
        }
        List<Integer> popular = counts.keySet().stream()
                .sorted(Comparator.comparing(counts::get, Comparator.reverseOrder())).limit(3).toList();
        return Call.map("all", new ArrayList<>(counts.keySet()), "popular", popular);
    }

    /** The answers of a questionnaire request; each must belong to its question (-1 skipped, -2 none). */
    private static Map<Integer, List<Integer>> answers(Call call, State.Account account, Catalogue catalogue) {
        String language = BackendServer.language(call, account);
        Map<Integer, List<Integer>> answers = new LinkedHashMap<>();
        for (JsonElement element : Call.array(call.body, "answers")) {
            JsonObject answer = element.getAsJsonObject();
            Integer question = Call.integer(answer, "question_id");
            List<Integer> chosen = Call.ints(answer, "answer_ids");
            JsonObject definition = question == null ? null : question(catalogue, language, question);
            for (int id : chosen) {
                if (definition == null || (id >= 0 && answerIds(definition).stream().noneMatch(known -> known == id))) {
                    throw ApiError.invalid(language, "Unbekannte Antwort.", "Unknown answer.");
                }
            }
            answers.put(question, chosen);
        }
        return answers;
    }

    private static JsonObject question(Catalogue catalogue, String language, int id) {
        for (JsonElement element : catalogue.questions(language)) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<Integer> answerIds(JsonObject question) {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement answer : Call.array(question, "answers")) {
            ids.add(answer.getAsJsonObject().get("answer_id").getAsInt());
        }
        return ids;
    }

    /** The personal data and the main questions with the user's answers marked. */
    private static Object profile(Catalogue catalogue, Call call, State.Account account) {
        JsonArray questions = new JsonArray();
        int answered = 0;
        for (JsonElement element : catalogue.questions(BackendServer.language(call, account))) {
            JsonObject question = element.getAsJsonObject();
            if (!question.get("is_main_question").getAsBoolean()) {
                continue;
            }
            List<Integer> chosen = account.answers.getOrDefault(question.get("id").getAsInt(), List.of());
            answered += chosen.isEmpty() ? 0 : 1;
            for (JsonElement answer : Call.array(question, "answers")) {
                answer.getAsJsonObject().addProperty("selected",
                        chosen.contains(answer.getAsJsonObject().get("answer_id").getAsInt()));
            }
            question.addProperty("skipped", chosen.contains(-1));
            question.addProperty("none_answered", chosen.contains(-2));
            questions.add(question);
        }
        String status = answered == 0 ? "empty" : answered == questions.size() ? "completed" : "partially_completed";
        return Call.map("profile_info", Call.map("name", account.firstname, "surname", account.lastname,
                        "profile_photo", null, "email", account.email, "gender", account.gender,
                        "date_of_birth", account.birthday),
                "questions", questions, "profile_questions_status", status);
    }
}

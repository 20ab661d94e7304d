/*
 * Part of the stand-in for the app's REST backend: what a user keeps and does with the catalogue
 * (favourites, user lists and their items, ratings, watched videos, the "my videos" lists, program
 * enrolments with unit progress, viewed articles).
 */
package de.alvenor.backendstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps everything in the State account objects it is handed: register binds each route to a
 * handler lambda, and the favourite, list, rating, watched and program handlers read and change
 * the calling account directly. Watched videos and viewed articles both go through progress, which
 * marks a unit only in a running enrolment that join created, and switches that enrolment to
 * completed once every unit has a completion time.
 */
final class LibraryApi {
    /** A program video counts as done from this share watched on, as the app's completion dialog does. */
    private static final int DONE_PERCENTAGE = 75;

    private LibraryApi() {
    }

    static void register(BackendServer server, State state) {
        server.user("GET", "/api/v1/favorite_videos", (call, account) -> {
            List<Integer> ids = new ArrayList<>(account.favourites.keySet());
            Collections.reverse(ids);
            if (!"false".equals(call.query.get("only_ids"))) {
                return Call.map("favorite_videos", ids);
            }
            List<Object> full = new ArrayList<>();
            for (int id : ids) {
                Catalogue.Video video = video(state, account, call, id);
                full.add(Call.map("id", id, "title", video.title, "starred_at", State.DATE_TIME.format(account.favourites.get(id))));
            }
            return Call.map("favorite_videos", full);
        });
        server.user("POST", "/api/v1/videos/(\\d+)/star", (call, account) -> {
            account.favourites.putIfAbsent(video(state, account, call, call.pathInt(1)).id, state.now());
            return Map.of();
        });
        server.user("POST", "/api/v1/videos/(\\d+)/unstar", (call, account) -> {
            account.favourites.remove(video(state, account, call, call.pathInt(1)).id);
            return Map.of();
        });
        server.user("POST", "/api/v1/videos/(\\d+)/feedback", (call, account) -> rate(state, call, account));
        server.user("GET", "/api/v3/user/video_ratings", (call, account) -> {
            Map<String, Object> ratings = Call.map();
            account.ratings.forEach((video, stars) -> ratings.put(String.valueOf(video), stars));
            return ratings;
        });
        server.user("POST", "/api/v1/watched_videos", (call, account) -> watched(state, call, account));
        server.user("GET", "/api/v3/user/videos", (call, account) -> {
            String language = BackendServer.language(call, account);
            Set<Integer> lastSeen = new LinkedHashSet<>();
            for (int i = account.watched.size() - 1; i >= 0; i--) {
                lastSeen.add(account.watched.get(i).videoId());
            }
            List<Integer> ratedGood = new ArrayList<>();
            account.ratings.forEach((video, stars) -> {
                if (stars >= 4) {
                    ratedGood.add(0, video);
                }
            });
            return Call.map("proposed_videos", videoList(state, call, language,
                            state.catalogue.recommendations(account.answers, language)),
                    "last_seen", videoList(state, call, language, new ArrayList<>(lastSeen)),
                    "rated_good", videoList(state, call, language, ratedGood));
        });
        registerLists(server, state);
        server.user("GET", "/api/v1/program/running", (call, account) -> programs(account, "running"));
        server.user("GET", "/api/v1/program/completed", (call, account) -> programs(account, "completed"));
        server.user("POST", "/api/v1/program/(\\d+)/join", (call, account) -> join(state, call, account));
        server.user("POST", "/api/v1/program/(\\d+)/leave", (call, account) -> {
            State.Enrolment enrolment = running(account, call.pathInt(1));
            if (enrolment == null) {
                throw ApiError.notFound("Running program " + call.pathInt(1));
            }
            enrolment.status = "left";
            return programs(account, "running");
        });
        server.user("POST", "/api/v1/article/(\\d+)/viewed", (call, account) -> {
            int article = call.pathInt(1);
            if (!state.catalogue.shelf(BackendServer.language(call, account)).articles.containsKey(article)) {
                throw ApiError.notFound("Article " + article);
            }
            // the app sends the unit's index (1, 2, ...) as unit_id here, unlike on watched videos
            Integer puId = Call.integer(call.body, "pu_id");
            Integer index = Call.integer(call.body, "unit_id");
            Integer unitId = null;
            for (State.Enrolment enrolment : account.programs) {
                for (State.UnitProgress unit : enrolment.units) {
                    if (puId != null && enrolment.puId == puId && index != null && unit.unit.index() == index) {
                        unitId = unit.unit.id();
                    }
                }
            }
            progress(state, account, puId, unitId,
                    unit -> unit.unit.articles().contains(article) && unit.articlesDone.add(article));
            return Map.of();
        });
    }

    private static void registerLists(BackendServer server, State state) {
        server.user("GET", "/api/v3/bookmarks_lists", (call, account) -> lists(state, call, account));
        server.user("POST", "/api/v3/bookmarks_lists", (call, account) -> {
            State.UserList list = new State.UserList();
            list.title = title(call, account);
            String place = Call.string(call.body, "created_place");
            list.createdPlace = place == null ? "home_page" : place;
            for (int id : Call.ints(call.body, "item_ids")) {
                list.items.add(new State.Item(video(state, account, call, id).id, "Video", state.now()));
            }
            list.id = state.newId();
            account.lists.add(list);
            if ("onboarding".equals(list.createdPlace)) {
                account.onboardingState = "fully_completed";
            }
            return Call.map("id", list.id);
        });
        server.user("GET", "/api/v3/bookmarks_lists/find_item", (call, account) -> {
            List<Integer> ids = new ArrayList<>();
            int item = parse(call.query.get("item_id"));
            for (State.UserList list : account.lists) {
                if (position(list, item) >= 0) {
                    ids.add(list.id);
                }
            }
            return Call.map("bookmarks_lists_ids", ids);
        });
        server.user("GET", "/api/v3/bookmarks_lists/(\\d+)", (call, account) -> {
            State.UserList list = list(account, call.pathInt(1));
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < list.items.size(); i++) {
                State.Item item = list.items.get(i);
                items.add(Call.map("item_id", item.itemId, "item_type", item.itemType, "index", i + 1,
                        "last_touch_time", State.DATE_TIME.format(item.touched)));
            }
            return Call.map("id", list.id, "title", list.title, "items", items, "created_place", list.createdPlace);
        });
        server.user("PUT", "/api/v3/bookmarks_lists/(\\d+)", (call, account) -> {
            State.UserList list = list(account, call.pathInt(1));
            list.title = title(call, account);
            return Map.of();
        });
        server.user("DELETE", "/api/v3/bookmarks_lists/(\\d+)", (call, account) -> {
            account.lists.remove(list(account, call.pathInt(1)));
            return Map.of();
        });
        server.user("GET", "/api/v3/bookmarks_list_items/videos", (call, account) -> {
            Set<Integer> videos = new LinkedHashSet<>();
            for (State.UserList list : account.lists) {
                list.items.forEach(item -> videos.add(item.itemId));
            }
            return Call.map("videos", videos);
        });
        server.user("PUT", "/api/v3/bookmarks_list_items/update_bookmark_lists", (call, account) -> {
            int item = video(state, account, call, intParam(call, account, "item_id")).id;
            List<Integer> wanted = Call.ints(call.body, "bookmarks_list_ids");
            for (int id : wanted) {
                list(account, id);
            }
            for (State.UserList list : account.lists) {
                int at = position(list, item);
                if (wanted.contains(list.id) && at < 0) {
                    list.items.add(new State.Item(item, "Video", state.now()));
                } else if (!wanted.contains(list.id) && at >= 0) {
                    list.items.remove(at);
                }
            }
            return Map.of();
        });
        server.user("PUT", "/api/v3/bookmarks_list_items/update_position", (call, account) -> {
            State.UserList list = list(account, intParam(call, account, "bookmarks_list_id"));
            int at = position(list, intParam(call, account, "item_id"));
            Integer target = Call.integer(call.body, "target_position");
            if (at < 0 || target == null || target < 1 || target > list.items.size()) {
                throw ApiError.invalid(BackendServer.language(call, account), "Ungültige Position.", "Invalid position.");
            }
            State.Item item = list.items.remove(at);
            item.touched = state.now();
            list.items.add(target - 1, item);
            return Map.of();
        });
        server.user("POST", "/api/v3/bookmarks_list_items", (call, account) -> {
            State.UserList list = list(account, listId(call, account));
            int item = video(state, account, call, intParam(call, account, "item_id")).id;
            if (position(list, item) < 0) {
                list.items.add(new State.Item(item, "Video", state.now()));
            }
            return Map.of();
        });
        server.user("DELETE", "/api/v3/bookmarks_list_items", (call, account) -> {
            State.UserList list = list(account, listId(call, account));
            int at = position(list, intParam(call, account, "item_id"));
            if (at >= 0) {
                list.items.remove(at);
            }
            return lists(state, call, account);
        });
    }

    // ---- helpers ----

    static Catalogue.Video video(State state, State.Account account, Call call, int id) {
        Catalogue.Video video = state.catalogue.shelf(BackendServer.language(call, account)).videos.get(id);
        if (video == null) {
            throw ApiError.notFound("Video " + id);
        }
        return video;
    }

    private static int parse(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static int intParam(Call call, State.Account account, String name) {
        Integer value = Call.integer(call.body, name);
        if (value == null) {
            throw ApiError.invalid(BackendServer.language(call, account), name + " fehlt.", name + " is missing.");
        }
        return value;
    }

    /** The list id of an item request. */
    private static int listId(Call call, State.Account account) {
        return intParam(call, account, "bookmarks_list_id");
    }

    private static String title(Call call, State.Account account) {
        String title = Call.string(call.body, "title");
        if (title == null || title.isBlank()) {
            throw ApiError.invalid(BackendServer.language(call, account), "Bitte gib einen Namen ein.", "Please enter a name.");
        }
        return title.trim();
    }

    private static State.UserList list(State.Account account, int id) {
        for (State.UserList list : account.lists) {
            if (list.id == id) {
                return list;
            }
        }
        throw ApiError.notFound("List " + id);
    }

    private static int position(State.UserList list, int item) {
        for (int i = 0; i < list.items.size(); i++) {
            if (list.items.get(i).itemId == item) {
                return i;
            }
        }
        return -1;
    }

    private static String image(State state, Call call, String language, List<Integer> videos) {
        Catalogue.Video first = videos.isEmpty() ? null : state.catalogue.shelf(language).videos.get(videos.get(0));
        return first == null || first.still == null ? null : call.origin() + "/uploads/" + first.still;
    }

    private static Map<String, Object> videoList(State state, Call call, String language, List<Integer> ids) {
        return Call.map("ids", ids, "image", image(state, call, language, ids));
    }

    private static Object lists(State state, Call call, State.Account account) {
        String language = BackendServer.language(call, account);
        List<Object> lists = new ArrayList<>();
        for (State.UserList list : account.lists) {
            List<Integer> items = list.items.stream().map(item -> item.itemId).toList();
            lists.add(Call.map("id", list.id, "title", list.title, "number_of_items", items.size(),
                    "image_url", image(state, call, language, items), "created_place", list.createdPlace));
        }
        return Call.map("lists", lists);
    }

    private static Object rate(State state, Call call, State.Account account) {
        Catalogue.Video video = video(state, account, call, call.pathInt(1));
        Integer stars = Call.integer(Call.object(call.body, "video_feedback"), "video_stars");
        if (stars == null || stars < 1 || stars > 5) {
            throw ApiError.invalid(BackendServer.language(call, account), "Bitte vergib 1 bis 5 Sterne.",
                    "Please give 1 to 5 stars.");
        }
        account.ratings.remove(video.id);
        account.ratings.put(video.id, stars);
        double sum = video.rating * video.ratingCount;
        int count = video.ratingCount;
        for (State.Account other : state.accounts.values()) {
            Integer given = other.ratings.get(video.id);
            if (given != null) {
                sum += given;
                count++;
            }
        }
        return Call.map("stars", Math.round(sum / count), "count", count, "user", stars);
    }

    private static Object watched(State state, Call call, State.Account account) {
        JsonObject versions = Call.object(call.body, "video_versions");
        List<Object> results = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : versions == null ? Set.<Map.Entry<String, JsonElement>>of()
                : versions.entrySet()) {
            int versionId = parse(entry.getKey());
            Catalogue.Video video = state.catalogue.videoOfVersion(versionId);
            JsonObject info = entry.getValue().getAsJsonObject();
            Integer percentage = Call.integer(info, "percentage");
            if (video == null || percentage == null) {
                throw ApiError.invalid(BackendServer.language(call, account), "Unbekanntes Video.", "Unknown video.");
            }
            int share = Math.max(0, Math.min(100, percentage));
            account.watched.add(new State.Watch(video.id, versionId, share, Call.string(info, "stream"), state.now()));
            boolean[] completed = progress(state, account, Call.integer(info, "pu_id"), Call.integer(info, "unit_id"),
                    unit -> share >= DONE_PERCENTAGE && unit.unit.videos().contains(video.id) && unit.videosDone.add(video.id));
            results.add(Call.map("video_version", entry.getKey(), "unit_completed", completed[0],
                    "program_completed", completed[1]));
        }
        return Call.map("watched_videos", results);
    }

    interface Mark {
        boolean apply(State.UnitProgress unit);
    }

    /**
     * Applies the mark to the unit of the user's running enrolment; a unit is complete once all its videos are done
     * (a unit without videos once all its articles are read), the program once all its units are. Returns whether
     * this call completed the unit and the program.
     */
    private static boolean[] progress(State state, State.Account account, Integer puId, Integer unitId, Mark mark) {
        boolean[] completed = {false, false};
        for (State.Enrolment enrolment : account.programs) {
            if (puId == null || unitId == null || enrolment.puId != puId || !enrolment.status.equals("running")) {
                continue;
            }
            for (State.UnitProgress unit : enrolment.units) {
                if (unit.unit.id() != unitId || !mark.apply(unit) || unit.completedAt != null) {
                    continue;
                }
                boolean done = unit.unit.videos().isEmpty() ? unit.articlesDone.containsAll(unit.unit.articles())
                        : unit.videosDone.containsAll(unit.unit.videos());
                if (done) {
                    unit.completedAt = state.now();
                    completed[0] = true;
                }
            }
            if (completed[0] && enrolment.units.stream().allMatch(unit -> unit.completedAt != null)) {
                enrolment.finishedAt = state.now();
                enrolment.status = "completed";
                completed[1] = true;
            }
        }
        return completed;
    }

    private static State.Enrolment running(State.Account account, int programId) {
        for (State.Enrolment enrolment : account.programs) {
            if (enrolment.programId == programId && enrolment.status.equals("running")) {
                return enrolment;
            }
        }
        return null;
    }

    /** Joining needs a valid pass; a program that starts later is joined from its start date on. */
    private static Object join(State state, Call call, State.Account account) {
        String language = BackendServer.language(call, account);
        Catalogue.Program program = state.catalogue.shelf(language).programs.get(call.pathInt(1));
        if (program == null) {
            throw ApiError.notFound("Program " + call.pathInt(1));
        }
        if (!state.hasValidPass(account)) {
            throw ApiError.forbidden(language, "Für Programme brauchst du einen gültigen Pass.",
                    "Programs need a valid pass.");
        }
        if (running(account, program.id()) != null) {
            throw ApiError.invalid(language, "Du nimmst schon an diesem Programm teil.", "You have already joined this program.");
        }
        State.Enrolment enrolment = new State.Enrolment();
        enrolment.puId = state.newId();
        enrolment.programId = program.id();
        Instant now = state.now();
        enrolment.startedAt = program.startDate() != null && program.startDate().isAfter(now) ? program.startDate() : now;
        for (int i = 0; i < program.units().size(); i++) {
            State.UnitProgress unit = new State.UnitProgress();
            unit.unit = program.units().get(i);
            unit.due = enrolment.startedAt.atZone(ZoneOffset.UTC).toLocalDate().plusDays(i);
            enrolment.units.add(unit);
        }
        account.programs.add(enrolment);
        return programs(account, "running");
    }

    private static Object programs(State.Account account, String status) {
        List<Object> programs = new ArrayList<>();
        for (State.Enrolment enrolment : account.programs) {
            if (!enrolment.status.equals(status)) {
                continue;
            }
            Integer next = null;
            List<Object> units = new ArrayList<>();
            for (State.UnitProgress unit : enrolment.units) {
                if (next == null && unit.completedAt == null) {
                    next = unit.unit.index();
                }
                units.add(Call.map("id", unit.unit.id(), "due_date", unit.due.toString(),
                        "completed_at", unit.completedAt == null ? null : State.DATE_TIME.format(unit.completedAt)));
            }
            programs.add(Call.map("id", enrolment.programId, "pu_id", enrolment.puId, "status", enrolment.status,
                    "next_unit_index", next, "started_at", State.DATE_TIME.format(enrolment.startedAt),
                    "finished_at", enrolment.finishedAt == null ? null : State.DATE_TIME.format(enrolment.finishedAt),
                    "units", units));
        }
        return Call.map("programs", programs);
    }
}

/*
 * Part of the stand-in for the app's REST backend: its in-memory state (accounts with hashed passwords, OAuth
 * tokens with expiry, lists, favourites, ratings, watched videos, program enrolments), seeded from
 * data/users.json, data/facebook.json, data/products.json and data/pages.json.
 */
package de.alvenor.backendstub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class State {
    /** The app parses dates with SimpleDateFormat "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", which needs a +hhmm offset. */
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class Account {
        int id;
        String email;
        String passwordHash;
        String firstname;
        String lastname;
        String gender;
        String birthday;
        String locale = "de";
        String onboardingState = "not_started";
        Instant createdAt;
        String facebookId;
        boolean newsletter;
        boolean marketingMail;
        Instant passExpiresAt;
        String passId;
        String passName;
        String passChannel;
        String deletionCode;
        String resetToken;
        final Map<String, Boolean> gdpr = new LinkedHashMap<>();
        final Map<String, String> metadata = new LinkedHashMap<>();
        final LinkedHashMap<Integer, Instant> favourites = new LinkedHashMap<>();
        final LinkedHashMap<Integer, Integer> ratings = new LinkedHashMap<>();
        final List<Watch> watched = new ArrayList<>();
        final Map<Integer, List<Integer>> answers = new LinkedHashMap<>();
        final List<UserList> lists = new ArrayList<>();
        final List<Enrolment> programs = new ArrayList<>();
        final Set<String> devices = new LinkedHashSet<>();

        String name() {
            String full = ((firstname == null ? "" : firstname) + " " + (lastname == null ? "" : lastname)).trim();
            return full.isEmpty() ? email.substring(0, email.indexOf('@')) : full;
        }
    }

    record Watch(int videoId, int versionId, int percentage, String stream, Instant at) {
    }

    static final class UserList {
        int id;
        String title;
        String createdPlace;
        final List<Item> items = new ArrayList<>();
    }

    static final class Item {
        final int itemId;
        final String itemType;
        Instant touched;

        Item(int itemId, String itemType, Instant touched) {
            this.itemId = itemId;
            this.itemType = itemType;
            this.touched = touched;
        }
    }

    static final class Enrolment {
        int puId;
        int programId;
        String status = "running";
        Instant startedAt;
        Instant finishedAt;
        final List<UnitProgress> units = new ArrayList<>();
    }

    static final class UnitProgress {
        Catalogue.Unit unit;
        LocalDate due;
        Instant completedAt;
        final Set<Integer> videosDone = new LinkedHashSet<>();
        final Set<Integer> articlesDone = new LinkedHashSet<>();
    }

    record Grant(int accountId, Instant expiresAt) {
    }

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Grant> accessTokens = new HashMap<>();
    final Map<String, Grant> refreshTokens = new HashMap<>();
    /** Facebook access tokens the stand-in knows (test tokens from the data and issued long-lived ones). */
    final Map<String, JsonObject> facebookTokens = new HashMap<>();
    final Set<String> verifiedPurchases = new LinkedHashSet<>();
    final Set<String> usedPurchases = new LinkedHashSet<>();
    final JsonElement products;
    final JsonObject pages;
    final Catalogue catalogue;
    Duration accessTokenLifetime = Duration.ofHours(2);
    Duration refreshTokenLifetime = Duration.ofDays(30);
    Duration clockOffset = Duration.ZERO;
    int nextId = 1;

    State(Path data) throws IOException {
        catalogue = new Catalogue(data);
        products = Catalogue.read(data.resolve("products.json"));
        pages = Catalogue.read(data.resolve("pages.json")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : Catalogue.read(data.resolve("facebook.json")).getAsJsonObject()
                .entrySet()) {
            facebookTokens.put(entry.getKey(), entry.getValue().getAsJsonObject());
        }
        for (JsonElement element : Catalogue.read(data.resolve("users.json")).getAsJsonArray()) {
            seed(element.getAsJsonObject());
        }
    }

    private void seed(JsonObject user) {
        Account account = new Account();
        account.id = user.get("id").getAsInt();
        nextId = Math.max(nextId, account.id + 1);
        account.email = Call.string(user, "email");
        account.passwordHash = Call.string(user, "password");
        account.firstname = Call.string(user, "firstname");
        account.lastname = Call.string(user, "lastname");
        account.gender = Call.string(user, "gender");
        account.birthday = Call.string(user, "birthday");
        account.locale = Call.string(user, "locale");
        account.onboardingState = Call.string(user, "onboarding_state");
        account.createdAt = Instant.parse(Call.string(user, "created_at"));
        account.facebookId = Call.string(user, "facebook_id");
        account.newsletter = Boolean.TRUE.equals(Call.bool(user, "newsletter"));
        account.marketingMail = Boolean.TRUE.equals(Call.bool(user, "marketing_mail"));
        for (Map.Entry<String, JsonElement> entry : Call.object(user, "gdpr").entrySet()) {
            account.gdpr.put(entry.getKey(), entry.getValue().getAsBoolean());
        }
        for (int video : Call.ints(user, "favourites")) {
            account.favourites.put(video, account.createdAt);
        }
        for (Map.Entry<String, JsonElement> entry : Call.object(user, "ratings").entrySet()) {
            account.ratings.put(Integer.valueOf(entry.getKey()), entry.getValue().getAsInt());
        }
        for (JsonElement element : Call.array(user, "watched")) {
            JsonObject watch = element.getAsJsonObject();
            account.watched.add(new Watch(watch.get("video").getAsInt(), watch.get("version").getAsInt(),
                    watch.get("percentage").getAsInt(), "premium", Instant.parse(Call.string(watch, "at"))));
        }
        for (Map.Entry<String, JsonElement> entry : Call.object(user, "answers").entrySet()) {
            account.answers.put(Integer.valueOf(entry.getKey()), Call.ints(user.getAsJsonObject("answers"), entry.getKey()));
        }
        for (JsonElement element : Call.array(user, "lists")) {
            JsonObject seedList = element.getAsJsonObject();
            UserList list = new UserList();
            list.id = seedList.get("id").getAsInt();
            nextId = Math.max(nextId, list.id + 1);
            list.title = Call.string(seedList, "title");
            list.createdPlace = Call.string(seedList, "created_place");
            for (int video : Call.ints(seedList, "items")) {
                list.items.add(new Item(video, "Video", account.createdAt));
            }
            account.lists.add(list);
        }
        accounts.put(account.id, account);
    }

    Instant now() {
        return Instant.now().plus(clockOffset);
    }

    int newId() {
        return nextId++;
    }

    Account byEmail(String email) {
        for (Account account : accounts.values()) {
            if (email != null && account.email.equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    Account byFacebookId(String facebookId) {
        for (Account account : accounts.values()) {
            if (facebookId.equals(account.facebookId)) {
                return account;
            }
        }
        return null;
    }

    /** The account of a live access token, or null for a missing, unknown or expired one. */
    Account authenticate(String accessToken) {
        Grant grant = accessToken == null ? null : accessTokens.get(accessToken);
        if (grant == null || !grant.expiresAt().isAfter(now())) {
            return null;
        }
        return accounts.get(grant.accountId());
    }

    boolean hasValidPass(Account account) {
        return account.passExpiresAt != null && account.passExpiresAt.isAfter(now());
    }

    static String randomToken(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /** A six-digit code, as mailed for confirmations. */
    static String randomCode() {
        return String.format("%06d", RANDOM.nextInt(1_000_000));
    }

    /** A new access/refresh token pair, as the OAuth token response fields. */
    Map<String, Object> issueTokens(Account account) {
        Instant now = now();
        String access = randomToken(24);
        String refresh = randomToken(24);
        accessTokens.put(access, new Grant(account.id, now.plus(accessTokenLifetime)));
        refreshTokens.put(refresh, new Grant(account.id, now.plus(refreshTokenLifetime)));
        return Call.map("access_token", access, "refresh_token", refresh, "token_type", "Bearer", "expires_in",
                accessTokenLifetime.getSeconds(), "scope", "public", "created_at", now.getEpochSecond());
    }

    void revokeTokens(Account account) {
        accessTokens.values().removeIf(grant -> grant.accountId() == account.id);
        refreshTokens.values().removeIf(grant -> grant.accountId() == account.id);
    }

    Map<String, Object> userJson(Account account) {
        boolean pass = hasValidPass(account);
        Map<String, Object> preferences = Call.map("newsletter", account.newsletter, "marketing_mail",
                account.marketingMail, "gdpr", account.gdpr);
        return Call.map("id", String.valueOf(account.id), "email", account.email, "name", account.name(),
                "firstname", account.firstname, "lastname", account.lastname, "gender", account.gender,
                "birthday", account.birthday, "profile_photo", null, "can_stream_all_videos", pass,
                "pass_expires_at", account.passExpiresAt == null ? null : DATE_TIME.format(account.passExpiresAt),
                "pass_id", account.passId, "pass_name", account.passName, "pass_payment_channel", account.passChannel,
                "cancelled", false, "has_previous_subscriptions", account.passExpiresAt != null,
                "preferences", preferences, "invite_token", "invite-" + account.id,
                "aasm_state", pass ? "subscribed" : "registered", "last_free_usage_grants_length", 0,
                "onboarding_state", account.onboardingState, "locale", account.locale,
                "new_registered_user", account.createdAt.isAfter(now().minus(Duration.ofDays(1))));
    }

    /** The user with a fresh token pair, as sign-up and Facebook login answer. */
    Map<String, Object> session(Account account) {
        Map<String, Object> session = Call.map("user", userJson(account));
        session.putAll(issueTokens(account));
        return session;
    }

    // ---- passwords (PBKDF2, stored as pbkdf2_sha256$iterations$salt$hash) ----

    static String hashPassword(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return "pbkdf2_sha256$10000$" + Base64.getEncoder().encodeToString(salt) + "$"
                + Base64.getEncoder().encodeToString(pbkdf2(password, salt, 10000));
    }

    static boolean checkPassword(String password, String stored) {
        if (password == null || stored == null) {
            return false;
        }
        String[] parts = stored.split("\\$");
        byte[] expected = Base64.getDecoder().decode(parts[3]);
        byte[] actual = pbkdf2(password, Base64.getDecoder().decode(parts[2]), Integer.parseInt(parts[1]));
        return MessageDigest.isEqual(expected, actual);
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}

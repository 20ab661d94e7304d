/*
 * Part of the stand-in for the app's REST backend: OAuth (password and refresh-token grants), sign-up,
 * Facebook login and linking, the user and its profile data, password change and reset, consent, account
 * deletion, push devices, Play purchases and the onboarding state.
 */
package de.alvenor.backendstub;

import com.google.gson.JsonObject;
import java.time.Instant;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class AccountApi {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern NAME = Pattern.compile("^[a-zA-Z\\u00C0-\\u017E- ]*$");

    private AccountApi() {
    }

    static void register(BackendServer server, State state) {
        server.open("POST", "/oauth/token", (call, account) -> token(state, call));
        server.open("POST", "/api/v2/user", (call, account) -> {
            if (call.query.get("client_id") == null || call.query.get("client_id").isBlank()) {
                throw new ApiError(400, "invalid_client", "client_id is missing");
            }
            return call.body.has("fb_token") ? facebookSignUp(state, call) : signUp(state, call);
        });
        server.user("GET", "/api/v2/user", (call, account) -> Call.map("user", state.userJson(account)));
        server.open("POST", "/api/v1/facebook/login", (call, account) -> facebookLogin(state, call));
        server.user("POST", "/api/v2/user/connect_omniauth_identity", (call, account) -> {
            String language = BackendServer.language(call, account);
            JsonObject identity = state.facebookTokens.get(Call.string(call.body, "omniauth_access_token"));
            String provider = Call.string(call.body, "omniauth_provider");
            if (identity == null || (provider != null && !provider.equals("facebook"))) {
                throw ApiError.invalid(language, "Die Facebook-Anmeldung ist fehlgeschlagen.", "The Facebook login failed.");
            }
            State.Account linked = state.byFacebookId(Call.string(identity, "facebook_id"));
            if (linked != null && linked != account) {
                throw ApiError.invalid(language, "Dieses Facebook-Konto gehört zu einem anderen Konto.",
                        "This Facebook account belongs to another account.");
            }
            account.facebookId = Call.string(identity, "facebook_id");
            return Call.map("user", state.userJson(account));
        });
        server.open("POST", "/api/v1/user/reset_password", (call, account) -> {
            String language = BackendServer.language(call, account);
            State.Account owner = state.byEmail(validEmail(Call.string(call.body, "email"), language));
            if (owner == null) {
                throw ApiError.invalid(language, "Zu dieser E-Mail-Adresse gibt es kein Konto.",
                        "There is no account with this e-mail address.");
            }
            owner.resetToken = State.randomToken(12);
            return Map.of();
        });
        server.user("PUT", "/api/v3/user", (call, account) -> updateUser(state, call, account));
        server.user("PATCH", "/api/v3/user", (call, account) -> updateUser(state, call, account));
        server.user("PATCH", "/api/v3/user/update_password", (call, account) -> {
            String language = BackendServer.language(call, account);
            String newPassword = Call.string(call.body, "new_password");
            if (!State.checkPassword(Call.string(call.body, "current_password"), account.passwordHash)) {
                throw ApiError.invalid(language, "Das aktuelle Passwort ist falsch.", "The current password is wrong.");
            }
            checkNewPassword(newPassword, Call.string(call.body, "password_confirmation"), language);
            account.passwordHash = State.hashPassword(newPassword);
            return Map.of();
        });
        server.user("POST", "/api/v3/user/consent", (call, account) -> {
            String id = Call.string(call.body, "one_trust_id");
            Boolean value = Call.bool(call.body, "gdpr_value");
            if (id == null || id.isBlank() || value == null) {
                throw ApiError.invalid(BackendServer.language(call, account), "Ungültige Einwilligung.", "Invalid consent.");
            }
            account.gdpr.put(id, value);
            return Map.of();
        });
        server.user("GET", "/api/v3/user/deletion_request", (call, account) -> {
            account.deletionCode = State.randomCode();
            return Map.of();
        });
        server.user("POST", "/api/v3/user/deletion_request_confirmation", (call, account) -> {
            String code = Call.string(call.body, "token");
            if (account.deletionCode == null || code == null || !account.deletionCode.equals(code.trim())) {
                throw ApiError.invalid(BackendServer.language(call, account), "Der Code ist ungültig.", "The code is invalid.");
            }
            state.revokeTokens(account);
            state.accounts.remove(account.id);
            return Map.of();
        });
        server.user("DELETE", "/api/v3/user/order_listener", (call, account) -> Map.of());
        server.user("POST", "/api/v1/user/add_device", (call, account) -> {
            account.devices.add(device(call, account));
            return Map.of();
        });
        server.user("POST", "/api/v1/user/remove_device", (call, account) -> {
            account.devices.remove(device(call, account));
            return Map.of();
        });
        server.user("POST", "/api/v1/google_play_purchase", (call, account) -> purchase(state, call, account));
        server.user("PATCH", "/api/v3/user/onboarding_skipped", (call, account) -> {
            account.onboardingState = "skipped";
            return Map.of();
        });
        server.user("PATCH", "/api/v3/user/onboarding_partially_completed", (call, account) -> {
            account.onboardingState = "partially_completed";
            return Map.of();
        });
    }

    /** OAuth token endpoint; the grant fields may come in the query (as the app's router reads them) or the form. */
    private static Object token(State state, Call call) {
        String grantType = call.param("grant_type");
        if ("password".equals(grantType)) {
            State.Account account = state.byEmail(call.param("username"));
            if (account == null || !State.checkPassword(call.param("password"), account.passwordHash)) {
                throw new ApiError(400, "invalid_grant", "de".equals(BackendServer.language(call, null))
                        ? "E-Mail-Adresse oder Passwort ist falsch." : "E-mail address or password is wrong.");
            }
            return withEvent(state.issueTokens(account), "BE User logged in", "email", call, account);
        }
        if ("refresh_token".equals(grantType)) {
            State.Grant grant = state.refreshTokens.remove(String.valueOf(call.param("refresh_token")));
            if (grant == null || !grant.expiresAt().isAfter(state.now()) || !state.accounts.containsKey(grant.accountId())) {
                throw ApiError.unauthorized("The refresh token is invalid or expired");
            }
            return state.issueTokens(state.accounts.get(grant.accountId()));
        }
        throw new ApiError(400, "unsupported_grant_type", "Unsupported grant type: " + grantType);
    }

    private static Object signUp(State state, Call call) {
        JsonObject user = Call.object(call.body, "user");
        String locale = Call.string(user, "locale");
        String language = "en".equals(locale) ? "en" : "de";
        String email = validEmail(Call.string(user, "email"), language);
        String password = Call.string(user, "password");
        checkNewPassword(password, Call.string(user, "password_confirmation"), language);
        if (!Boolean.TRUE.equals(Call.bool(user, "tos_accepted")) && !Boolean.TRUE.equals(Call.bool(call.body, "tos_accepted"))) {
            throw ApiError.invalid(language, "Bitte akzeptiere die Nutzungsbedingungen.", "Please accept the terms of use.");
        }
        if (state.byEmail(email) != null) {
            throw ApiError.invalid(language, "Diese E-Mail-Adresse ist bereits vergeben.", "This e-mail address is already taken.");
        }
        State.Account account = newAccount(state, call, email, language);
        account.passwordHash = State.hashPassword(password);
        return withEvent(state.session(account), "BE User registered", "email", call, account);
    }

    private static Object facebookSignUp(State state, Call call) {
        String language = BackendServer.language(call, null);
        if (!Boolean.TRUE.equals(Call.bool(call.body, "tos_accepted"))) {
            throw ApiError.invalid(language, "Bitte akzeptiere die Nutzungsbedingungen.", "Please accept the terms of use.");
        }
        JsonObject identity = facebookIdentity(state, Call.string(call.body, "fb_token"), language);
        if (state.byFacebookId(Call.string(identity, "facebook_id")) != null) {
            throw ApiError.invalid(language, "Dieses Facebook-Konto ist bereits registriert.",
                    "This Facebook account is already registered.");
        }
        String email = Call.string(identity, "email");
        if (state.byEmail(email) != null) {
            throw ApiError.invalid(language, "Diese E-Mail-Adresse ist bereits vergeben.", "This e-mail address is already taken.");
        }
        State.Account account = newAccount(state, call, email, language);
        String[] names = Call.string(identity, "name").split(" ", 2);
        account.firstname = names[0];
        account.lastname = names.length > 1 ? names[1] : null;
        account.facebookId = Call.string(identity, "facebook_id");
        Map<String, Object> session = withEvent(state.session(account), "BE User registered", "facebook", call, account);
        session.put("long_live_token", longLiveToken(state, identity));
        return session;
    }

    /** A linked Facebook identity logs in; a known but unregistered one gets a long-lived token to register or link with. */
    private static Object facebookLogin(State state, Call call) {
        if (call.query.get("client_id") == null) {
            throw new ApiError(400, "invalid_client", "client_id is missing");
        }
        JsonObject identity = facebookIdentity(state, Call.string(call.body, "token"), BackendServer.language(call, null));
        State.Account account = state.byFacebookId(Call.string(identity, "facebook_id"));
        if (account == null) {
            return Call.map("long_live_token", longLiveToken(state, identity));
        }
        return withEvent(state.session(account), "BE User logged in", "facebook", call, account);
    }

    /** The answer with a Leanplum event of what happened, which the app replays to Leanplum. */
    private static Map<String, Object> withEvent(Map<String, Object> answer, String event, String loginType, Call call,
                                                 State.Account account) {
        answer.put("leanplum", Call.map("events", List.of(Call.map("event", event, "properties", Call.map("login_type",
                loginType, "user_id", String.valueOf(account.id), "application", call.query.get("client_id"))))));
        return answer;
    }

    private static JsonObject facebookIdentity(State state, String token, String language) {
        JsonObject identity = token == null ? null : state.facebookTokens.get(token);
        if (identity == null) {
            throw ApiError.invalid(language, "Die Facebook-Anmeldung ist fehlgeschlagen.", "The Facebook login failed.");
        }
        return identity;
    }

    private static String longLiveToken(State state, JsonObject identity) {
        String token = "fb-long-" + State.randomToken(18);
        state.facebookTokens.put(token, identity);
        return token;
    }

    private static State.Account newAccount(State state, Call call, String email, String language) {
        State.Account account = new State.Account();
        account.id = state.newId();
        account.email = email;
        account.locale = language;
        account.createdAt = state.now();
        JsonObject metadata = Call.object(call.body, "metadata");
        if (metadata != null) {
            account.metadata.put("region", Call.string(metadata, "region"));
            account.metadata.put("storefront", Call.string(metadata, "storefront"));
        }
        state.accounts.put(account.id, account);
        return account;
    }

    private static String validEmail(String email, String language) {
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            throw ApiError.invalid(language, "Bitte gib eine gültige E-Mail-Adresse ein.", "Please enter a valid e-mail address.");
        }
        return email.trim();
    }

    private static void checkNewPassword(String password, String confirmation, String language) {
        if (password == null || password.trim().length() < 6) {
            throw ApiError.invalid(language, "Das Passwort muss mindestens 6 Zeichen lang sein.",
                    "The password must be at least 6 characters long.");
        }
        if (confirmation != null && !confirmation.equals(password)) {
            throw ApiError.invalid(language, "Die Passwörter stimmen nicht überein.", "The passwords do not match.");
        }
    }

    /** PUT/PATCH api/v3/user: every field given is checked first, then all are stored. */
    private static Object updateUser(State state, Call call, State.Account account) {
        String language = BackendServer.language(call, account);
        JsonObject body = call.body;
        for (String field : new String[]{"firstname", "lastname"}) {
            String value = Call.string(body, field);
            if (value != null && !NAME.matcher(value.trim()).matches()) {
                throw ApiError.invalid(language, "Der Name enthält ungültige Zeichen.", "The name contains invalid characters.");
            }
        }
        String email = Call.string(body, "email");
        if (email != null) {
            State.Account owner = state.byEmail(validEmail(email, language));
            if (owner != null && owner != account) {
                throw ApiError.invalid(language, "Diese E-Mail-Adresse ist bereits vergeben.", "This e-mail address is already taken.");
            }
        }
        String gender = Call.string(body, "gender");
        if (gender != null && !gender.matches("female|male|neutral")) {
            throw ApiError.invalid(language, "Ungültiges Geschlecht.", "Invalid gender.");
        }
        String birthday = Call.string(body, "birthday");
        if (birthday != null) {
            birthday = birthday.trim().length() == 4 ? birthday.trim() + "-01-01" : birthday.trim();
            int year = birthday.matches("\\d{4}-\\d{2}-\\d{2}") ? Integer.parseInt(birthday.substring(0, 4)) : -1;
            int thisYear = state.now().atZone(ZoneOffset.UTC).getYear();
            if (year <= 1900 || year < thisYear - 110 || year > thisYear) {
                throw ApiError.invalid(language, "Ungültiges Geburtsjahr.", "Invalid year of birth.");
            }
        }
        String locale = Call.string(body, "locale");
        if (locale != null && !locale.matches("de|en")) {
            throw ApiError.invalid(language, "Ungültige Sprache.", "Invalid language.");
        }
        account.firstname = Call.string(body, "firstname") != null ? Call.string(body, "firstname").trim() : account.firstname;
        account.lastname = Call.string(body, "lastname") != null ? Call.string(body, "lastname").trim() : account.lastname;
        account.email = email != null ? email.trim() : account.email;
        account.gender = gender != null ? gender : account.gender;
        account.birthday = birthday != null ? birthday : account.birthday;
        account.locale = locale != null ? locale : account.locale;
        return Call.map("user", state.userJson(account));
    }

    private static String device(Call call, State.Account account) {
        JsonObject identification = Call.object(call.body, "identification");
        String registration = Call.string(identification, "registration");
        if (registration == null || registration.isBlank()) {
            throw ApiError.invalid(BackendServer.language(call, account), "Ungültiges Gerät.", "Invalid device.");
        }
        return Call.string(identification, "scope") + ":" + registration;
    }

    /** A Play purchase counts only when the store has verified its token (a test's verifyPlayPurchase call). */
    private static Object purchase(State state, Call call, State.Account account) {
        String language = BackendServer.language(call, account);
        String token = Call.string(call.body, "purchase_token");
        JsonObject product = null;
        for (var element : state.products.getAsJsonArray()) {
            if (element.getAsJsonObject().get("id").getAsString().equals(Call.string(call.body, "subscription_id"))) {
                product = element.getAsJsonObject();
            }
        }
        if (product == null || token == null) {
            throw ApiError.invalid(language, "Unbekanntes Produkt.", "Unknown product.");
        }
        if (state.usedPurchases.contains(token)) {
            throw ApiError.invalid(language, "purchase_token already exists", "purchase_token already exists");
        }
        if (!state.verifiedPurchases.contains(token)) {
            throw ApiError.invalid(language, "Der Kauf konnte nicht bestätigt werden.", "The purchase could not be verified.");
        }
        state.usedPurchases.add(token);
        Instant from = state.hasValidPass(account) ? account.passExpiresAt : state.now();
        account.passExpiresAt = from.atZone(ZoneOffset.UTC)
                .plus(Period.ofMonths(product.get("subscription_cycle_length").getAsInt())).toInstant();
        account.passId = product.get("id").getAsString();
        account.passName = Call.string(product, "name");
        account.passChannel = "google";
        return Map.of();
    }
}

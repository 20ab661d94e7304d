/*
 * Stand-in for the app's own servers (its REST API, OAuth, media, image and article hosting), which can't be
 * had: a local HTTP server on the JDK's com.sun.net.httpserver with real logic over in-memory state seeded
 * from stubs/backend/data. The code that needs it starts it (start(18765) for the app, whose baseUrl is
 * http://127.0.0.1:18765) and stops it; its threads are daemons.
 *
 * No account has a pass, trial or free usage; only a test's own call (grantPass, verifyPlayPurchase) gives one.
 */
package de.alvenor.backendstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {
    /** The port of the app's R.string.baseUrl. */
    public static final int APP_PORT = 18765;

    interface Handler {
        /** The value to answer as JSON with status 200, or null when the handler answered itself. */
        Object handle(Call call, State.Account account) throws IOException;
    }

    private record Route(String method, Pattern pattern, boolean needsUser, Handler handler) {
    }

    private final State state;
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    /** Seeded from stubs/backend/data below the working directory (or the backendstub.data property). */
    public BackendServer() {
        this(Path.of(System.getProperty("backendstub.data", "stubs/backend/data")));
    }

    public BackendServer(Path dataDirectory) {
        try {
            state = new State(dataDirectory);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        AccountApi.register(this, state);
        LibraryApi.register(this, state);
        ContentApi.register(this, state);
    }

    /** A route for a user with a live access token (401 otherwise). */
    void user(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), true, handler));
    }

    /** A route open to anyone; the handler still gets the caller's account when the token is live. */
    void open(String method, String regex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(regex), false, handler));
    }

    /** Starts listening on 127.0.0.1 at the port (0 picks a free one); returns this. */
    public synchronized BackendServer start(int port) {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    // ---- calls for tests (no HTTP route reaches these) ----

    /** Gives the account a pass valid for the given time (payment channel "website"). */
    public void grantPass(String email, Duration validFor) {
        grantPass(email, validFor, "website");
    }

    public void grantPass(String email, Duration validFor, String paymentChannel) {
        synchronized (state) {
            State.Account account = existing(email);
            account.passExpiresAt = state.now().plus(validFor);
            account.passId = "test-pass";
            account.passName = "Test pass";
            account.passChannel = paymentChannel;
        }
    }

    /** Marks a Play purchase token as verified by the store, so POST api/v1/google_play_purchase accepts it. */
    public void verifyPlayPurchase(String purchaseToken) {
        synchronized (state) {
            state.verifiedPurchases.add(purchaseToken);
        }
    }

    /** The code the deletion request "e-mailed" to the account, or null. */
    public String deletionCode(String email) {
        synchronized (state) {
            return existing(email).deletionCode;
        }
    }

    /** The token the lost-password request "e-mailed" to the account, or null. */
    public String passwordResetToken(String email) {
        synchronized (state) {
            return existing(email).resetToken;
        }
    }

    /** The Facebook identity linked to the account, or null. */
    public String facebookId(String email) {
        synchronized (state) {
            return existing(email).facebookId;
        }
    }

    /** The push registrations of the account's devices. */
    public List<String> devices(String email) {
        synchronized (state) {
            return new ArrayList<>(existing(email).devices);
        }
    }

    /** The account's user fields as the app gets them (firstname, onboarding_state, …). */
    public java.util.Map<String, Object> user(String email) {
        synchronized (state) {
            return state.userJson(existing(email));
        }
    }

    /** The account's user lists, each as "title (created place): item ids". */
    public List<String> lists(String email) {
        synchronized (state) {
            List<String> lists = new ArrayList<>();
            for (State.UserList list : existing(email).lists) {
                lists.add(list.title + " (" + list.createdPlace + "): " + list.items.stream().map(item -> item.itemId).toList());
            }
            return lists;
        }
    }

    /** The onboarding answers the account sent (question id → answer ids). */
    public java.util.Map<Integer, List<Integer>> answers(String email) {
        synchronized (state) {
            return new java.util.LinkedHashMap<>(existing(email).answers);
        }
    }

    /** The articles the account has read in the units of its programs. */
    public List<Integer> articlesRead(String email) {
        synchronized (state) {
            List<Integer> read = new ArrayList<>();
            for (State.Enrolment enrolment : existing(email).programs) {
                for (State.UnitProgress unit : enrolment.units) {
                    read.addAll(unit.articlesDone);
                }
            }
            return read;
        }
    }

    /** Moves the server's clock forward (tokens and passes expire by it). */
    public void advanceClock(Duration by) {
        synchronized (state) {
            state.clockOffset = state.clockOffset.plus(by);
        }
    }

    private State.Account existing(String email) {
        State.Account account = state.byEmail(email);
        if (account == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        return account;
    }

    // ---- dispatch ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            try {
                Object result;
                synchronized (state) {
                    result = dispatch(call);
                }
                if (result != null) {
                    call.json(200, result);
                }
            } catch (ApiError e) {
                call.json(e.status, Call.map("error", e.error, "message", e.getMessage()));
            } catch (RuntimeException e) {
                e.printStackTrace();
                call.json(500, Call.map("error", "internal_error", "message", String.valueOf(e)));
            }
        } finally {
            exchange.close();
        }
    }

    private Object dispatch(Call call) throws IOException {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.pattern().matcher(call.path);
            if (!matcher.matches()) {
                continue;
            }
            pathKnown = true;
            boolean head = call.method.equals("HEAD") && route.method().equals("GET");
            if (!route.method().equals(call.method) && !head) {
                continue;
            }
            call.route = matcher;
            State.Account account = state.authenticate(call.token());
            if (route.needsUser() && account == null) {
                throw ApiError.unauthorized(call.token() == null ? "Not authorized" : "The access token is invalid or expired");
            }
            return route.handler().handle(call, account);
        }
        throw pathKnown ? new ApiError(405, "method_not_allowed", call.method + " not allowed on " + call.path)
                : ApiError.notFound(call.method + " " + call.path);
    }

    /** The language for texts: the account's locale, else the Accept-Language header, else German. */
    static String language(Call call, State.Account account) {
        if (account != null && account.locale != null) {
            return account.locale;
        }
        String header = call.header("Accept-Language");
        return header != null && header.toLowerCase(Locale.ROOT).startsWith("en") ? "en" : "de";
    }
}

// Stand-in for com.google.android.gms.cast.framework.SessionManager (served, but made by the Play-services CastContext
// that this host lacks; see CastContext.java): no Cast device is around until a test's own call has one accept the
// app's receiver (testStartSession); the listeners hear that session start and, on testEndSession, end. Called
// members only.
package com.google.android.gms.cast.framework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    @Nullable
    private CastSession session;

    SessionManager() {
    }

    /** Test call: a Cast device accepts the app's receiver, as after the user picked it from the Cast button. */
    public void testStartSession() {
        CastSession started = new CastSession();
        session = started;
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarting(started);
        String sessionId = UUID.randomUUID().toString();
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarted(started, sessionId);
    }

    /** Test call: the session ends, as when the user stops casting. */
    public void testEndSession() {
        CastSession ended = session;
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnding(ended);
        session = null;
        for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnded(ended, 0);
    }

    @Nullable
    public CastSession getCurrentCastSession() {
        return session;
    }

    /** Cast sessions are the only kind here. */
    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(@NonNull SessionManagerListener<T> listener, @NonNull Class<T> sessionClass) {
        listeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(@Nullable SessionManagerListener<T> listener, @NonNull Class<T> sessionClass) {
        listeners.remove(listener);
    }
}

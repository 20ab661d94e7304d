// Stand-in for com.google.android.gms.cast.framework.SessionManager (served, but made by the Play-services CastContext
// that this host lacks; see CastContext.java): no cast device is around, so no session ever starts. Listeners are
// kept and never called. Called members only.
package com.google.android.gms.cast.framework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener<?>> listeners = new ArrayList<>();

    SessionManager() {
    }

    @Nullable
    public CastSession getCurrentCastSession() {
        return null;
    }

    public <T extends Session> void addSessionManagerListener(@NonNull SessionManagerListener<T> listener, @NonNull Class<T> sessionClass) {
        listeners.add(listener);
    }

    public <T extends Session> void removeSessionManagerListener(@Nullable SessionManagerListener<T> listener, @NonNull Class<T> sessionClass) {
        listeners.remove(listener);
    }
}

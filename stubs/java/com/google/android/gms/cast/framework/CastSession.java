// Stand-in for com.google.android.gms.cast.framework.CastSession (served, but made by the Play-services CastContext that
// this host lacks; see CastContext.java): a session with the app's receiver on a Cast device, started and ended by
// SessionManager's test calls. Called members only.
package com.google.android.gms.cast.framework;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient();

    CastSession() {
    }

    @Nullable
    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}

// Stand-in for com.google.android.exoplayer2.ext.cast.CastPlayer (exoplayer extension-cast is not served here): as the
// extension's player it follows the Cast sessions of the context's SessionManager, tells its SessionAvailabilityListener
// when one starts or ends, and reports the receiver's stream position (after the end, the last one it had). It stays
// idle and offers no commands: the app loads the media through the session's RemoteMediaClient itself.
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.SimpleBasePlayer;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class CastPlayer extends SimpleBasePlayer {
    @Nullable
    private SessionAvailabilityListener sessionAvailabilityListener;
    @Nullable
    private RemoteMediaClient remoteMediaClient;
    private long lastPositionMs;

    public CastPlayer(@NonNull CastContext castContext) {
        super(Looper.getMainLooper());
        castContext.getSessionManager().addSessionManagerListener(new StatusListener(), CastSession.class);
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        remoteMediaClient = session != null ? session.getRemoteMediaClient() : null;
    }

    public void setSessionAvailabilityListener(@Nullable SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    @NonNull
    @Override
    protected State getState() {
        return new State.Builder()
                .setContentPositionMs(() -> remoteMediaClient != null ? remoteMediaClient.getApproximateStreamPosition() : lastPositionMs)
                .build();
    }

    /**
     * Unlike the extension's player, this does not return early when the client is unchanged, so a
     * repeated start notifies the listener again.
     */
    private void setRemoteMediaClient(@Nullable RemoteMediaClient client) {
        if (remoteMediaClient != null) {
            lastPositionMs = remoteMediaClient.getApproximateStreamPosition();
        }
        remoteMediaClient = client;
        if (sessionAvailabilityListener == null) {
            return;
        }
        if (client != null) {
            sessionAvailabilityListener.onCastSessionAvailable();
        } else {
            sessionAvailabilityListener.onCastSessionUnavailable();
        }
    }

    private final class StatusListener implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionStarted(@NonNull CastSession session, @NonNull String sessionId) {
            setRemoteMediaClient(session.getRemoteMediaClient());
        }

        @Override
        public void onSessionEnded(@NonNull CastSession session, int error) {
            setRemoteMediaClient(null);
        }

        @Override
        public void onSessionStarting(@NonNull CastSession session) {
        }

        @Override
        public void onSessionStartFailed(@NonNull CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(@NonNull CastSession session) {
        }

        @Override
        public void onSessionResuming(@NonNull CastSession session, @NonNull String sessionId) {
        }

        /**
         * Ignored, unlike the extension's player, which takes up the resumed session's client as
         * on a start.
         */
        @Override
        public void onSessionResumed(@NonNull CastSession session, boolean wasSuspended) {
        }

        @Override
        public void onSessionResumeFailed(@NonNull CastSession session, int error) {
        }

        /**
         * Ignored, unlike the extension's player, which drops the client as on an end.
         */
        @Override
        public void onSessionSuspended(@NonNull CastSession session, int reason) {
        }
    }
}

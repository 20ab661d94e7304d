// Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient (served, but made by the Play-services
// CastSession that this host lacks; see CastContext.java): the receiver of a CastSession. It keeps the media the app
// loads and plays it from the requested time, at once when asked to autoplay, as the clock runs. Called members only;
// a test reads what is loaded with getMediaInfo.
package com.google.android.gms.cast.framework.media;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaStatus;

public class RemoteMediaClient {
    @Nullable
    private MediaInfo mediaInfo;
    private long loadedPositionMs;
    private long loadedAtMs;
    private boolean playing;

    public void load(@NonNull MediaLoadRequestData loadRequestData) {
        mediaInfo = loadRequestData.getMediaInfo();
        loadedPositionMs = loadRequestData.getCurrentTime();
        loadedAtMs = SystemClock.elapsedRealtime();
        playing = !Boolean.FALSE.equals(loadRequestData.getAutoplay());
    }

    @Nullable
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public long getApproximateStreamPosition() {
        return loadedPositionMs + (playing ? SystemClock.elapsedRealtime() - loadedAtMs : 0);
    }

    /** The receiver doesn't read the stream, so it knows no end: playback never finishes. */
    public int getIdleReason() {
        return MediaStatus.IDLE_REASON_NONE;
    }
}

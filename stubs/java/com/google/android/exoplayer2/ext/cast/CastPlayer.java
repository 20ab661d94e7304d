// Stand-in for com.google.android.exoplayer2.ext.cast.CastPlayer (exoplayer extension-cast is not served here): no
// cast device is ever reachable, so the player stays idle, offers no commands and never reports a session.
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.SimpleBasePlayer;
import com.google.android.gms.cast.framework.CastContext;

public final class CastPlayer extends SimpleBasePlayer {
    private static final State IDLE = new State.Builder().build();

    public CastPlayer(@NonNull CastContext castContext) {
        super(Looper.getMainLooper());
    }

    public void setSessionAvailabilityListener(@Nullable SessionAvailabilityListener listener) {
    }

    @NonNull
    @Override
    protected State getState() {
        return IDLE;
    }
}

// Stand-in for com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener (exoplayer extension-cast is not
// served here).
package com.google.android.exoplayer2.ext.cast;

public interface SessionAvailabilityListener {
    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}

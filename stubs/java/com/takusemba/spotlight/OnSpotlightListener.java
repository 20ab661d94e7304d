// Stand-in for com.takusemba.spotlight.OnSpotlightListener (Spotlight is not served here).
package com.takusemba.spotlight;

public interface OnSpotlightListener {
    void onStarted();

    void onEnded();
}

// Stand-in for com.takusemba.spotlight.OnTargetListener (Spotlight is not served here).
package com.takusemba.spotlight;

public interface OnTargetListener {
    void onStarted();

    void onEnded();
}

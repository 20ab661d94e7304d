// Stand-in for com.takusemba.spotlight.Target (Spotlight is not served here): the overlay view shown while the
// target is spotlighted.
package com.takusemba.spotlight;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Unlike Spotlight's Target, this keeps no anchor, shape or effect, so nothing places a cut-out.
 */
public final class Target {
    final View overlay;
    final OnTargetListener listener;

    private Target(View overlay, OnTargetListener listener) {
        this.overlay = overlay;
        this.listener = listener;
    }

    public static final class Builder {
        private View overlay;
        private OnTargetListener listener;

        public Builder() {
        }

        @NonNull
        public Builder setOverlay(@NonNull View overlay) {
            this.overlay = overlay;
            return this;
        }

        @NonNull
        public Builder setOnTargetListener(@Nullable OnTargetListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public Target build() {
            return new Target(overlay, listener);
        }
    }
}

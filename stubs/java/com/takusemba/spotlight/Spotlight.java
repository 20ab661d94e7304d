// Stand-in for com.takusemba.spotlight.Spotlight (Spotlight is not served here): a plain full-screen layer over the
// activity that shows the first target's overlay, without the cut-out animation.
package com.takusemba.spotlight;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class Spotlight {
    private final Activity activity;
    private final List<Target> targets;
    private final OnSpotlightListener listener;
    private FrameLayout layer;

    private Spotlight(Activity activity, List<Target> targets, OnSpotlightListener listener) {
        this.activity = activity;
        this.targets = targets;
        this.listener = listener;
    }

    /** Adds the layer with the first target's overlay to the window and tells the listeners. */
    public void start() {
        if (layer != null || targets.isEmpty()) {
            return;
        }
        layer = new FrameLayout(activity);
        layer.setClickable(true);
        Target target = targets.get(0);
        if (target.overlay != null) {
            layer.addView(target.overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(layer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (listener != null) listener.onStarted();
        if (target.listener != null) target.listener.onStarted();
    }

    /** Removes the layer and tells the listeners; nothing happens if it is not showing. */
    public void finish() {
        if (layer == null) {
            return;
        }
        Target target = targets.get(0);
        layer.removeAllViews();
        ((ViewGroup) layer.getParent()).removeView(layer);
        layer = null;
        if (target.listener != null) target.listener.onEnded();
        if (listener != null) listener.onEnded();
    }

    public static final class Builder {
        private final Activity activity;
        private final List<Target> targets = new ArrayList<>();
        private OnSpotlightListener listener;

        public Builder(@NonNull Activity activity) {
            this.activity = activity;
        }

        @NonNull
        public Builder setTargets(@NonNull List<Target> targets) {
            this.targets.clear();
            this.targets.addAll(targets);
            return this;
        }

        /** The layer appears at once, so the animation duration has nothing to time. */
        @NonNull
        public Builder setDuration(long duration) {
            return this;
        }

        @NonNull
        public Builder setAnimation(@NonNull TimeInterpolator interpolator) {
            return this;
        }

        @NonNull
        public Builder setOnSpotlightListener(@Nullable OnSpotlightListener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public Spotlight build() {
            return new Spotlight(activity, targets, listener);
        }
    }
}

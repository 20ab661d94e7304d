// Stand-in for com.google.android.gms.fitness.data.Session (play-services-fitness is not served here).
package com.google.android.gms.fitness.data;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * build() checks nothing, so an unset time reads back as 0 and an end before the start is kept.
 * Fit's builder rejects a session without a start time.
 */
public final class Session {
    private final String name, identifier, activity;
    private final long startMillis, endMillis;

    private Session(Builder b) {
        name = b.name; identifier = b.identifier; activity = b.activity; startMillis = b.startMillis; endMillis = b.endMillis;
    }

    public String getName() { return name; }

    public String getIdentifier() { return identifier; }

    public String getActivity() { return activity; }

    public long getStartTime(@NonNull TimeUnit timeUnit) { return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS); }

    public long getEndTime(@NonNull TimeUnit timeUnit) { return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS); }

    public static final class Builder {
        private String name, identifier, activity;
        private long startMillis, endMillis;

        public Builder() {
        }

        @NonNull
        public Builder setName(@NonNull String name) {
            this.name = name;
            return this;
        }

        @NonNull
        public Builder setIdentifier(@NonNull String identifier) {
            this.identifier = identifier;
            return this;
        }

        @NonNull
        public Builder setActivity(@NonNull String activity) {
            this.activity = activity;
            return this;
        }

        @NonNull
        public Builder setStartTime(long time, @NonNull TimeUnit timeUnit) {
            startMillis = timeUnit.toMillis(time);
            return this;
        }

        @NonNull
        public Builder setEndTime(long time, @NonNull TimeUnit timeUnit) {
            endMillis = timeUnit.toMillis(time);
            return this;
        }

        @NonNull
        public Session build() {
            return new Session(this);
        }
    }
}

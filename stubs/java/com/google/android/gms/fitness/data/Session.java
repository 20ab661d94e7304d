// Stand-in for com.google.android.gms.fitness.data.Session (play-services-fitness is not served here).
package com.google.android.gms.fitness.data;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public final class Session {
    private Session() {
    }

    public static final class Builder {
        public Builder() {
        }

        @NonNull
        public Builder setName(@NonNull String name) {
            return this;
        }

        @NonNull
        public Builder setIdentifier(@NonNull String identifier) {
            return this;
        }

        @NonNull
        public Builder setActivity(@NonNull String activity) {
            return this;
        }

        @NonNull
        public Builder setStartTime(long time, @NonNull TimeUnit timeUnit) {
            return this;
        }

        @NonNull
        public Builder setEndTime(long time, @NonNull TimeUnit timeUnit) {
            return this;
        }

        @NonNull
        public Session build() {
            return new Session();
        }
    }
}

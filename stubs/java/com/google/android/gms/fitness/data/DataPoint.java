// Stand-in for com.google.android.gms.fitness.data.DataPoint (play-services-fitness is not served here).
package com.google.android.gms.fitness.data;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private DataPoint() {
    }

    @NonNull
    public static Builder builder(@NonNull DataSource dataSource) {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        @NonNull
        public Builder setTimeInterval(long startTime, long endTime, @NonNull TimeUnit timeUnit) {
            return this;
        }

        @NonNull
        public Builder setActivityField(@NonNull Field field, @NonNull String activity) {
            return this;
        }

        @NonNull
        public DataPoint build() {
            return new DataPoint();
        }
    }
}

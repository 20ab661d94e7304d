// Stand-in for com.google.android.gms.fitness.data.DataPoint (play-services-fitness is not served here).
package com.google.android.gms.fitness.data;

import androidx.annotation.NonNull;

import java.util.concurrent.TimeUnit;

/**
 * The DataSource given to builder() is ignored, so a point belongs to no source, unlike Fit, where
 * getDataSource() returns it. Only the interval and the activity value are kept, as milliseconds.
 */
public final class DataPoint {
    private final long startMillis, endMillis;
    private final String activity;

    private DataPoint(Builder b) {
        startMillis = b.startMillis; endMillis = b.endMillis; activity = b.activity;
    }

    public long getStartTime(@NonNull TimeUnit timeUnit) { return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS); }

    public long getEndTime(@NonNull TimeUnit timeUnit) { return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS); }

    /** The activity field's value (Fit: getValue(Field.FIELD_ACTIVITY).asActivity()). */
    public String getActivity() { return activity; }

    @NonNull
    public static Builder builder(@NonNull DataSource dataSource) {
        return new Builder();
    }

    public static final class Builder {
        private long startMillis, endMillis;
        private String activity;

        private Builder() {
        }

        @NonNull
        public Builder setTimeInterval(long startTime, long endTime, @NonNull TimeUnit timeUnit) {
            startMillis = timeUnit.toMillis(startTime);
            endMillis = timeUnit.toMillis(endTime);
            return this;
        }

        @NonNull
        public Builder setActivityField(@NonNull Field field, @NonNull String activity) {
            this.activity = activity;
            return this;
        }

        @NonNull
        public DataPoint build() {
            return new DataPoint(this);
        }
    }
}

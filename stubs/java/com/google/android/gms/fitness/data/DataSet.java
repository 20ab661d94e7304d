// Stand-in for com.google.android.gms.fitness.data.DataSet (play-services-fitness is not served here).
package com.google.android.gms.fitness.data;

import androidx.annotation.NonNull;

public final class DataSet {
    private DataSet() {
    }

    @NonNull
    public static Builder builder(@NonNull DataSource dataSource) {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        @NonNull
        public Builder addAll(@NonNull Iterable<DataPoint> dataPoints) {
            return this;
        }

        @NonNull
        public DataSet build() {
            return new DataSet();
        }
    }
}

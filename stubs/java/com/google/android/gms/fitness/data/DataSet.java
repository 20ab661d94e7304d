// Stand-in for com.google.android.gms.fitness.data.DataSet (play-services-fitness is not served here).
package com.google.android.gms.fitness.data;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * builder() ignores its DataSource, and points from any source are added, whereas Fit's DataSet is
 * tied to that source.
 */
public final class DataSet {
    private final List<DataPoint> dataPoints;

    private DataSet(List<DataPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }

    @NonNull
    public List<DataPoint> getDataPoints() { return dataPoints; }

    @NonNull
    public static Builder builder(@NonNull DataSource dataSource) {
        return new Builder();
    }

    public static final class Builder {
        private final List<DataPoint> dataPoints = new ArrayList<>();

        private Builder() {
        }

        @NonNull
        public Builder addAll(@NonNull Iterable<DataPoint> dataPoints) {
            for (DataPoint point : dataPoints) this.dataPoints.add(point);
            return this;
        }

        @NonNull
        public DataSet build() {
            return new DataSet(dataPoints);
        }
    }
}

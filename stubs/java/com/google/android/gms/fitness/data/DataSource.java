// Stand-in for com.google.android.gms.fitness.data.DataSource (play-services-fitness is not served here).
package com.google.android.gms.fitness.data;

import androidx.annotation.NonNull;

/**
 * Each setter ignores its argument, and build() gives an empty DataSource, unlike Fit's, which
 * keeps them.
 */
public final class DataSource {
    public static final int TYPE_RAW = 0;

    private DataSource() {
    }

    public static final class Builder {
        public Builder() {
        }

        @NonNull
        public Builder setAppPackageName(@NonNull String packageName) {
            return this;
        }

        @NonNull
        public Builder setDataType(@NonNull DataType dataType) {
            return this;
        }

        @NonNull
        public Builder setType(int type) {
            return this;
        }

        @NonNull
        public DataSource build() {
            return new DataSource();
        }
    }
}

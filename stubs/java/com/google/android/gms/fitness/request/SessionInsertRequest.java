// Stand-in for com.google.android.gms.fitness.request.SessionInsertRequest (play-services-fitness is not served
// here).
package com.google.android.gms.fitness.request;

import androidx.annotation.NonNull;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

public final class SessionInsertRequest {
    private SessionInsertRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        @NonNull
        public Builder setSession(@NonNull Session session) {
            return this;
        }

        @NonNull
        public Builder addDataSet(@NonNull DataSet dataSet) {
            return this;
        }

        @NonNull
        public SessionInsertRequest build() {
            return new SessionInsertRequest();
        }
    }
}

// Stand-in for com.google.android.gms.fitness.request.SessionInsertRequest (play-services-fitness is not served
// here).
package com.google.android.gms.fitness.request;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;

/**
 * build() checks nothing, so a request without a session is accepted. Fit's builder rejects one.
 */
public final class SessionInsertRequest {
    private final Session session;
    private final List<DataSet> dataSets;

    private SessionInsertRequest(Session session, List<DataSet> dataSets) {
        this.session = session;
        this.dataSets = dataSets;
    }

    public Session getSession() { return session; }

    @NonNull
    public List<DataSet> getDataSets() { return dataSets; }

    public static final class Builder {
        private Session session;
        private final List<DataSet> dataSets = new ArrayList<>();

        public Builder() {
        }

        @NonNull
        public Builder setSession(@NonNull Session session) {
            this.session = session;
            return this;
        }

        @NonNull
        public Builder addDataSet(@NonNull DataSet dataSet) {
            dataSets.add(dataSet);
            return this;
        }

        @NonNull
        public SessionInsertRequest build() {
            return new SessionInsertRequest(session, dataSets);
        }
    }
}

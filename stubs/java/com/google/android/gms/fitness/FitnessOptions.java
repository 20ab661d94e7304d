// Stand-in for com.google.android.gms.fitness.FitnessOptions (play-services-fitness is not served here): the Fit
// permissions the app asks GoogleSignIn (real play-services-auth) for, as OAuth scopes.
package com.google.android.gms.fitness;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps only one OAuth scope string per added data type: the write scope for ACCESS_WRITE and the
 * read scope for any other access value. toBundle() puts that list under the key "scopes".
 */
public final class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;
    public static final int ACCESS_WRITE = 1;

    private final Set<String> scopes;

    private FitnessOptions(Set<String> scopes) {
        this.scopes = scopes;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getExtensionType() {
        return GoogleSignInOptionsExtension.FITNESS;
    }

    @NonNull
    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("scopes", new ArrayList<>(scopes));
        return bundle;
    }

    @NonNull
    @Override
    public List<Scope> getImpliedScopes() {
        List<Scope> implied = new ArrayList<>();
        for (String scope : scopes) {
            implied.add(new Scope(scope));
        }
        return implied;
    }

    public static final class Builder {
        private final Set<String> scopes = new LinkedHashSet<>();

        private Builder() {
        }

        @NonNull
        public Builder addDataType(@NonNull DataType dataType, int access) {
            scopes.add(access == ACCESS_WRITE ? dataType.writeScope : dataType.readScope);
            return this;
        }

        @NonNull
        public FitnessOptions build() {
            return new FitnessOptions(scopes);
        }
    }
}

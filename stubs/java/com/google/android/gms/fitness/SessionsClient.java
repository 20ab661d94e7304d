// Stand-in for com.google.android.gms.fitness.SessionsClient (play-services-fitness is not served here).
package com.google.android.gms.fitness;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SessionsClient {
    private static final List<SessionInsertRequest> inserted = new ArrayList<>();

    private final GoogleSignInAccount account;

    /** Test call: the sessions Fit has accepted in this process, oldest first. */
    @NonNull
    public static List<SessionInsertRequest> testInsertedSessions() {
        return inserted;
    }

    SessionsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Accepted once the account holds the activity write permission (granted through GoogleSignIn); otherwise
     * fails with SIGN_IN_REQUIRED, as Fit does for an account that has not granted access.
     */
    @NonNull
    public Task<Void> insertSession(@NonNull SessionInsertRequest request) {
        if (!GoogleSignIn.hasPermissions(account, new Scope(DataType.TYPE_ACTIVITY_SEGMENT.writeScope))) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        inserted.add(request);
        return Tasks.forResult(null);
    }
}

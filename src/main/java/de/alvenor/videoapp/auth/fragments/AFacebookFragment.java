/*
 * Base fragment that runs a Facebook login and passes its outcome to three abstract hooks in the
 * subclass. setupFacebookAuth must run first, because it initializes the SDK, creates the callback
 * manager and registers the listener. onFacebookAuthClick then starts the login. The result comes
 * back through onActivityResult, which hands it to the callback manager so that the registered
 * listener fires.
 */
package de.alvenor.videoapp.auth.fragments;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import de.alvenor.videoapp.global.fragments.ABaseFragment;

import java.util.Collections;

public abstract class AFacebookFragment extends ABaseFragment {
    private LoginManager mFbLoginManager;
    private CallbackManager mFbCallbackManager;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without this step the registered callback never receives the login result. The call
        // throws if setupFacebookAuth has not run, because the manager is still null.
        mFbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    protected abstract void onFBAuthSuccess(LoginResult loginResult);
    protected abstract void onFBAuthCancel();
    protected abstract void onFBAuthError(FacebookException error);

    protected void onFacebookAuthClick(final Activity activity) {
        // Ends any current session first, so each click starts a new login that asks only for the
        // email permission.
        mFbLoginManager.logOut();
        mFbLoginManager.logInWithReadPermissions(activity, Collections.singletonList("email"));
    }

    protected void setupFacebookAuth() {
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        mFbLoginManager = LoginManager.getInstance();
        mFbCallbackManager = CallbackManager.Factory.create();

        mFbLoginManager.registerCallback(mFbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                AFacebookFragment.this.onFBAuthSuccess(loginResult);
            }

            @Override
            public void onCancel() {
                // Cancel and error both log out before the subclass is told, so no half-finished
                // session is left behind.
                mFbLoginManager.logOut();
                AFacebookFragment.this.onFBAuthCancel();
            }

            @Override
            public void onError(final FacebookException exception) {
                mFbLoginManager.logOut();
                AFacebookFragment.this.onFBAuthError(exception);
            }
        });
    }
}

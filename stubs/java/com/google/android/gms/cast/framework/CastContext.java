// Stand-in for com.google.android.gms.cast.framework.CastContext (play-services-cast-framework 21.2.0 is served, but its
// CastContext loads its implementation from Google Play services, which this host lacks: getSharedInstance threw on the
// playback screen's start). The options come from the app's OptionsProvider named in the manifest; the session manager
// has a session only while a test's own call has a Cast device accept the app's receiver. Called members only.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;

public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final CastOptions castOptions;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(CastOptions castOptions) {
        this.castOptions = castOptions;
    }

    /** As the SDK: the OptionsProvider class named by the manifest's meta-data gives the options. */
    @NonNull
    public static synchronized CastContext getSharedInstance(@NonNull Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            try {
                String provider = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
                instance = new CastContext(((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance()).getCastOptions(app));
            } catch (ReflectiveOperationException | PackageManager.NameNotFoundException | NullPointerException e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
        }
        return instance;
    }

    @NonNull
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    @NonNull
    public CastOptions getCastOptions() {
        return castOptions;
    }

    /** The routes of the app's receiver. */
    @NonNull
    public MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(castOptions.getReceiverApplicationId())).build();
    }
}

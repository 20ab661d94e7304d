// Stand-in for com.google.android.gms.cast.framework.CastButtonFactory (served, but it reads the Play-services
// CastContext that this host lacks; see CastContext.java): the button looks for the routes of the app's receiver.
// Called members only.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(@NonNull Context context, @NonNull MediaRouteButton mediaRouteButton) {
        mediaRouteButton.setRouteSelector(CastContext.getSharedInstance(context).getMergedSelector());
    }
}

package de.alvenor.videoapp.global.koin

import de.alvenor.videoapp.global.tracking.GdprConsentManager
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.global.tracking.TrackingManager
import de.alvenor.videoapp.global.tracking.tracker.FacebookTracker
import de.alvenor.videoapp.global.tracking.tracker.FirebaseTracker
import de.alvenor.videoapp.global.tracking.tracker.LeanplumTracker
import de.alvenor.videoapp.global.tracking.tracker.MixpanelTracker
import de.alvenor.videoapp.global.tracking.tracker.TrackerData
import org.koin.dsl.module

/**
 * Each single is one lazily built instance shared app-wide, so declaring GdprConsentManager after
 * TrackingManager still resolves.
 */
val trackingModule = module {
    single { TrackerData() }
    single { MixpanelTracker() }
    single { LeanplumTracker() }
    single { FirebaseTracker() }
    single { FacebookTracker() }
    // Each get() resolves by constructor parameter type, and an unregistered type fails only on
    // first request.
    single {
        // consent manager, Mixpanel, Leanplum, Firebase, Facebook
        TrackingManager(
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }
    single {
        GdprConsentManager()
    }
    // Context and persistent data must come from other modules loaded into the same Koin app.
    single {
        // context, persistent data, tracking manager, tracker data
        TrackingHelper(
            get(),
            get(),
            get(),
            get()
        )
    }
}

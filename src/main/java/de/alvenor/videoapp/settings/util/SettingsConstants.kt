/*
 * Shared string constants for the settings code. They include setting identifiers, keys for stored
 * values, debug flag keys and an HTML page template. The template has two %s slots, the page title
 * and then the body, filled in that order by String.format. It styles links and body text and
 * loads its font from the app's assets folder.
 */
package de.alvenor.videoapp.settings.util

/**
 * Constants for events and consistent use of values in the app
 */
internal object SettingsConstants {
    /**
     * These values are matched as plain strings, so renaming a value, rather than the constant,
     * changes what any comparison against it accepts.
     */
    const val LANGUAGE_ID = "language"
    const val RATE_ID = "rate"
    const val PROFILE_ID = "profile"
    const val NOTIFICATIONS_ID = "notifications"
    const val RECENT_SEARCH = "recent_search"
    const val GOOGLE_FIT_ID = "google_fit"
    const val ABO_ID = "abo"
    const val CONTACT_ID = "contact"
    const val FVV_CANCELLATION_ID = "fvv_cancellation"
    const val PRIVACY_DATA_ID = "privacy_data"
    const val TERMS_AND_CONDITIONS_ID = "agb"
    const val IMPRINT_ID = "imprint"
    const val PRIVACY_TRACKING_ID = "privacy_tracking"
    const val PRIVACY_ID = "privacy"
    const val VERSION_ID = "version"

    /**
     * These are storage keys, so changing a value stops previously saved data under the old key
     * from being found.
     */
    const val NOTIFICATIONS_VIDEOS_PERSISTANT_KEY = "ye_settings_push_notification_enabled"
    const val STATICPAGES_PERSISTANT_KEY = "staticpages.key"

    //----------------- Debug Key constants
    const val DEBUG_WATCH_100_PERCENT_ID = "ye_settings_watch_100_percent_enabled"
    /**
     * SettingsDebugHelper reads these keys through the settings repository with false as the
     * default, so an unset key means the debug behaviour is off.
     */
    const val DEBUG_LOGOUT_RESET_NEWS = "ye_settings_logout_reset_news"
    const val DEBUG_ALWAYS_TRIGGER_VIDEO_RATING = "ye_settings_always_trigger_rating_enabled"
    const val DEBUG_ALWAYS_TRIGGER_CELEBRATION = "ye_settings_always_trigger_celebration_enabled"
    //----------------

    const val HTML = """
           <!DOCTYPE html PUBLIC '-//W3C//DTD HTML 4.01//EN'>
                <html>
                    <head>
                        <title>%s</title>
                        <style type="text/css">
                            @font-face {font-family: SourceSansProRegular; src: url("file:///android_asset/fonts/SourceSansPro-Regular.otf")}
                            a {color: #569e48; text-decoration: none;}
                            body { font-family: SourceSansProRegular; padding-left: 15px; padding-right: 15px; word-break: normal;}
                        </style>
                    </head>
                    <body>%s</body>
                </html>
        """
}

/*
 * Collects the event names and property keys the trackers use, the set of tracker types, and a
 * mapping from German questionnaire headlines to English property keys. Some constants share a
 * value, such as "name" and "place", so they write to the same property. Events that
 * TrackingHelper sends to all trackers list every TrackerType, so this enum decides which trackers
 * receive them.
 */
package de.alvenor.videoapp.global.tracking

object TrackingKey {

    object Event {

        const val NAME_APP_OPEN = "App Open"

        const val NAME_BACK_BUTTON = "Back Button"

        /**
         * Event name sent by TrackingHelper.logMeasure with the caller's properties.
         */
        const val NAME_APP_LOADED = "app_loaded"

        const val NAME_LOGOUT = "Logout"

        /**
         * Sent once by TrackingHelper.logFirstAppOpen, while its stored flag is true.
         */
        const val NAME_FIRST_OPEN_APP = "First AlveNor App Open"

        /**
         * Sent with one property, old_version, formatted as name#code of the previously stored
         * version.
         */
        const val NAME_APP_UPDATE = "App Update"

        const val NAME_EVENT_YOGA_QUESTIONNAIRE_STARTED = "Yoga-Profile questionnaire started"

        const val NAME_EVENT_YOGA_QUESTIONNAIRE_DROPPED = "Yoga-Profile questionnaire dropped"

        const val NAME_WELCOME_SCREEN = "Welcome Screen"

        const val NAME_ONBOARDING_LEVEL_SCREEN = "Level Screen"

        const val NAME_ONBOARDING_REGISTER_SCREEN = "Register Screen"

        const val NAME_ONBOARDING_NAME_SCREEN = "Name Screen"

        const val NAME_ONBOARDING_PRE_RECOMMENDATION_SCREEN = "Onboarding Recommendations Intro Screen"

        const val NAME_PROFILE_SCREEN = "Yoga-Profile Screen"

        const val NAME_LIST_FEATURE = "List Feature"

        const val NAME_LIST_FEATURE_TEASER = "List Feature Teaser"

        const val NAME_LIST_FEATURE_TUTORIAL = "List Feature Tutorial"

        const val NAME_VIDEO_WATCHED_LP = "FE Video watched"

        const val NAME_USER_REGISTERED_LP = "FE User registered"

        const val NAME_PLING_LP = "FE Pling"

        const val NAME_VIDEO_SEARCH = "Video search"

        const val NAME_SHARE = "Share"

        const val NAME_PREVIEW = "preview"

        const val NAME_DOWNLOAD = "Download"

        const val NAME_RECENT_ITEM_VIEWED = "News viewed"

        /**
         * Sent by TrackingHelper.trackGoogleFit with video, duration, download and stream
         * properties.
         */
        const val NAME_SAVE_TO_GOOGLE_FIT = "Saved to health/fit"

        const val NAME_CLOSE = "close"

        const val NAME_PURCHASE = "purchase"

        const val NAME_CTA_CLICKED = "CTA Clicked"

        /**
         * Has the same value as NAME_VIEW_PLACE, so CTA and screen events store their place under
         * the same key.
         */
        const val NAME_CTA_PLACE = "place"

        /**
         * Has the same value as SCREEN_VIEW_NAME; trackCTAClick writes it after the extra
         * properties, so it replaces any "name" passed in.
         */
        const val CTA_NAME = "name"

        const val NAME_TEASER_DISPLAYED = "Teaser displayed"

        const val NAME_VIDEOS_VIEWED_HOME = "Home - New Teachers"

        const val NAME_NEWS_VIEWED_HOME = "Home - YE News"

        const val NAME_CTA_LINK = "link"

        const val NAME_VIEW_PLACE = "place"

        const val NAME_YOGA_PAYWALL_VIEWED = "Paywall viewed"

        const val NAME_YOGA_PASS_VIEWED = "Yoga-pass viewed"

        const val NAME_PURCHASE_SCREEN_VIEWED = "Purchase screen viewed"

        const val NAME_CURRENT_TRIAL_DAY = "current_trial_day"

        const val NAME_TEACHER_ID = "teacher_id"

        const val NAME_NEWS_ID = "news_id"

        const val NAME_TEACHER_NAME = "teacher_name"

        const val NAME_LINK_QUESTION = "question_name"

        const val NAME_LINK_ANSWERS = "answers"
        const val NAME_CTA_ACTION = "action"
        const val NAME_CTA_BREADCRUMB = "breadcrumb"
        const val NAME_CTA_LINK_VIDEOS_LIST = "Videos List screen"
        const val NAME_LINK_SHOW_TUTORIAL = "Show Tutorial"
        const val NAME_LINK_SHOW_VIDEOS = "Show Videos"
        const val NAME_LINK_SHOW_NEWS = "Show News"
        const val NAME_LINK_SHOW_NEWS_ACTION = "ye-news"
        const val NAME_LINK_YOGA_PASS = "Yoga-pass"
        const val NAME_LINK_CLOSE_TEASER = "Close Teaser"
        const val NAME_LINK_CLOSE_TUTORIAL = "Close Tutorial"
        const val NAME_LINK_PAYWALL = "Paywall"
        /**
         * Format strings for String.format; for example "Onboarding %s" with "Level" gives
         * "Onboarding Level".
         */
        const val NAME_LINK_ONBOARDING_SCREEN_FORMAT = "Onboarding %s"
        const val NAME_LINK_PROFILE_SCREEN_FORMAT = "Yoga-Profile %s"
        const val NAME_LINK_PLAY_STORE_PURCHASE_FLOW = "PlayStorePurchaseFlow"
        const val NAME_LINK_PLAY_STORE_SUBSCRIPTIONS = "PlayStoreManageSubscription"
        const val NAME_LINK_PURCHASE_PROMPT_BANNER = "Purchase prompt"
        const val NAME_PLACE_FREE_TRIAL_BANNER = "Free Trial Timer"
        const val NAME_PLACE_HOME_PURCHASE_PROMPT = "Home purchase prompt"
        const val NAME_PLACE_HOME_SCREEN = "Home screen"
        const val SCREEN_VIEW_NAME = "name"
        const val NAME_LINK_PURCHASE_SCREEN = "Purchase screen"
    }

    /**
     * TrackingHelper passes values().toList() for its broadcast events, so a new constant here is
     * included in every one of them.
     */
    enum class TrackerType {
        MIXPANEL,
        LEANPLUM,
        FIREBASE,
        FACEBOOK;
    }

    /**
     * Matches the headline exactly and case-sensitively, so "Yogastil" gives "style" but
     * "yogastil" or any other text gives an empty string.
     */
    fun getYogaQuestionnaireTrackingKey(headline: String): String {
        when (headline) {
            "Videolänge" -> return "duration"
            "Yogastil" -> return "style"
            "Erfahrung" -> return "level"
            "Übungsroutine" -> return "frequency"
            "Gesundheit" -> return "health"
            "Yogaziel" -> return "goal"
            "Tageszeit" -> return "time_of_day"
            "Yoga-Praxis" -> return "yogapraxis"
            else -> return ""
        }
    }
}

/*
 * Central app settings: paging sizes, trial length, query count, deep-link and still-image path
 * format templates, and a mutable fallback locale.
 */
package de.alvenor.videoapp.global.helper

import java.util.Locale

object AppConfig {
    var fallBackLanguageLocale: Locale = Locale.ENGLISH
    const val MAX_VIDEOS_PER_PAGE = 30
    const val LOAD_THRESHOLD = 7
    const val OPT_IN_FREE_TRIAL_PERIOD = 7
    const val QUERYING_COUNT = 10

    const val DEEPLINK_PATH = "/videos/%s"

    private const val IMAGE_SIZE = "big"

    const val DEFAULT_IMAGE_PATH = "%s/video/video_still/%s/" + IMAGE_SIZE + "_%s.%s"

}

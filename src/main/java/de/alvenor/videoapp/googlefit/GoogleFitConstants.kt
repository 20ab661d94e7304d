/*
 * Holds shared values: a watch threshold of 7 minutes, stored as 420 seconds, and two setting-key
 * strings.
 */
package de.alvenor.videoapp.googlefit

import java.util.concurrent.TimeUnit

object GoogleFitConstants {

  val MIN_MINUTES_WATCHED_THRESHOLD = TimeUnit.MINUTES.toSeconds(7)

  const val GOOGLE_FIT_ENABLED_KEY = "ye_settings_google_fit_enabled"
  const val GOOGLE_FIT_SKIP_KEY = "ye_settings_skip_google_fit"
}

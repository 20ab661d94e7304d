package de.alvenor.videoapp.global.events

import android.os.Bundle

/**
 * Sent when a video should be rated, carrying its data in [bundle].
 */
class RateVideoEvent(val bundle: Bundle?)

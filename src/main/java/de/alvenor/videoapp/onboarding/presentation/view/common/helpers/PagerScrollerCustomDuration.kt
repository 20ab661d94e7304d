package de.alvenor.videoapp.onboarding.presentation.view.common.helpers

/**
 * A factor of 1.0 keeps scroll durations unchanged.
 */
private const val DEFAULT_SCROLL_DURATION_FACTOR = 1.0

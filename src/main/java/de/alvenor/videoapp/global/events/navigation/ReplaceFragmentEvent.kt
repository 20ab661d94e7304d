package de.alvenor.videoapp.global.events.navigation

import androidx.fragment.app.Fragment

/**
 * Sent when a fragment should be replaced.
 *
 * @param fragment - The fragment to replace the current fragment with.
 * @param tag - Optional tag for the new fragment
 */
class ReplaceFragmentEvent(
    val fragment: Fragment,
    val tag: String? = null,
    val title: String? = null)

package de.alvenor.videoapp.global.events.navigation

/**
 * Sent when the navigation title should be updated.
 *
 * @param navigationTitle - text to set for title
 */
class UpdateNavigationTitleEvent(
    val navigationTitle: String
)

/*
 * Holds a slide's heading and description text, and packs the title and description into a Bundle
 * as plain strings.
 */
package de.alvenor.videoapp.onboarding.presentation.view.common.data

import android.os.Bundle

/**
 * Data class for the introduction data.
 */
data class BasicSlideData @JvmOverloads constructor(
    // HEADING
    var title: CharSequence? = null,
    // DESCRIPTION SECTION
    var description: CharSequence? = null,
    var descriptionExtension: CharSequence? = null
) {
    /**
     * Turns the CharSequence into a String so putString can take it; the result is null when no
     * title is set.
     */
    private fun getTitleString(): String? {
        return title?.toString()
    }

    private fun getDescriptionString(): String? {
        return description?.toString()
    }

    /**
     * Builds a new Bundle on each call, using the keys "title" and "desc"; a null field is stored
     * as null under its key.
     */
    fun toBundle(): Bundle {
        return Bundle().apply {
            putString(
                "title",
                getTitleString()
            )
            putString(
                "desc",
                getDescriptionString()
            )
        }
    }
}

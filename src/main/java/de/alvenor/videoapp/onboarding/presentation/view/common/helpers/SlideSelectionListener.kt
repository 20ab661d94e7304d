package de.alvenor.videoapp.onboarding.presentation.view.common.helpers

/**
 * Interface to be notified when slide-selection changed.
 */
interface SlideSelectionListener {
    /**
     * Is called when the fragment becomes visible.
     */
    fun onSlideSelected()

    /**
     * Is called when the fragment is no longer the selected slide
     */
    fun onSlideDeselected()
}

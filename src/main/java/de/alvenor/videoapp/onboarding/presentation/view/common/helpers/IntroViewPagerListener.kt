package de.alvenor.videoapp.onboarding.presentation.view.common.helpers

/**
 * Interface used to request an update for the navigation views correctly.
 */
interface IntroViewPagerListener {
    fun onCanRequestNextSlide(): Boolean

    fun onCanRequestPreviousSlide(): Boolean

    /**
     * These four are notifications; the three Boolean members are queries.
     */
    fun onTryToFlingToFirstSlide()

    fun onTryToFlingToLastSlide()

    fun onIllegallyRequestedNextSlide()

    fun onIllegallyRequestedPreviousSlide()

    fun onCanChangeSlidePerSwipe(): Boolean

}

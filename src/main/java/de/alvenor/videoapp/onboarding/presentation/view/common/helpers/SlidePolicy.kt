package de.alvenor.videoapp.onboarding.presentation.view.common.helpers

/**
 * This interface is used to set policies for which navigation between the slides is allowed.
 */
interface SlidePolicy {
    /**
     * The two directions are independent flags. Either one can be blocked alone, and each has its
     * own illegal-request callback.
     */
    var isForwardNavigationAllowed: Boolean

    var isBackwardNavigationAllowed: Boolean

    /**
     * Is called whenever the user illegally requests a next-page transition from the current fragment.
     */
    fun onUserIllegallyRequestedNextPage()

    /**
     * Is called whenever the user illegally requests a previous-page transition from the current fragment.
     */
    fun onUserIllegallyRequestedPreviousPage()
}

package de.alvenor.videoapp.global.searchFilters.fragment

import android.view.View
import android.widget.Button

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.views.LoadingDisplayView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * After a delay of 600ms, hides the submit button text and shows a loading spinner
 */
internal suspend fun CoroutineScope.showLoadingState(
    buttonSubmit: Button?,
    loadingDisplayView: LoadingDisplayView?
) {
    delay(600L)
    // If the scope was cancelled once the delay ends, no button or spinner change is made.
    if (!isActive) return

    // hide the show results button text and disable the button
    buttonSubmit?.apply {
        // A zero scale hides the text but keeps the button's size in the layout.
        textScaleX = 0f
        isClickable = false
        isFocusable = false
    }

    // show loading spinner
    loadingDisplayView?.apply {
        setBackgroundVisibility(View.GONE)
        setLottieTintColor(R.color.white)
        visibility = View.VISIBLE
        setLoading(true)
    }
}

package de.alvenor.videoapp.global.fragments

import android.view.View

/**
 * A screen that hands views to the transition into the next screen.
 */
interface ISharedElements {

    /**
     * Each view with its transition name; null when there is none.
     */
    fun sharedElements(): Map<View, String>?
}

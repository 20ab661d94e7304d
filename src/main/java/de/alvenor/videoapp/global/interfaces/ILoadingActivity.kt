/*
 * Declares one method through which implementers receive a boolean loading state.
 */
package de.alvenor.videoapp.global.interfaces

interface ILoadingActivity {
    fun setIsLoading(value: Boolean)
}

/*
 * Reports a clicked item's position together with its selection flag.
 */
package de.alvenor.videoapp.onboarding.presentation.view.common.helpers

interface OnItemClickListener {
    fun onItemClicked(position: Int, isSelected: Boolean)
}

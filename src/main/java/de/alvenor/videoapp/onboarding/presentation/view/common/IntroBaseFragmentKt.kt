/*
 * Bundle keys for fragment arguments and saved state; ARG_DRAWABLE holds an int.
 */
package de.alvenor.videoapp.onboarding.presentation.view.common

const val ARG_TITLE = "title"

const val ARG_DESC = "desc"

const val ARG_DRAWABLE = "drawable"

const val ARG_DATA = "DATA"

/*
 * Each property looks its view up by id in the fragment's view on every read, with no caching.
 * requireView throws IllegalStateException while the fragment has no view, so the properties may
 * only be read after onCreateView and before onDestroyView.
 */
package kotlinx.android.synthetic.main.fragment_video_info_bottomsheet

import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.views.LevelNumbersView
import de.alvenor.videoapp.global.views.RatingDisplayView

/**
 * The views of fragment_video_info_bottomsheet that the Kotlin Android Extensions plugin would
 * have made available on the fragment showing that layout.
 */
val Fragment.closeButton: View
    get() = requireView().findViewById(R.id.closeButton)

val Fragment.titleLabel: TextView
    get() = requireView().findViewById(R.id.titleLabel)

val Fragment.teacherValue: TextView
    get() = requireView().findViewById(R.id.teacherValue)

/**
 * The type is inferred from the property, so a view under this id of any other class fails with a
 * ClassCastException when the property is read.
 */
val Fragment.levelValue: LevelNumbersView
    get() = requireView().findViewById(R.id.levelValue)

val Fragment.durationValue: TextView
    get() = requireView().findViewById(R.id.durationValue)

val Fragment.styleValue: TextView
    get() = requireView().findViewById(R.id.styleValue)

val Fragment.effortValue: TextView
    get() = requireView().findViewById(R.id.effortValue)

val Fragment.accessoriesValue: TextView
    get() = requireView().findViewById(R.id.accessoriesValue)

val Fragment.targetValue: TextView
    get() = requireView().findViewById(R.id.targetValue)

/**
 * Like the other lookups, this returns the first view carrying the id in the fragment's hierarchy.
 */
val Fragment.ratingDisplayView: RatingDisplayView
    get() = requireView().findViewById(R.id.ratingDisplayView)

val Fragment.descriptionTextView: TextView
    get() = requireView().findViewById(R.id.descriptionTextView)

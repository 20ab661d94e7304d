package kotlinx.android.synthetic.main.layout_filter_target_group.view

import android.view.View

import com.google.android.material.chip.ChipGroup

import de.alvenor.videoapp.R

/**
 * The view of layout_filter_target_group that the Kotlin Android Extensions plugin would have
 * made available on a view holding that layout.
 */
val View.chipGroup: ChipGroup
    get() = findViewById(R.id.chipGroup)

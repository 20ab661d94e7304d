package de.alvenor.videoapp.global.searchFilters.views.rulerpicker

/**
 * Hears the value under the centre of a [RulerValuePicker].
 */
interface RulerValuePickerListener {
    /**
     * The picker has settled on selectedValue (finger lifted, or set by selectValue).
     */
    fun onValueChange(selectedValue: Int)

    /**
     * The value under the centre changed while the ruler is being dragged.
     */
    fun onIntermediateValueChange(selectedValue: Int)
}

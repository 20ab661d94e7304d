package de.alvenor.videoapp.settings.model.vos

/**
 * Vo for a section of the SettingsScreen.
 * sectionTitle is the string resource of the title for a certain group of SettingsVOs.
 * sectionItems is a List<SettingsVO> of settings that belong to a section
 * and their title is a string resource
 */
data class SettingsSectionVO(
    val sectionTitleStringResource: Int,
    val sectionItems: List<SettingsVO>
) {
    /**
     * count how many items are in total, including the section title overview item
     */
    fun getTotalCount(): Int {
        // The extra one is the section title row, so an empty section still counts 1.
        return sectionItems.count() + 1
    }
}

/*
 * Display values for one programme category row. Only programmeCountText can be reassigned.
 */
package de.alvenor.videoapp.myAlvenor.models

import de.alvenor.videoapp.myAlvenor.vos.MyProgramsCategoryVO

data class MyProgrammeDataView(
    val categoryVO: MyProgramsCategoryVO,
    val name: String,
    val imageResourceId: Int,
    var programmeCountText: String,
)

/*
 * Declares a property that yields filter styles asynchronously as a Bolts Task.
 */
package de.alvenor.videoapp.global.services.firestore

import bolts.Task
import de.alvenor.videoapp.programs.vos.FilterCategoryStyle

interface IFirestoreStylesService {
    val styles: Task<List<FilterCategoryStyle>>
}

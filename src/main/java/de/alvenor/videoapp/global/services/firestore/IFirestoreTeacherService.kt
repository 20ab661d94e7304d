/*
 * Declares a property that yields filter teachers asynchronously as a Bolts Task.
 */
package de.alvenor.videoapp.global.services.firestore

import bolts.Task
import de.alvenor.videoapp.global.searchFilters.data.dataModel.FilterCategoryTeacher

interface IFirestoreTeacherService {
    val teachers: Task<List<FilterCategoryTeacher>>
}

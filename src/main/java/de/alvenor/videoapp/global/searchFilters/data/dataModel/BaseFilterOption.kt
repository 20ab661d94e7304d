/*
 * An empty supertype with no members, which NewYeTeacher extends.
 */
package de.alvenor.videoapp.global.searchFilters.data.dataModel

abstract class BaseFilterOption

/*
 * Yields the string "requestApplyFilterOptions", the simple name of that repository member.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

@Suppress("NOTHING_TO_INLINE")
internal inline fun applyFilterOptionsMethodName(): String =
    RetroRepositoryImpl::requestApplyFilterOptions.name

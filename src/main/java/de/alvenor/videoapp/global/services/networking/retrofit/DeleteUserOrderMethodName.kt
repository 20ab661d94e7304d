/*
 * Yields the string "deleteUserOrderListener", the simple name of that repository member.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

@Suppress("NOTHING_TO_INLINE")
internal inline fun deleteUserOrderMethodName(): String =
    RetroRepositoryImpl::deleteUserOrderListener.name

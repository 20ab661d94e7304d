/*
 * Reads an enclosing method name reflectively; a null result becomes an empty string.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

private val requestUserVideoRatingsMethodName =
    object {}.javaClass.enclosingMethod?.name.orEmpty()

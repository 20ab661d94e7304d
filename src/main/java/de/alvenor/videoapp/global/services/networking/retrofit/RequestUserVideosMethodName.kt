/*
 * Reads an enclosing method name reflectively; a null result becomes an empty string.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

private val requestUserVideosMethodName = object {}.javaClass.enclosingMethod?.name.orEmpty()

/*
 * Declares an empty internal class with no constructor parameters, members or behaviour.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

internal class SubmitRemoveFromFavouritesMethodName

/*
 * Declares an empty class that can be instantiated only within its module.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

class RequestUserAccountDeletionMethodName internal constructor()

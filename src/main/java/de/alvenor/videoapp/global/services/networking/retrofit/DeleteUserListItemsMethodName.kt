/*
 * Declares an empty class that only code in this module can instantiate.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

class DeleteUserListItemsMethodName internal constructor()

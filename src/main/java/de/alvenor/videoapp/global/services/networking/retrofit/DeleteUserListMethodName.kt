/*
 * Declares an empty class whose constructor can only be called within this module.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

class DeleteUserListMethodName internal constructor()

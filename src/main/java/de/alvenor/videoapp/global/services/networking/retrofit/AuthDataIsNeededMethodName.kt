/*
 * Declares an empty class that only code in this module can construct.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

class AuthDataIsNeededMethodName internal constructor()

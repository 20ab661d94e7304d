/*
 * Declares an empty class that only code in the same module can instantiate.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

class RequestRunningProgramsMethodName internal constructor()

/*
 * Declares an empty class with no members, and only code in the same module can construct it.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

class JoinProgramMethodName internal constructor()

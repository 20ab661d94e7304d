/*
 * Declares an empty class with a constructor visible only inside this module.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

class RetroRepositoryImplSubmitUnregisterDeviceMethodName1 internal constructor()

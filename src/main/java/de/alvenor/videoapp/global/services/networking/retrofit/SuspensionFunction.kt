/*
 * Declares an empty marker annotation with no parameters or behavior.
 */
package de.alvenor.videoapp.global.services.networking.retrofit

annotation class SuspensionFunction

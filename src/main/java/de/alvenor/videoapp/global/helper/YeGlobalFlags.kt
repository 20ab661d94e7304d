/*
 * Holds one mutable flag shared process-wide through a singleton.
 */
package de.alvenor.videoapp.global.helper

object YeGlobalFlags {
    @JvmField
    var isSessionUiStartedOnce = false
}

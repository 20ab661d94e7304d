package de.alvenor.videoapp.global.interfaces

/**
 * Contract for a screen that accepts an error message as text.
 */
interface IAlertActivity {
    /** 
    Set an error.
    */
    fun setError(error: String?)
}

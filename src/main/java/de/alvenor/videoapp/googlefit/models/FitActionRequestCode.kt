/*
 * Lists Google Fit actions whose ordinals double as permission request codes.
 */
package de.alvenor.videoapp.googlefit.models

enum class FitActionRequestCode {
    SIGN_IN,
    SIGN_OUT,
    SIGN_IN_AND_INSERT_SESSION
}

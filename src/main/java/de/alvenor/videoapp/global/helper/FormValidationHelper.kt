/*
 * Validates form input. A null name or a null password fails, and a password needs at least six
 * characters.
 */
package de.alvenor.videoapp.global.helper

import android.util.Patterns

object FormValidationHelper {

    private const val MIN_PASSWORD_LENGTH = 6

    fun isValidName(name: String?): Boolean {
        // An empty name passes, since the pattern uses *.
        return name?.matches(Regex("^[a-zA-Z\u00c0-\u017e- ]*$")) ?: false
    }

    fun isValidEmail(email: String?): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun isValidPasswordLength(password: String?): Boolean {
        return password?.run { length >= MIN_PASSWORD_LENGTH } == true
    }

}

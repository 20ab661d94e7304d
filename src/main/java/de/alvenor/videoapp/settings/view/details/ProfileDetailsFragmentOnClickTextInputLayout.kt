/*
 * Handles the submit action of the profile birth-year dialog: it parses the entered text as a
 * year, checks it against the bounds given at construction, and passes a valid year to the
 * fragment to store. The fragment owns the loading state, error styling and success callback, and
 * this listener decides which of them to call. The dialog is closed only after a save that ends
 * without error.
 */
package de.alvenor.videoapp.settings.view.details

import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import bolts.Task

import com.google.android.material.textfield.TextInputLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.getReadableMessage

import org.json.JSONObject

class ProfileDetailsFragmentOnClickTextInputLayout(
    private val minimumYear: Int,
    private val currentYear: Int,
    private val fragment: ProfileDetailsFragment
) : ProfileDetailsFragment.ProfileEditDialogListener {


    override fun onSubmitInput(textInputLayout: TextInputLayout, alertDialog: AlertDialog) {

        // validate data
        val enteredTextInt: Int? = textInputLayout.editText?.text?.trim().toString().toIntOrNull()
        // Both bounds are exclusive: with minimumYear 1 and currentYear 10, only 2 through 9 are
        // accepted.
        if (enteredTextInt != null && enteredTextInt > minimumYear && enteredTextInt < currentYear) {

            // start loading
            fragment.setIsLoading(alertDialog, true)

            // save data
            val storeNewBirthDateTask: Task<JSONObject> = fragment.storeNewBirthDate(enteredTextInt)

            // Runs when the store task ends. Loading is switched off first in both outcomes, and
            // on error the dialog stays open so the user can correct the value and submit again.
            storeNewBirthDateTask.continueWith { hasCompleted ->
                fragment.setIsLoading(alertDialog, false)
                if (hasCompleted.error == null) {
                    // hide error and submit success
                    fragment.stylizeEditTextError(alertDialog, textInputLayout, false)
                    fragment.onSuccess()
                    alertDialog.dismiss()
                } else {
                    // show error
                    textInputLayout.error = hasCompleted.error.getReadableMessage()
                    fragment.stylizeEditTextError(alertDialog, textInputLayout, true)
                }
            }

        } else {
            // show error
            textInputLayout.error =
                fragment.getString(R.string.invalid_date)
            fragment.stylizeEditTextError(alertDialog, textInputLayout, true)
        }
    }
}

package de.alvenor.videoapp.global.helper

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyboardHelper {

    /**
     * Hide the keyboard for given (any) [View] which has the focus
     */
    fun hideKeyboard(context: Context?, view: View?) {
        // A null context or a service that is not an InputMethodManager leaves this call with
        // nothing to do.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * Show the keyboard for given [EditText]
     */
    fun showKeyboard(context: Context?, editText: EditText?) {
        // Focus is requested before the toggle so the shown keyboard types into this field.
        editText?.requestFocus()
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

}

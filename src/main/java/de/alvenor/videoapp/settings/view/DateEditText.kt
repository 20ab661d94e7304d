package de.alvenor.videoapp.settings.view

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet

import com.google.android.material.textfield.TextInputEditText

/**
 * Input for a year of birth (YYYY). After listen() every edit is cut down to its first four
 * digits; anything else typed or pasted is dropped.
 */
class DateEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = com.google.android.material.R.attr.editTextStyle
) : TextInputEditText(context, attrs, defStyleAttr) {

    private var isListening = false

    fun listen() {
        // listen() may be called for every dialog that reuses this view; one watcher is enough.
        if (isListening) return
        isListening = true
        inputType = InputType.TYPE_CLASS_NUMBER
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                val year = s.filter { it.isDigit() }.take(YEAR_LENGTH).toString()
                // Replacing the text calls this watcher again; the second pass finds it clean.
                if (year != s.toString()) {
                    s.replace(0, s.length, year)
                }
            }
        })
    }

    private companion object {
        const val YEAR_LENGTH = 4
    }
}

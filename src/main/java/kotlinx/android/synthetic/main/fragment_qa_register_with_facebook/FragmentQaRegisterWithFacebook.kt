package kotlinx.android.synthetic.main.fragment_qa_register_with_facebook

import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import de.alvenor.videoapp.R

/**
 * The views of fragment_qa_register_with_facebook that the Kotlin Android Extensions plugin would
 * have made available on the fragment showing that layout; null while it has no view.
 */
val Fragment.privacyTextButton: TextView?
    get() = view?.findViewById(R.id.privacyTextButton)

val Fragment.termsTextButton: TextView?
    get() = view?.findViewById(R.id.termsTextButton)

val Fragment.registerButton: Button?
    get() = view?.findViewById(R.id.registerButton)

val Fragment.switchCompat: SwitchCompat?
    get() = view?.findViewById(R.id.switchCompat)

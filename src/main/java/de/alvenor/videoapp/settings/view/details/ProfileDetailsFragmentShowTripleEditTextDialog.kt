/*
 * Acts as a callback that triggers the held button's click, running whatever listener it has.
 */
package de.alvenor.videoapp.settings.view.details

import android.widget.Button

class ProfileDetailsFragmentShowTripleEditTextDialog(private val actionButton: Button) : Function0<Unit> {

    override operator fun invoke() {
        actionButton.performClick()

    }

}

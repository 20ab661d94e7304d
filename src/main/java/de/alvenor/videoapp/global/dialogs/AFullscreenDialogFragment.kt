package de.alvenor.videoapp.global.dialogs

import android.view.ViewGroup.LayoutParams.MATCH_PARENT

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.fragments.ABaseDialogFragment

/**
 * Base class for dialogs that cover the whole screen (paywalls, news, ratings).
 */
abstract class AFullscreenDialogFragment : ABaseDialogFragment() {

    override fun getTheme(): Int = R.style.FullScreenDialogStyle

    override fun onStart() {
        super.onStart()
        // The theme alone leaves the window at its wrapped size on some devices.
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }
}

/*
 * Builds a bottom sheet dialog that, when ARG_PEEK_HEIGHT is given, is sized to that height and
 * opened expanded once shown. On tablets, onStart sets the window to full height. The width is the
 * full screen when ARG_FULL_WIDTH is present and the bottom_sheet_width dimension otherwise.
 */
package de.alvenor.videoapp.global.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetDialog
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.fragments.ABaseBottomSheetDialogFragment

abstract class ARoundedBottomSheetDialogFragment : ABaseBottomSheetDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        dialog.setOnShowListener { _ ->
            arguments?.takeIf { it.containsKey(ARG_PEEK_HEIGHT) }?.let {
                // A missing sheet view ends the whole show listener, leaving the dialog at its
                // default size.
                val sheet = dialog.findViewById<View>(R.id.design_bottom_sheet) ?: return@setOnShowListener
                val bottomSheetBehavior = BottomSheetBehavior.from(sheet)
                arguments?.getInt(ARG_PEEK_HEIGHT)?.let { it2 ->
                    sheet.layoutParams?.height = it2
                    // skipCollapsed makes a downward drag hide the sheet rather than leave it at
                    // the peek height.
                    bottomSheetBehavior.skipCollapsed = true
                    bottomSheetBehavior.peekHeight = it2
                    bottomSheetBehavior.state = STATE_EXPANDED
                }
            }
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        if (!resources.getBoolean(R.bool.is_tablet)) return
        // Only the key's presence counts; its value is never read, so even false selects full
        // width.
        if (arguments?.containsKey(ARG_FULL_WIDTH) == true) {
            dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        } else {
            dialog?.window?.setLayout(resources.getDimensionPixelSize(R.dimen.bottom_sheet_width), MATCH_PARENT)
        }
    }

    override fun getTheme(): Int = R.style.BottomSheetDialogTheme

    companion object {
        const val ARG_PEEK_HEIGHT = "arg.peek.height"
        const val ARG_FULL_WIDTH = "fullwidth"
    }
}

/*
 * Builds a rounded bottom sheet dialog that takes a fixed height from ARG_PEEK_HEIGHT and is
 * stretched on tablets. The show listener runs once the dialog's views exist, so it looks up the
 * sheet view there. onStart then makes the window fill the screen on tablets.
 */
package de.alvenor.videoapp.global.dialogs

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.bottomsheet.BottomSheetDialog
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.fragments.ABaseBottomSheetDialogFragment

abstract class ABottomSheetDialogFragment : ABaseBottomSheetDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        dialog.setOnShowListener { _ ->
            val sheet = dialog.findViewById<View>(R.id.design_bottom_sheet)

            // Runs only if the arguments hold ARG_PEEK_HEIGHT and the sheet was found; for
            // example, a value of 600 makes the sheet 600 px tall, peeking at 600 and opened
            // expanded.
            arguments?.takeIf { it.containsKey(ARG_PEEK_HEIGHT) }?.takeIf { sheet != null }?.let {
                sheet?.let { it2 ->
                    val bottomSheetBehavior = BottomSheetBehavior.from(it2)

                    arguments?.getInt(ARG_PEEK_HEIGHT)?.let { it3 ->
                        it2.layoutParams?.height = it3
                        // With skipCollapsed set, dragging down hides the sheet instead of
                        // stopping at the collapsed height.
                        bottomSheetBehavior.skipCollapsed = true
                        bottomSheetBehavior.peekHeight = it3
                        bottomSheetBehavior.state = STATE_EXPANDED
                    }
                }
            }

            // Phones stop here, so the landscape peek height below only applies on tablets.
            if (!resources.getBoolean(R.bool.is_tablet)) {
                return@setOnShowListener
            }

            if (context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE && sheet != null) {
                BottomSheetBehavior.from<View>(sheet).peekHeight = 1000
            }
        }
        return dialog
    }

    override fun onStart() {
        super.onStart()
        if (!resources.getBoolean(R.bool.is_tablet)) return
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    override fun getTheme(): Int = R.style.ThemeOverlay_Rounded_BottomSheetDialog

    companion object {
        const val ARG_PEEK_HEIGHT = "arg.peek.height"
    }
}

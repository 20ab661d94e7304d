/*
 * Builds a selection list inside a dialog whose kind depends on device and item count: a bottom
 * sheet or an alert dialog, both filled from the same inflated layout. The constructor creates the
 * dialog, styles the layout for that kind, and shows or hides the title. It then attaches a
 * BottomSheetMenuAdapter that shares the same dialog, so row taps close it. Callers then call
 * show, and dismiss closes the dialog from code or from the close button.
 */
package de.alvenor.videoapp.global.searchFilters.views.bottom_sheet

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import de.alvenor.videoapp.R

/**
 * With the default flag, a tablet showing two items gets an alert dialog, while the same tablet
 * showing three items gets a bottom sheet.
 */
class SelectionDialog(
    private val context: Context,
    private val clickListener: OnItemClickListener,
    private val items: List<Pair<Boolean, String>>,
    private val icons: List<Int>? = null,
    private val dialogTitle: String? = null,

    // Bottom sheet on phones, or on tablets when there are more than two items
    private val isBottomSheetDialog: Boolean = !context.resources.getBoolean(R.bool.is_tablet)
            || items.size > 2
) {

    /**
     * Assigned once in init, in whichever branch the when takes. It must be set before the adapter
     * is built, because the adapter and its rows dismiss this same instance.
     */
    private var dialog: AppCompatDialog
    /**
     * Receives the tapped view and its layout position, which indexes the items list given to the
     * constructor.
     */
    interface OnItemClickListener {
        fun onViewClicked(view: View, position: Int)
    }

    init {
        // Dialog set up
        val dialogLayout: View =
            LayoutInflater.from(context).inflate(R.layout.layout_selection_diaog, null)
        // Both branches attach the same layout and replace the window background, so the styling
        // done on that layout below applies to either kind.
        when (isBottomSheetDialog) {
            true -> {
                // Bottom sheet version
                dialog = BottomSheetDialog(
                    context, R.style.ThemeOverlay_Rounded_BottomSheetDialog
                )
                (dialog as BottomSheetDialog).setContentView(dialogLayout)
                dialog.window?.setBackgroundDrawable(
                    ColorDrawable(0)
                )
            }
            false -> {
                // Alert dialog version
                dialog = AlertDialog.Builder(context, R.style.AlertDialogTheme).create()
                (dialog as AlertDialog).setView(dialogLayout)
                dialog.window?.setBackgroundDrawable(
                    ColorDrawable(0)
                )
            }
        }

        // UI's
        val clDialog = dialogLayout.findViewById<ConstraintLayout>(R.id.cl_dialog)
        val tvTitle = dialogLayout.findViewById<TextView>(R.id.tv_title)
        val viewSeparator = dialogLayout.findViewById<View>(R.id.view_separator)
        val rvItems = dialogLayout.findViewById<RecyclerView>(R.id.rv_bottom_sheet)
        val btnClose = dialogLayout.findViewById<ImageButton>(R.id.close_button)


        // Styles
        clDialog.background = ContextCompat.getDrawable(
            dialogLayout.context,
            if (isBottomSheetDialog) {
                R.drawable.bg_list_round_bordered
            } else {
                R.drawable.bg_list_round_full_bordered
            }
        )

        // With no title, the title and separator both become INVISIBLE, so they keep their space
        // in the layout instead of collapsing.
        dialogTitle?.let { title ->
            tvTitle.apply {
                text = title
                visibility = View.VISIBLE
            }
            viewSeparator.visibility = View.VISIBLE
        } ?: run {
            tvTitle.visibility = View.INVISIBLE
            viewSeparator.visibility = View.INVISIBLE
        }

        // Dialog items
        rvItems.apply {
            layoutManager = LinearLayoutManager(dialogLayout.context, RecyclerView.VERTICAL, false)
            // Gets the dialog assigned above, so row taps dismiss the same window that show opens.
            adapter = BottomSheetMenuAdapter(
                dialog = dialog,
                clickListener = clickListener,
                items = items,
                icons = icons
            )
        }

        // Listeners
        btnClose.setOnClickListener {
            // Closing through this button does not call the listener, so the caller receives no
            // selection.
            dismiss()
        }

    }

    fun show() {
        // The cast is only reached when the flag is true, which is the branch where init built a
        // BottomSheetDialog. The peek height is set in landscape only, before each show.
        if (isBottomSheetDialog
            && context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        ) {
            // set the height on the bottom sheet
            (dialog as BottomSheetDialog).behavior.peekHeight = 500
        }

        dialog.show()
    }

    fun dismiss() {
        dialog.dismiss()
    }
}

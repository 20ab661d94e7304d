/*
 * Builds the centred dialog shown when a program is completed, on top of the shared behaviour in
 * ACompletedDialogFragment. The companion either builds an instance from a caller's bundle plus
 * page properties, or posts a navigation event so that ViewstatesFactory creates the fragment.
 * onCreateDialog inflates the layout into dialogView and sizes the window once it shows.
 * onViewCreated then finds the buttons and status label inside that same dialogView and stores
 * them in the base class fields before calling super.
 */
package de.alvenor.videoapp.programs.dialogs

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.app.AlertDialog

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.dialogs.ACompletedDialogFragment
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.navigation.ViewstatesFactory.ViewstateType

import org.greenrobot.eventbus.EventBus

class ProgramCompletedDialogFragment : ACompletedDialogFragment() {

    companion object {
        /**
         * Only the video keys listed here are copied into a fresh bundle. A missing
         * video_workout_duration becomes 0 because Bundle.getInt defaults to 0, while missing
         * strings and parcelables stay null.
         */
        fun newInstance(bundle: Bundle, pageProperties: PageProperties): ProgramCompletedDialogFragment {
            val fragment = ProgramCompletedDialogFragment()

            val b = Bundle()
            b.putString("video_id", bundle.getString("video_id"))
            b.putParcelable("video", bundle.getParcelable("video"))
            b.putInt("video_workout_duration", bundle.getInt("video_workout_duration"))
            b.putString("video_version_id", bundle.getString("video_version_id"))
            b.putParcelable("pageProperties", pageProperties)

            fragment.arguments = b

            return fragment
        }

        /**
         * The fragment is not built here: ViewstatesFactory makes it from the raw bundle. Only the
         * breadcrumb of pageProperties is forwarded, so null pageProperties passes a null
         * breadcrumb.
         */
        fun navToThis(bundle: Bundle, pageProperties: PageProperties? = null) {
            EventBus.getDefault().post(
                    NavigateToFragmentEvent(
                            ViewstatesFactory.makeFragment(
                                    ViewstateType.ProgramCompleted,
                                    pageProperties?.breadcrumb,
                                    bundle,
                            ),
                            true,
                            false,
                    )
            )
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogTheme))
        // Inflated with no parent because the AlertDialog hosts it; this field is the view that
        // onViewCreated searches.
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_program_completed_dialog, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.window?.apply {
            attributes?.gravity = Gravity.CENTER
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setCanceledOnTouchOutside(false)
        // The width is set once the dialog is showing: the screen width minus 20dp on each side,
        // read from the system display metrics. For example, density 2.0 gives 40px per side, so a
        // 1080px wide screen yields 1000px.
        dialog.setOnShowListener {
            val dialogWindow = dialog.window
            val displayMetrics = Resources.getSystem().displayMetrics
            val horizontalMargin: Int =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, displayMetrics).toInt() * 2
            val dwidth = displayMetrics.widthPixels - horizontalMargin
            val attributes = dialogWindow?.attributes
            attributes?.width = dwidth
            // reassign so the changed width is applied
            dialogWindow?.attributes = attributes
        }


        return dialog
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {

        // Looked up in dialogView rather than in the view parameter, and assigned before
        // super.onViewCreated so the base class fields are already set when it runs.
        connectButton = dialogView.findViewById(R.id.connectButton)
        skipButton = dialogView.findViewById(R.id.skipButton)
        okButton = dialogView.findViewById(R.id.okButton)
        closeButton = dialogView.findViewById(R.id.closeButton)
        statusLabel = dialogView.findViewById(R.id.statusLabel)

        super.onViewCreated(view, savedInstanceState)
    }

}

/*
 * Builds the centred dialog shown when a single program unit is completed, sharing its behaviour
 * with ACompletedDialogFragment. The companion either copies the video data and program unit id
 * from a caller's bundle into new arguments, or posts a navigation event so that ViewstatesFactory
 * creates the fragment. onCreateDialog inflates the unit layout into dialogView and widens the
 * window when it shows. onViewCreated then looks up the controls inside dialogView and hands them
 * to the base class before calling super.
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

class ProgramUnitCompletedDialogFragment : ACompletedDialogFragment() {

    companion object {
        /**
         * Only these keys are copied. A missing int such as video_program_unit_id or
         * video_workout_duration becomes 0 through Bundle.getInt, while missing strings and
         * parcelables stay null.
         */
        fun newInstance(bundle: Bundle, pageProperties: PageProperties): ProgramUnitCompletedDialogFragment {
            val fragment = ProgramUnitCompletedDialogFragment()

            val b = Bundle()
            b.putString("video_id", bundle.getString("video_id"))
            b.putParcelable("video", bundle.getParcelable("video"))
            b.putInt("video_workout_duration", bundle.getInt("video_workout_duration"))
            b.putInt("video_program_unit_id", bundle.getInt("video_program_unit_id"))
            b.putString("video_version_id", bundle.getString("video_version_id"))
            b.putParcelable("pageProperties", pageProperties)

            fragment.arguments = b

            return fragment
        }

        /**
         * The fragment comes from ViewstatesFactory using the raw bundle and the breadcrumb alone;
         * with null pageProperties the breadcrumb is null.
         */
        fun navToThis(bundle: Bundle, pageProperties: PageProperties? = null) {
            EventBus.getDefault().post(
                    NavigateToFragmentEvent(
                            ViewstatesFactory.makeFragment(
                                    ViewstateType.ProgramUnitCompleted,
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
        // Inflated without a parent because the AlertDialog hosts the view; onViewCreated searches
        // this field, not its own view argument.
        dialogView = LayoutInflater.from(context).inflate(R.layout.view_program_unit_completed_dialog, null)
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.window?.apply {
            attributes?.gravity = Gravity.CENTER
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setCanceledOnTouchOutside(false)
        // Once the dialog shows, its width becomes the system screen width minus 20dp per side.
        // For example, density 3.0 gives 60px per side, so a 1440px wide screen yields 1320px.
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

        // These lookups run before super.onViewCreated, so the base class fields are filled when
        // the base implementation runs.
        connectButton = dialogView.findViewById(R.id.connectButton)
        skipButton = dialogView.findViewById(R.id.skipButton)
        okButton = dialogView.findViewById(R.id.okButton)
        closeButton = dialogView.findViewById(R.id.closeButton)
        statusLabel = dialogView.findViewById(R.id.statusLabel)

        super.onViewCreated(view, savedInstanceState)
    }

}

/*
 * Shows the dialog that appears after a video is completed. It builds a centred AlertDialog from a
 * custom layout with a transparent window background, and widens it once it is shown.
 * onViewCreated writes the workout duration into the description with the duration in bold. It
 * then assigns the inherited button and label fields before calling super.onViewCreated, and
 * afterwards hides the skip and ok buttons. newInstance copies a fixed set of video values from
 * the caller's bundle into the arguments, and workoutDurationInSec reads them back.
 */
package de.alvenor.videoapp.googlefit

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.dialogs.ACompletedDialogFragment
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.helper.CustomTypefaceSpan
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory

import org.greenrobot.eventbus.EventBus

class VideoCompletedDialogFragment : ACompletedDialogFragment() {

	companion object {
		/**
		 * Only these four keys and pageProperties are carried over, so any other key in the bundle
		 * is dropped. A missing duration is stored as 0.
		 */
		fun newInstance(bundle: Bundle, pageProperties: PageProperties) =
				VideoCompletedDialogFragment().apply {
					val dialogFragmentArguments = Bundle().apply {
						putString("video_id", bundle.getString("video_id"))
						putParcelable("video", bundle.getParcelable("video"))
						putInt("video_workout_duration", bundle.getInt("video_workout_duration"))
						putString("video_version_id", bundle.getString("video_version_id"))
						putParcelable("pageProperties", pageProperties)
					}
					arguments = dialogFragmentArguments
				}

		fun navToThis(bundle: Bundle, pageProperties: PageProperties? = null) {
			val toGo = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.VideoCompleted, pageProperties?.breadcrumb, bundle)
			EventBus.getDefault().post(NavigateToFragmentEvent(toGo, true, false))
		}
	}

	/**
	 * The value is re-read from the arguments on every access. It gives 0 when there are no
	 * arguments or no duration key.
	 */
	private val workoutDurationInSec get() = arguments?.getInt("video_workout_duration") ?: 0

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialogBuilder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogTheme))
		val inflater = LayoutInflater.from(activity)

		// The view is inflated with no parent because the dialog supplies the container. The
		// inherited dialogView field is what onViewCreated later searches.
		dialogView = inflater.inflate(R.layout.view_video_completed_dialog, null)

		val dialog = dialogBuilder
				.setView(dialogView)
				.create()

		dialog.window?.let {
			it.attributes?.gravity = Gravity.CENTER
			it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		}

		// This blocks only taps outside the dialog. The back key is not affected by this call.
		dialog.setCanceledOnTouchOutside(false)

		// The width is set after the dialog is shown. It uses the system display metrics, so it is
		// based on the whole screen. For example, at 1080 px wide and density 2.625, 20dp becomes
		// 52 px after toInt, and the width is 1080 - 104 = 976.
		dialog.setOnShowListener {
			dialog.window?.let {
				val displayMetrics = Resources.getSystem().displayMetrics
				// Full screen width minus a 20dp margin on each side
				val newWidth = displayMetrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, displayMetrics).toInt() * 2
				val lp = it.attributes
				lp.width = newWidth
				it.attributes = lp
			}
		}

		return dialog
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		val context = view.context
		val descriptionLabel = dialogView.findViewById<TextView>(R.id.workoutLabel)
		descriptionLabel.text = "${getString(R.string.text_celebration_video_done_description, getDuration(workoutDurationInSec))}"
		// The duration string is formatted a second time so the same substring can be found and
		// made bold in the finished text.
		setIntermediateBoldText(context, descriptionLabel.text.toString(), getDuration(workoutDurationInSec), descriptionLabel)

		connectButton = dialogView.findViewById(R.id.connectButton)
		skipButton = dialogView.findViewById(R.id.skipButton)
		okButton = dialogView.findViewById(R.id.okButton)
		closeButton = dialogView.findViewById(R.id.closeButton)

		statusLabel = dialogView.findViewById(R.id.statusLabel)

		// The buttons and the label are assigned before the base class runs, so it sees them set.
		super.onViewCreated(view, savedInstanceState)

		// These run after super, so they override any visibility the base class gave the skip and
		// ok buttons.
		skipButton?.setVisible(false)
		okButton?.setVisible(false)
	}

	/**
	 * The time is split into whole hours, minutes and seconds, and the largest non-zero unit picks
	 * the string. For example, 3725 gives 1, 2 and 5 with the hours string, 125 gives 2 and 5 with
	 * the minutes string, and 0 gives "0" with the seconds string.
	 */
	private fun getDuration(timeInSeconds: Int): String {
		// Hours
		val hours = timeInSeconds / 3600
		var remainingSeconds = timeInSeconds - (hours * 3600)

		// Minutes
		val minutes = remainingSeconds / 60
		remainingSeconds -= (minutes * 60)

		// Seconds
		val seconds = remainingSeconds
		if (hours > 0) {
			return resources.getString(R.string.video_completed_hours_duration, "$hours", "$minutes", "$seconds")
		} else if (minutes > 0) {
			return resources.getString(R.string.video_completed_minutes_duration, "$minutes", "$seconds")
		} else {
			return resources.getString(R.string.video_completed_seconds_duration, "$seconds")
		}
	}

	private fun setIntermediateBoldText(context: Context, originalText: String, targetBoldText: String, textView: TextView) {
		val boldTypeface = ResourcesCompat.getFont(context, R.font.source_sans_pro_bold)

		// Only the first occurrence is made bold. If the text is not found, or the font fails to
		// load, the text is set with no span.
		val startIndex = originalText.indexOf(targetBoldText)
		val endIndex = startIndex + targetBoldText.length

		val spannableString = SpannableStringBuilder(originalText)
		if (startIndex != -1 && endIndex != -1 && boldTypeface != null) {
			spannableString.setSpan(
					CustomTypefaceSpan(boldTypeface),
					startIndex,
					endIndex,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
			)
		}

		// The text is always replaced, whether or not a span was added.
		textView.text = spannableString
	}

}

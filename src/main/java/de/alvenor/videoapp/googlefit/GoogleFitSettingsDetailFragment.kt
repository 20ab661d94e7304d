/*
 * Shows a single switch that turns Google Fit on or off. The switch starts from
 * GoogleFitHelper.isGoogleFitEnabled(). When the user toggles it, the fragment posts a
 * GoogleFitEvent with SIGN_IN or SIGN_OUT on the default EventBus. The fragment is subscribed from
 * onCreate to onDestroy, and each GoogleFitSessionModelEvent re-reads the helper state and sets
 * the switch to match. The isSyncingSwitch flag keeps that programmatic change from posting a
 * second event. navToThis stores the title in the companion object, where getNavigationBarTitle
 * later reads it.
 */
package de.alvenor.videoapp.googlefit

import android.content.Context
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.googlefit.events.GoogleFitEvent
import de.alvenor.videoapp.googlefit.helpers.GoogleFitHelper
import de.alvenor.videoapp.googlefit.models.FitActionRequestCode
import de.alvenor.videoapp.googlefit.models.GoogleFitSessionModel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class GoogleFitSettingsDetailFragment : ABaseFragment() {

	companion object {
		const val TAG = "SettingsGoogleFit"
		/**
		 * This value lives in the companion object, so every instance shares it. It stays set
		 * until the next navToThis call, and null falls back to the base class title.
		 */
		var screenTitle: String? = null

		fun newInstance(pageProperties: PageProperties): GoogleFitSettingsDetailFragment {
			val fragment = GoogleFitSettingsDetailFragment()
			val args = Bundle().apply {
				putParcelable("pageProperties", pageProperties)
			}
			fragment.arguments = args
			return fragment
		}

		fun navToThis(breadcrumb: ArrayList<String>? = null, title: String?) {
			val toGo = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.SettingsGoogleFit, breadcrumb)
			screenTitle = title
			EventBus.getDefault().post(ReplaceFragmentEvent(toGo, TAG))
		}
	}

	/**
	 * This is true only while onGoogleFitSessionModelEvent writes isChecked. During that time the
	 * change listener returns early instead of posting a sign-in or sign-out request.
	 */
	private var isSyncingSwitch = false

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_settings_detail_google_fit, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val titleLabel = view.findViewById<TextView>(R.id.titleLabel)
		titleLabel.text = getString(R.string.settings_section_alvenor_google_fit_switch_title)

		val switch = view.findViewById<SwitchCompat>(R.id.switchCompat)
		switch.isChecked = GoogleFitHelper.isGoogleFitEnabled()
		switch.setOnCheckedChangeListener { compoundButton, isChecked ->
			if (isSyncingSwitch) return@setOnCheckedChangeListener
			compoundButton.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

			// Checked means SIGN_IN and unchecked means SIGN_OUT. The switch itself is not
			// reverted here, so its final state follows the next session event.
			val signInRequest = if (isChecked) FitActionRequestCode.SIGN_IN else FitActionRequestCode.SIGN_OUT

			EventBus.getDefault().post(GoogleFitEvent(signInRequest))
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The check avoids registering twice, which EventBus rejects with an exception.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this)
		}
	}

	override fun onDestroy() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this)
		}

		super.onDestroy()
	}

	override fun getNavigationBarTitle(context: Context): String? {
		return screenTitle ?: super.getNavigationBarTitle(context)
	}

	/**
	 * The event's payload is ignored. Only the helper's current enabled state is used.
	 */
	@Suppress("UNUSED_PARAMETER")
	@Subscribe
	fun onGoogleFitSessionModelEvent(event: GoogleFitSessionModel.GoogleFitSessionModelEvent) {
		// This is .let and not ?.let, so the block runs even without a view. The flag is still
		// toggled, and it?. simply skips the write.
		view?.findViewById<SwitchCompat>(R.id.switchCompat).let {
			isSyncingSwitch = true
			// The finally block resets the flag even if the listener or the helper throws, so
			// later user toggles are not silently ignored.
			try {
				it?.isChecked = GoogleFitHelper.isGoogleFitEnabled()
			} finally {
				isSyncingSwitch = false
			}
		}
	}
}

/*
 * Shows the data privacy static page and supplies the base class with its content through getVo.
 * The content is loaded by SettingsDetailsViewModel using the hosting activity, and the bar title
 * comes from a string resource. The companion builds instances with page properties in the
 * arguments. navToThis creates the privacy viewstate through the factory and posts a
 * ReplaceFragmentEvent tagged with TAG on the default EventBus.
 */
package de.alvenor.videoapp.settings.view.details

import android.content.Context
import android.os.Bundle

import bolts.Task

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.fragments.AStaticPageFragment
import de.alvenor.videoapp.global.model.vo.StaticPageVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory.Factory
import de.alvenor.videoapp.global.navigation.ViewstatesFactory.ViewstateType
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.getViewModel

class DataPrivacyFragment : AStaticPageFragment() {

	/**
	 * Created on first access rather than at construction; synchronized initialization gives
	 * concurrent first readers one instance.
	 */
	private val viewModel: SettingsDetailsViewModel by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { getViewModel<SettingsDetailsViewModel>() }

	/********************************************************************************/
	/**** SETUP ****/
	/********************************************************************************/

	companion object {
		const val TAG = "SettingsPrivacy"

		fun newInstance(
			pageProperties: PageProperties,
		): DataPrivacyFragment {
			val fragment = DataPrivacyFragment()
			val args = Bundle()
			// The framework keeps fragment arguments when it recreates the fragment, which fields
			// set after construction do not get.
			args.putParcelable("pageProperties", pageProperties)
			fragment.arguments = args
			return fragment
		}

		fun navToThis() {
			val fragment =
				Factory.makeFragment(ViewstateType.Privacy,
									 null,
									 true)
			EventBus.getDefault().post(ReplaceFragmentEvent(fragment, TAG))
		}
	}

	/********************************************************************************/
	/**** OVERRIDES ****/
	/********************************************************************************/

	override fun getVo(): Task<StaticPageVO>? {
		// Returns null instead of a task when the fragment has no activity, as before attach or
		// after detach.
		activity?.let {
			return viewModel.getPrivacyStaticPageVo(it)
		}
		return null
	}

	override fun getNavigationBarTitle(context: Context): String {
		return context.getString(R.string.settings_section_alvenor_privacy_data)
	}

}

/*
 * Shows the imprint static page, loading its content through SettingsDetailsViewModel with the
 * hosting activity. A title passed by the caller can replace the base class's bar title. navToThis
 * creates the imprint viewstate through the factory with an optional breadcrumb and stores the
 * title on the result when it is an ImprintFragment. It then posts, on the default EventBus,
 * either a ReplaceFragmentEvent tagged with TAG or, for a stand-alone instance, a
 * NavigateToFragmentEvent.
 */
package de.alvenor.videoapp.settings.view.details

import android.content.Context
import android.os.Bundle

import bolts.Task

import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.fragments.AStaticPageFragment
import de.alvenor.videoapp.global.model.vo.StaticPageVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory.Factory
import de.alvenor.videoapp.global.navigation.ViewstatesFactory.ViewstateType
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.getViewModel

class ImprintFragment : AStaticPageFragment() {

	private val viewModel: SettingsDetailsViewModel by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { getViewModel<SettingsDetailsViewModel>() }

	/**
	 * Set only from navToThis and held in memory rather than in the arguments bundle, so an
	 * instance made by newInstance or recreated by the framework shows the base class title.
	 */
	private var screenTitle : String? = null

	/********************************************************************************/
	/**** SETUP ****/
	/********************************************************************************/

	companion object {
		const val TAG = "SettingsImprint"

		fun newInstance(
			pageProperties: PageProperties,
		): ImprintFragment {
			val fragment = ImprintFragment()
			val args = Bundle()
			args.putParcelable("pageProperties", pageProperties)
			fragment.arguments = args
			return fragment
		}

		fun navToThis(breadcrumb: ArrayList<String>? = null,
					  title: String?,
					  asStandAloneInstance : Boolean = false
		) {
			val fragment =
				Factory.makeFragment(ViewstateType.SettingsImprint,
									 breadcrumb)
			// The type check drops the title if the factory returns some other fragment type for
			// this viewstate.
			if(fragment is ImprintFragment){
				fragment.screenTitle = title
			}
			if (!asStandAloneInstance) {
				EventBus.getDefault().post(ReplaceFragmentEvent(fragment, TAG))
			} else {
				EventBus.getDefault()
					.post(NavigateToFragmentEvent(fragment, true, false))
			}
		}
	}

	/********************************************************************************/
	/**** OVERRIDES ****/
	/********************************************************************************/

	override fun getVo(): Task<StaticPageVO>? {
		// Without an attached activity no task is started and null is returned.
		activity?.let {
			return viewModel.getImprintStaticPageVo(it)
		}
		return null
	}

	/**
	 * A null screenTitle falls through to the base class title.
	 */
	override fun getNavigationBarTitle(context: Context): String? {
		return screenTitle?.let {
			it
		} ?: super.getNavigationBarTitle(context)
	}

}

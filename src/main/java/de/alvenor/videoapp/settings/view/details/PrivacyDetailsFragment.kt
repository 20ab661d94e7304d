/*
 * Shows the privacy static page, with both its content Task and its title taken from
 * SettingsDetailsViewModel. navToThis builds the Privacy view state through ViewstatesFactory and
 * posts a NavigateToFragmentEvent on the default EventBus. Unlike the imprint and terms pages,
 * this fragment keeps no title in its companion.
 */
package de.alvenor.videoapp.settings.view.details

import android.os.Bundle

import bolts.Task

import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.fragments.AStaticPageFragment
import de.alvenor.videoapp.global.model.vo.StaticPageVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel

class PrivacyDetailsFragment : AStaticPageFragment(){
    companion object{
        const val TAG = "SettingsPrivacy"

        /**
         * Puts the properties in the argument Bundle under the "pageProperties" key.
         */
        fun newInstance(pageProperties: PageProperties): PrivacyDetailsFragment {
            return PrivacyDetailsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("pageProperties", pageProperties)
                }
            }
        }

        /**
         * Passes no breadcrumb to ViewstatesFactory.
         */
        fun navToThis() {
            val fragment = ViewstatesFactory
                .makeFragment(ViewstatesFactory.ViewstateType.Privacy, null, true)

            EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, false))
        }
    }

    /**
     * Resolved lazily through Koin on first access.
     */
    private val viewModel: SettingsDetailsViewModel by viewModel()

    override fun initViewModel() {
        // nothing to initialize
    }

    override val vo: Task<StaticPageVO>
        get() = viewModel.privacyStaticPageVo

    /**
     * A null privacyDataTitle falls back to the superclass title.
     */
    override fun getNavigationBarTitle(): String {
        return viewModel.privacyDataTitle ?: super.getNavigationBarTitle()
    }

}

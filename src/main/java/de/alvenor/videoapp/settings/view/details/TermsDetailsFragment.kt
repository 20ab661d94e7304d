/*
 * Shows the terms static page, whose content Task comes from SettingsDetailsViewModel. It offers
 * two navigation paths. One posts a NavigateToFragmentEvent with no breadcrumb. The other posts a
 * ReplaceFragmentEvent tagged with TAG after storing a title. That title lives in the companion
 * and is read when the bar title is requested.
 */
package de.alvenor.videoapp.settings.view.details

import android.os.Bundle

import bolts.Task

import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.fragments.AStaticPageFragment
import de.alvenor.videoapp.global.model.vo.StaticPageVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel

class TermsDetailsFragment: AStaticPageFragment() {

    companion object{
        const val TAG = "SettingsTerms"

        /**
         * Shared by every instance. Only the two-argument navToThis writes it, so a call to the
         * no-argument navToThis keeps whatever title was stored earlier.
         */
        var screenTitle: String? = null

        fun newInstance(pageProperties: PageProperties): TermsDetailsFragment {
            return TermsDetailsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("pageProperties", pageProperties)
                }
            }
        }

        /**
         * Leaves screenTitle untouched.
         */
        fun navToThis() {
            val fragment = ViewstatesFactory
                .makeFragment(ViewstatesFactory.ViewstateType.Terms, null, true)

            EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, false))
        }

        /**
         * The title has no default, so a call with no arguments always picks the overload above. A
         * null title makes the bar fall back to the superclass title.
         */
        fun navToThis(breadcrumb: ArrayList<String>? = null, title: String?) {
            val fragment = ViewstatesFactory
                .makeFragment(ViewstatesFactory.ViewstateType.Terms, breadcrumb)

            screenTitle = title

            EventBus.getDefault().post(ReplaceFragmentEvent(fragment, TAG))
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
        get() = viewModel.termsStaticPageVo

    /**
     * Reads the shared companion value, not any per-instance state.
     */
    override fun getNavigationBarTitle(): String {
        return screenTitle ?: super.getNavigationBarTitle()
    }

}

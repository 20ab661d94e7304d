/*
 * Shows the imprint static page, whose content Task comes from SettingsDetailsViewModel. navToThis
 * builds the fragment through ViewstatesFactory, stores the given title in the companion, and then
 * posts a ReplaceFragmentEvent tagged with TAG on the default EventBus. The new fragment later
 * reads that title when asked for its navigation bar title.
 */
package de.alvenor.videoapp.settings.view.details

import android.os.Bundle

import bolts.Task

import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.fragments.AStaticPageFragment
import de.alvenor.videoapp.global.model.vo.StaticPageVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel

class ImprintDetailsFragment : AStaticPageFragment() {
    companion object{
        const val TAG = "SettingsImprint"

        /**
         * Held in the companion, so one value is shared by every instance. It stays until the next
         * navToThis call, and a null value falls back to the superclass title.
         */
        var screenTitle: String? = null

        /**
         * Stores the properties under the "pageProperties" key in the argument Bundle.
         */
        fun newInstance(pageProperties: PageProperties): ImprintDetailsFragment {
            return ImprintDetailsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("pageProperties", pageProperties)
                }
            }
        }

        fun navToThis(breadcrumb: ArrayList<String>? = null, title: String?) {
            val fragment = ViewstatesFactory
                .makeFragment(ViewstatesFactory.ViewstateType.SettingsImprint, breadcrumb)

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
        get() = viewModel.imprintStaticPageVo

    override fun getNavigationBarTitle(): String {
        return screenTitle ?: super.getNavigationBarTitle()
    }
}

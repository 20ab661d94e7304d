/*
 * Shows the terms static page, loading its content through a SettingsDetailsViewModel that is
 * resolved from Koin for this fragment's ViewModelStore. The companion either builds an instance
 * with page properties in its arguments, or builds one through ViewstatesFactory and posts it on
 * the default EventBus so another component performs the navigation. The optional screen title is
 * set directly on the instance before posting and overrides the inherited navigation bar title.
 */
package de.alvenor.videoapp.settings.view.details

import android.content.Context
import android.os.Bundle

import androidx.lifecycle.ViewModelStoreOwner

import bolts.Task

import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.fragments.AStaticPageFragment
import de.alvenor.videoapp.global.model.vo.StaticPageVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel

import org.greenrobot.eventbus.EventBus
import org.koin.core.qualifier.Qualifier

class TermsAndConditionsFragment : AStaticPageFragment() {
    private var screenTitle: String? = null
    /**
     * Created on first access under a lock, then reused. The cast throws if the factory yields a
     * different ViewModel type.
     */
    private val viewModel: SettingsDetailsViewModel by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val __viewModelStoreOwner: ViewModelStoreOwner = this
        val __qualifier: Qualifier? = null
        TermsAndConditionsFragmentSpecialViewModel(
            __viewModelStoreOwner,
            __qualifier,
            null
        ).invoke() as SettingsDetailsViewModel
    }



    /**
     * Returns null when the fragment is not attached to an activity, because the view model needs
     * the activity to fetch the page.
     */
    override fun getVo(): Task<StaticPageVO>? {
        activity?.apply {
            return viewModel.getTermsStaticPageVo(this)
        }

        return null
    }

    /**
     * screenTitle is set only by the three-argument navToThis; when it is null, the base class
     * chooses the title.
     */
    override fun getNavigationBarTitle(context: Context): String? {
        if (screenTitle != null) {
            return screenTitle!!
        }
        return super.getNavigationBarTitle(context)
    }

    companion object {
        const val TAG = "SettingsTerms"

        fun newInstance(pageProperties: PageProperties): TermsAndConditionsFragment {
            val fragment = TermsAndConditionsFragment()
            val args = Bundle()
            args.putParcelable(
                "pageProperties", pageProperties
            )
            fragment.arguments = args
            return fragment
        }

        fun navToThis() {
            val fragment = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.Terms, null, true)

            EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, false))
        }


        /**
         * If ViewstatesFactory returns something other than a TermsAndConditionsFragment for the
         * Terms type, the cast throws before any event is posted. By default the fragment replaces
         * the one registered under TAG; asStandAloneInstance posts a navigation event instead.
         */
        fun navToThis(
            breadcrumb: java.util.ArrayList<String>? = null,
            title: String?,
            asStandAloneInstance: Boolean = false
        ) {
            val fragment =
                ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.Terms, breadcrumb) as TermsAndConditionsFragment

            fragment.screenTitle = title

            if (!asStandAloneInstance) {
                EventBus.getDefault().post(ReplaceFragmentEvent(fragment, TAG))
            } else {
                EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, false))
            }
        }
    }
}

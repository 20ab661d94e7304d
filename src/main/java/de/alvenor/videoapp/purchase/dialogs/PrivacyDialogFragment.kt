/*
 * Dialog that shows the privacy static page. Its companion builds instances with arguments or
 * navigates to it through a view-state fragment posted on the event bus. The page content comes
 * from a lazily resolved settings view model.
 */
package de.alvenor.videoapp.purchase.dialogs

import android.os.Bundle

import bolts.Task

import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.fragments.AStaticPageDialogFragment
import de.alvenor.videoapp.global.model.vo.StaticPageVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel

import androidx.lifecycle.ViewModel

import org.greenrobot.eventbus.EventBus

class PrivacyDialogFragment: AStaticPageDialogFragment() {
    companion object {
        const val TAG = "PrivacyDialog"
        private const val ARG_IS_SETTINGS = "arg.is.settings"
        /**
         * The page properties go under the literal key "pageProperties", and the settings flag
         * goes under ARG_IS_SETTINGS; whatever reads these arguments must use the same keys.
         */
        fun newInstance(pageProperties: PageProperties, isSettings: Boolean): PrivacyDialogFragment {
            val fragment = PrivacyDialogFragment()
            val args = Bundle()

            args.putParcelable("pageProperties", pageProperties)
            args.putBoolean(ARG_IS_SETTINGS, isSettings)
            fragment.arguments = args
            return fragment
        }
        /**
         * Chooses the purchase privacy view state when not opened from settings and the settings
         * variant otherwise. The factory builds the fragment, which is then posted as a navigation
         * event on the default bus.
         */
        fun navToThis(breadcrumb: ArrayList<String>? = null, isSettings: Boolean = false) {
            val vsType = if (!isSettings) ViewstatesFactory.ViewstateType.PurchasePrivacy else ViewstatesFactory.ViewstateType.SettingsPurchasePrivacy
            val fragment = ViewstatesFactory.Factory.makeFragment(vsType, breadcrumb, isSettings)
            EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, false))
        }
    }

    /**
     * Resolves the view model only once, on first access, under a lock. The fragment itself is the
     * store owner, so the instance lives in this fragment's view model store.
     */
    private val viewModelDelegate: Lazy<ViewModel> = lazy(LazyThreadSafetyMode.SYNCHRONIZED, PrivacyViewModelProvider(this, null, null))
    private val viewModel: SettingsDetailsViewModel
        get() = viewModelDelegate.value as SettingsDetailsViewModel
    /**
     * Returns null while the fragment has no activity; otherwise the activity serves as the
     * context for loading the privacy page.
     */
    override fun getVo(): Task<StaticPageVO>? = activity?.let { context -> viewModel.getPrivacyStaticPageVo(context) }
}

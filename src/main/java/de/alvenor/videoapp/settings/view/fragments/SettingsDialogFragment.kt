/*
 * Hosts the settings area as an embedded dialog whose first page is the settings overview fragment
 * and whose first title is the settings string. The page properties it reports come from whichever
 * child fragment is current, not from the stored field. The companion builds the Settings
 * viewstate through ViewstatesFactory and posts it on the default EventBus, so callers navigate
 * here without holding a fragment manager.
 */
package de.alvenor.videoapp.settings.view.fragments

import androidx.fragment.app.Fragment

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.fragments.AEmbeddedDialogFragment
import de.alvenor.videoapp.global.navigation.IPageProperties
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.navigation.ViewstatesFactory.ViewstateType

import org.greenrobot.eventbus.EventBus

class SettingsDialogFragment : AEmbeddedDialogFragment() {

    private var mPageProperties: PageProperties? = null

    override fun setPageProperties(properties: PageProperties?) {
        mPageProperties = properties
    }
    /**
     * Returns the current child's properties only when that child implements IPageProperties;
     * otherwise it returns null.
     */
    override fun getPageProperties(): PageProperties? {
        val fragment = currentFragment
        return if (fragment is IPageProperties) {
            fragment.pageProperties
        } else null
    }

    override fun getInitialTitle(): String {
        return resources.getString(R.string.settings)
    }

    override fun getInitialFragment(): Fragment {
        return ViewstatesFactory.makeFragment(ViewstateType.SettingsOverview)
    }

    companion object {

        const val TAG = "SettingsDialog"

        fun newInstance(): SettingsDialogFragment {
            return SettingsDialogFragment()
        }

        /**
         * Passes the breadcrumb through to the factory unchanged, and null is allowed; the two
         * boolean flags go into NavigateToFragmentEvent as they stand.
         */
        fun navToThis(breadcrumb: ArrayList<String>?) {
            val dialog = ViewstatesFactory.makeFragment(ViewstateType.Settings, breadcrumb)
            EventBus.getDefault().post(NavigateToFragmentEvent(dialog, true, false))
        }
    }
}

/*
 * Shows the GDPR and tracking entries from the Firestore configurations model as a settings list,
 * and opens a detail screen when one is tapped. The entries are read and turned into settings
 * items once, when the fragment object is built, so the list reflects the configuration as it was
 * at that moment. A tap builds a privacy tracking detail fragment for that item and the current
 * breadcrumb, then posts a replace-fragment event on the default EventBus for whichever component
 * handles navigation.
 */
package de.alvenor.videoapp.settings.view.details

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.model.firestore.FirestoreConfigurationsModel
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.settings.model.vos.SettingsVO
import de.alvenor.videoapp.settings.view.adapters.SettingsAdapter
import de.alvenor.videoapp.settings.view.decorations.SettingsItemDividerDecoration
import de.alvenor.videoapp.settings.view.decorations.SettingsSectionSpaceDecoration
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class TrackingOverviewFragment: ABaseFragment(), SettingsAdapter.OnClickListener {
    private val appContext: Context by inject()

    /**
     * `get` resolves the model eagerly during construction, unlike `inject`; it must stay above
     * `gdprSettingVOs`, whose initializer reads it as properties initialize top to bottom.
     */
    private val firestoreConfigurationsModel = get<FirestoreConfigurationsModel>()
    /**
     * Null when the model has no GDPR list; mapped only once, so later configuration changes
     * appear only in a newly created fragment.
     */
    private val gdprSettingVOs = firestoreConfigurationsModel.gdprForestoreVOs?.map { it.toSettingsVO() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_settings_subsettings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // `context!!` throws if the fragment is detached; `onViewCreated` normally runs while
        // attached.
        val divider = AppCompatResources.getDrawable(context!!, R.drawable.divider_settings_item)

        view.findViewById<RecyclerView>(R.id.rv_styles).run {
            setHasFixedSize(true)
            // `divider!!` throws if the drawable resource cannot be loaded.
            addItemDecoration(
                SettingsItemDividerDecoration(
                    resources.getDimensionPixelSize(R.dimen.settings_item_margin),
                    divider!!
                )
            )
            addItemDecoration(
                SettingsSectionSpaceDecoration(
                    resources.getDimensionPixelOffset(R.dimen.settings_section_space)
                )
            )

            // Inside `run` the receiver is the RecyclerView, so the fragment has to be named
            // explicitly as the click listener; the item list may be null.
            adapter = SettingsAdapter(gdprSettingVOs, this@TrackingOverviewFragment)
        }
    }

    override fun onClickSettingsItem(settingsVO: SettingsVO) {
        // The breadcrumb is null when `pageProperties` is missing; the tapped item is handed to
        // the detail fragment.
        val fragment = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.SettingsPrivacyTrackingDetail, pageProperties?.breadcrumb, settingsVO)
        EventBus.getDefault().post(
            ReplaceFragmentEvent(
                fragment,
                "SettingsPrivacyTracking"
            )
        )
    }

    companion object {
        const val TAG = "TrackingOverview"

        /**
         * The page properties are stored under the key "pageProperties" in the arguments bundle.
         */
        fun newInstance(pageProperties: PageProperties) = TrackingOverviewFragment().apply {
            arguments = Bundle().apply {
                putParcelable("pageProperties", pageProperties)
            }
        }
    }

    override fun getNavigationBarTitle(context: Context) = context.getString(R.string.settings_section_alvenor_privacy_tracking)

}

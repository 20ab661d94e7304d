/*
 * Shows one level of a nested settings tree as a list and navigates deeper when an entry is
 * tapped. The SettingsVO passed to newInstance is stored in the arguments Bundle and read back
 * each time it is needed, so the fragment holds no settings state of its own. After the view is
 * inflated, initViews gives the RecyclerView its two decorations and a SettingsAdapter over the
 * child entries, with this fragment as click listener. A tapped entry that has children opens
 * another instance of this screen through a ReplaceFragmentEvent on the EventBus. A leaf entry
 * opens a privacy screen if its id matches one of two ids.
 */
package de.alvenor.videoapp.settings.view.fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.settings.model.vos.SettingsVO
import de.alvenor.videoapp.settings.view.adapters.SettingsAdapter
import de.alvenor.videoapp.settings.view.decorations.SettingsItemDividerDecoration
import de.alvenor.videoapp.settings.view.decorations.SettingsSectionSpaceDecoration

import org.greenrobot.eventbus.EventBus

/**
 * Shows the sub settings of a settings entry.
 */
class SettingsSubSettingsFragment : ABaseFragment(), SettingsAdapter.OnClickListener {

    //region properties

    private val settingsVO: SettingsVO?
        get() = arguments?.getParcelable(
            ARG_SETTINGS_VO
        )

    /**
     * Read from the arguments on every access; null when no SettingsVO was stored or when it has
     * no children.
     */
    private val subsettingsVOs: ArrayList<SettingsVO>?
        get() = settingsVO?.subsettingVOs

    //endregion

    //region lifecycle methods

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings_subsettings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    //endregion

    //region private methods

    private fun initViews(view: View) {

        // AppCompatResources is used so that vector drawables also load on older API levels.
        val drawable: Drawable? = AppCompatResources.getDrawable(
            view.context,
            R.drawable.divider_settings_item
        )

        val recyclerView: RecyclerView = view.findViewById<RecyclerView>(R.id.rv_styles).apply {
            // The list's own size does not depend on its content, so RecyclerView can skip a full
            // layout pass when items change.
            setHasFixedSize(true)
            // getDimensionPixelSize rounds to whole pixels and gives at least 1 for a non-zero
            // value, while getDimensionPixelOffset below truncates. Item decorations are applied
            // in the order they are added.
            this@SettingsSubSettingsFragment.resources.getDimensionPixelSize(R.dimen.settings_item_margin)
                .let { addItemDecoration(SettingsItemDividerDecoration(it, drawable!!)) }
            this@SettingsSubSettingsFragment.resources.getDimensionPixelOffset(R.dimen.settings_section_space)
                .let { addItemDecoration(SettingsSectionSpaceDecoration(it)) }
        }

        // The child list may be null and is passed to the adapter as it is.
        val adapter = SettingsAdapter(
            subsettingsVOs, this
        )
        recyclerView.setAdapter(adapter)

    }

    //endregion

    //region implement OnClickListener

    override fun onClickSettingsItem(settingsVO: SettingsVO) {

        //check if we have subsettings
        settingsVO.subsettingVOs?.let {

            // we have subsettings, lets navigate to this subsettings page by posting the new fragment
            val fragment = ViewstatesFactory.makeFragment(
                ViewstatesFactory.ViewstateType.SettingsSubsettings,
                pageProperties?.breadcrumb,
                settingsVO,
                settingsVO.subsettingVOs
            )
            // The same kind of fragment is built for the child level, so any depth of nesting
            // works by repeating this step, each time passing the current breadcrumb on.
            EventBus.getDefault().post(ReplaceFragmentEvent(fragment, TAG))

        } ?: run {

            // no subsettings? Lets perform the concrete action according to settings id
            when (settingsVO.id) {

                "privacy_data" -> {

                    // Only "privacy_data" and "privacy_tracking" lead anywhere; a leaf with any
                    // other id does nothing when tapped.
                    val fragment = ViewstatesFactory.makeFragment(
                        ViewstatesFactory.ViewstateType.SettingsPrivacyData,
                        pageProperties?.breadcrumb
                    )
                    EventBus.getDefault().post(ReplaceFragmentEvent(fragment, "SettingsPrivacy"))
                }

                "privacy_tracking" -> {

                    val fragment = ViewstatesFactory.makeFragment(
                        ViewstatesFactory.ViewstateType.SettingsPrivacyTracking,
                        pageProperties?.breadcrumb
                    )
                    EventBus.getDefault().post(ReplaceFragmentEvent(fragment, "TrackingOverview"))
                }
            }

        }
    }

    //endregion

    //region override methods

    override fun getNavigationBarTitle(context: Context): String? {
        // The title falls back in three steps: the string resource if set, else the literal title,
        // else the base class title. For example, a VO with no resource and title "Privacy" gives
        // "Privacy".
        return settingsVO?.titleStringResource?.let { context.getString(it) }
            ?: run { settingsVO?.title }
            ?: run { super.getNavigationBarTitle(context) }
    }

    //endregion

    companion object {

        const val TAG = "SubSettings"
        /**
         * Bundle key shared by newInstance and the settingsVO getter, so both must use this
         * constant.
         */
        const val ARG_SETTINGS_VO = "settingsVO"

        /**
         * Use this instead of the constructor so the arguments survive when the system recreates
         * the fragment. The page properties go under the literal key "pageProperties".
         */
        fun newInstance(pageProperties: PageProperties, settingsVO: SettingsVO): SettingsSubSettingsFragment {
            val fragment = SettingsSubSettingsFragment()
            val bundle = Bundle()
            bundle.putParcelable(
                "pageProperties",
                pageProperties
            )
            bundle.putParcelable(
                ARG_SETTINGS_VO,
                settingsVO
            )
            fragment.arguments = bundle
            return fragment
        }

    }

}

/*
 * Shows the settings sections from SettingsViewModel in a RecyclerView, with a logout button below
 * it. A tap on an item with subsettings posts a ReplaceFragmentEvent for a subsettings page, the
 * "fvv_cancellation" item opens a cancellation link, and any other item goes to
 * viewModel.navigateToScreen. The view model's click-action LiveData carries ids back here, and
 * navigateTo turns them into a store link, a version toast, a support link or a clear-history
 * dialog. Logout and clear-history each build the same confirmation layout in a fresh AlertDialog.
 * Debug switch items write straight to the injected settings repository.
 */
package de.alvenor.videoapp.settings.view.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import de.telbenor.helpers.AppHelper
import de.telbenor.helpers.ToastHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.command.auth.LogoutCommand
import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.Constants.ExternalUrl
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.navigation.ViewstatesFactory.ViewstateType
import de.alvenor.videoapp.settings.model.ISettingsRepository
import de.alvenor.videoapp.settings.model.vos.SettingsVO
import de.alvenor.videoapp.settings.view.adapters.SettingsSectionAdapter
import de.alvenor.videoapp.settings.view.adapters.SettingsSectionAdapter.OnClickListener
import de.alvenor.videoapp.settings.viewModel.SettingsViewModel

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent.inject

/**
 * SettingsOverviewFragment that shows a recyclerview with the sections
 * of Settings app
 */
class SettingsOverviewFragment : ABaseFragment(), OnClickListener {

    //region - FIELDS
    private val viewModel: SettingsViewModel by viewModel()
    /**
     * Resolved lazily through Koin on first access; in this class it is used only for debug item
     * toggles.
     */
    private val mSettingsRepository: ISettingsRepository by inject(ISettingsRepository::class.java)

    //endregion

    //region - LIFECYCLE
    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are registered here, not in onCreate, because viewLifecycleOwner exists only
        // once the view has been created.
        addObservers()
        initViews()
    }
    //endregion

    //region - INIT METHODS
    private fun initViews() {
        // RV Styles
        val rvStyles = requireView().findViewById<RecyclerView>(R.id.rv_styles)
        rvStyles.setHasFixedSize(true)
        val sectionVOs = viewModel.getSectionVOs()
        // When the view model returns null sections, no adapter is set and the list stays empty.
        rvStyles.adapter = if (sectionVOs != null)
            SettingsSectionAdapter(sectionVOs, this)
        else
            null

        // Logout Button
        val logoutButton = requireView().findViewById<Button>(R.id.logoutButton)
        logoutButton.setOnClickListener(logoutClickListener())
    }
    //endregion

    //region - UI Metods
    override fun onClickSettingsItem(settingsVO: SettingsVO) {
        // The subsettings check comes before the id check, so an item with a non-null but empty
        // subsettings list still opens a subsettings page.
        if (settingsVO.subsettingVOs != null) {
            // If pageProperties is null, the breadcrumb is passed as null.
            val fragment = ViewstatesFactory.makeFragment(ViewstateType.SettingsSubsettings, pageProperties?.breadcrumb, settingsVO, settingsVO.subsettingVOs!!)
            EventBus.getDefault().post(ReplaceFragmentEvent(fragment, "SubSettings"))
        } else {
            // This id is handled in the fragment itself rather than by the view model's screen
            // navigation.
            if (settingsVO.id == "fvv_cancellation")
                openFVVCancellationLink()
            else
                viewModel.navigateToScreen(context, settingsVO, pageProperties?.breadcrumb)
        }
    }

    override fun onClickSettingsDebugItem(settingsVO: SettingsVO, isChecked: Boolean) {
        // Stores the switch state under the item's id as its key.
        mSettingsRepository.setNotificationsValueForKey(settingsVO.id, isChecked)
    }

    private fun logoutClickListener(): View.OnClickListener {
        // Each tap builds a new dialog, so no dialog state is kept between taps.
        return View.OnClickListener { v ->
            v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

            // If the fragment is not attached to an activity, the tap only gives haptic feedback.
            activity?.let {
                val builder = AlertDialog.Builder(it, R.style.AlertDialogTheme)
                // Inflated with a null parent because the AlertDialog supplies the container
                // through setView.
                val view = layoutInflater.inflate(R.layout.view_confirmation_dialog, null)

                val titleText = view.findViewById<TextView>(R.id.titleTextView)
                val descriptionText = view.findViewById<TextView>(R.id.descriptionTextView)
                val positiveButton = view.findViewById<Button>(R.id.positiveButton)
                val negativeButton = view.findViewById<Button>(R.id.negativeButton)

                titleText.text = getString(R.string.settings_logout_alert_headline)
                descriptionText.text = getString(R.string.settings_logout_alert_message)
                positiveButton.text = getString(R.string.settings_logout_alert_positive_button)
                negativeButton.text = getString(R.string.settings_logout_alert_negative_button)

                builder.setView(view)

                val dialog: AlertDialog = builder.create()

                positiveButton.setOnClickListener {
                    // this.view is the fragment's view; the plain name view here refers to the
                    // inflated dialog layout.
                    this.view?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                    dialog?.dismiss()
                    // The dialog is dismissed before logout runs; requireContext throws if the
                    // fragment has been detached by then.
                    LogoutCommand(requireContext()).execute()
                }
                negativeButton.setOnClickListener {
                    this.view?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                    dialog?.dismiss()
                }

                dialog?.let {
                    it.show()
                }
            }
        }
    }

    override fun getNavigationBarTitle(mContext: Context): String? {
        // Reads the title from the passed context, so it works even when the fragment has no
        // context of its own.
        return mContext.getString(R.string.settings) ?: super.getNavigationBarTitle(mContext)
    }

    //endregion

    //region - Observer Methods
    private fun addObservers() {
        // Bound to the view lifecycle, so updates stop when the view is destroyed.
        viewModel.getSettingsItemClickAction().observe(viewLifecycleOwner, { stringResult ->
            stringResult.getContentIfNotHandled()?.let {
                // Navigation is skipped when the fragment is no longer added, because the handlers
                // below need an activity or context.
                if (isAdded)
                    navigateTo(it)
            }
        })
    }
    //endregion

    //region - Methods
    private fun navigateTo(id: String) {
        // Ids that match no branch are ignored.
        when (id) {
            "rate" -> showAppInStore()
            "version" -> showVersionNumber()
            "contact" -> activity?.let {
                viewModel.openYESupportLink(it)
            }
            "recent_search" -> showDeleteRecentSearchDialog()
        }
    }

    private fun showAppInStore() {
        try {
            // The PlayStore path is used as a format pattern with the package name as its
            // argument; a null context gives the text "null" as that argument.
            val url = String.format(ExternalUrl.PlayStore.path(), context?.packageName)
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (ignored: ActivityNotFoundException) { }
    }

    private fun openFVVCancellationLink() {
        // The fixed cancellation URL opens only when the view model reports false for the
        // subscription check.
        if (!viewModel.checkAndOpenGoogleSubscription(context, pageProperties?.breadcrumb)) {
            val url = ExternalUrl.FVVCancellation.path()
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    private fun showVersionNumber() {
        if (context == null)
            return
        // The app version is filled into the toast's string resource as its format argument.
        ToastHelper.showToastWithStringResource(context!!, R.string.toast_version, AppHelper.getAppVersion(context))
    }
    //endregion

    private fun showDeleteRecentSearchDialog() {
        // Gives haptic feedback on the fragment's own view, because this path has no tapped view
        // at hand.
        view?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        activity?.let {
            val builder = AlertDialog.Builder(it, R.style.AlertDialogTheme)
            val view = layoutInflater.inflate(R.layout.view_confirmation_dialog, null)

            val titleText = view.findViewById<TextView>(R.id.titleTextView)
            val descriptionText = view.findViewById<TextView>(R.id.descriptionTextView)
            val positiveButton = view.findViewById<Button>(R.id.positiveButton)
            val negativeButton = view.findViewById<Button>(R.id.negativeButton)
            val searchIcon = view.findViewById<ImageView>(R.id.imageView)

            titleText.text = getString(R.string.settings_dialog_clear_history_title)
            descriptionText.text = getString(R.string.settings_dialog_clear_history_body)
            positiveButton.text = getString(R.string.settings_dialog_clear_history_button_positive)
            negativeButton.text = getString(R.string.settings_dialog_clear_history_button_negative)
            // The confirmation layout is shared with the logout dialog; its icon is hidden only
            // for clear-history.
            searchIcon.visibility = View.GONE

            builder.setView(view)

            val dialog: AlertDialog = builder.create()

            positiveButton.setOnClickListener {
                this.view?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                dialog?.dismiss()
                // History is cleared only when the host is MainActivity and its searchBar is
                // non-null; otherwise confirming just closes the dialog.
                if (activity is MainActivity)
                    (activity as MainActivity).searchBar?.clearLocalSearchHistory()
            }
            negativeButton.setOnClickListener {
                this.view?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                dialog?.dismiss()
            }

            dialog?.let {
                it.show()
            }
        }
    }

    //region - COMPANION
    companion object {
        const val TAG = "SettingsSection"

        fun newInstance(pageProperties: PageProperties): SettingsOverviewFragment {
            val args = Bundle()
            // Stored in the arguments Bundle, so the properties survive the fragment being
            // recreated by the system.
            args.putParcelable("pageProperties", pageProperties)
            val fragment = SettingsOverviewFragment()
            fragment.arguments = args
            return fragment
        }
    }
    //endregion
}

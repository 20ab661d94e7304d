/*
 * Shows a settings screen where the user picks the app's presentation language from a German and
 * an English option. onViewCreated registers each option's radio button in a map keyed by language
 * code, then checks the one matching the view model's current language. Tapping an unchecked row
 * opens a confirmation dialog. Only its positive button leads to handleRadioButtonClicked, which
 * shows a blocking loading view, moves the check mark and, after a short delay, passes the new
 * Locale to the view model together with the Firestore service. The screen title is held in the
 * companion object, so all instances share it.
 */
package de.alvenor.videoapp.settings.view.details

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.activities.ABaseActivity
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.services.firestore.FirestoreService
import de.alvenor.videoapp.global.services.firestore.IFirestoreService
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.GenericAlertDialogHelper
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel

import java.util.ArrayList
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.java.KoinJavaComponent

class LanguageDetailsFragment : ABaseFragment() {
    companion object {
        const val TAG = "SettingsLanguage"

        fun newInstance(pageProperties: PageProperties): LanguageDetailsFragment {
            val fragment = LanguageDetailsFragment()
            val args = Bundle()
            args.putParcelable("pageProperties", pageProperties)
            fragment.arguments = args
            return fragment
        }

        /**
         * Builds the fragment through ViewstatesFactory and posts it on the default EventBus. By
         * default it posts a ReplaceFragmentEvent tagged with TAG; with asStandAloneInstance set
         * to true it posts a NavigateToFragmentEvent instead.
         */
        fun navToThis(
            currentNavigationStack: ArrayList<String>? = null,
            title: String?,
            asStandAloneInstance: Boolean = false
        ) {
            val languageDetailsFragment = ViewstatesFactory.makeFragment(
                ViewstatesFactory.ViewstateType.SettingsLanguage,
                currentNavigationStack
            )
            // The title is stored before the event is posted, so the new screen can read it. A
            // call with a null title clears any earlier one, and the base class title is shown
            // instead.
            screenTitle = title
            if (!asStandAloneInstance) {
                EventBus.getDefault().post(ReplaceFragmentEvent(languageDetailsFragment, TAG))
            } else {
                val event = NavigateToFragmentEvent(languageDetailsFragment, true, false)
                EventBus.getDefault().post(event)
            }
        }

        /**
         * Shared by every instance of this fragment and read only by getNavigationBarTitle.
         */
        var screenTitle: String? = null
    }

    private val viewModel: SettingsDetailsViewModel by lazy {
        getViewModel<SettingsDetailsViewModel>()
    }

    /**
     * Resolved on first access, which in the shown code happens inside the delayed block of
     * handleRadioButtonClicked. The injected interface instance is cast to the concrete
     * FirestoreService.
     */
    private val firestoreService: FirestoreService by lazy {
        KoinJavaComponent.inject<IFirestoreService>(IFirestoreService::class.java).value as FirestoreService
    }

    /**
     * Keys are language codes such as "de" and "en". Each button's tag holds the same code, which
     * handleRadioButtonClicked compares to decide which button stays checked.
     */
    private val radioButtons: MutableMap<String, RadioButton> = mutableMapOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_settings_detail_language, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRadioButton(view.findViewById(R.id.layoutItemDe), Locale.GERMAN.language, getString(R.string.text_german))
        setupRadioButton(view.findViewById(R.id.layoutItemEn), Locale.ENGLISH.language, getString(R.string.text_english))

        val presentationLanguage = viewModel.getPresentationLanguage(view.context)
        // If the current language matches neither key, for example "fr", the lookup yields null
        // and no button is checked.
        radioButtons[presentationLanguage.language]?.isChecked = true
    }

    private fun setupRadioButton(layoutItem: View, language: String, label: String) {
        layoutItem.findViewById<TextView>(R.id.titleLabel).text = label
        val radioButton: AppCompatRadioButton = layoutItem.findViewById(R.id.radioButton)
        radioButton.tag = language
        // The listener sits on the button's parent, so tapping anywhere in that container reacts,
        // not only the radio itself.
        val radioButtonContainer = radioButton.parent as View
        radioButtonContainer.setOnClickListener {
            it.performHapticFeedback(
                HapticFeedbackConstants.CONTEXT_CLICK
            )
            // The check runs in a posted task after the click is handled. A row that is already
            // checked opens no dialog, so choosing the current language does nothing.
            it.post { if (!radioButton.isChecked) showDialog(radioButton) }
        }
        radioButtons[language] = radioButton
    }

    private fun handleRadioButtonClicked(selectedRadioButton: RadioButton) {
        // The dialog callback can arrive after the fragment was removed or while its activity is
        // finishing. In those cases nothing is changed.
        if (!this.isAdded) return
        if (activity == null || requireActivity().isFinishing) return
        setLoadingVisibility(true)
        // Compares tags so that exactly one button, the one with the selected code, ends up
        // checked, as in a radio group.
        for (radioButton in radioButtons.values) {
            radioButton.isChecked = radioButton.tag == selectedRadioButton.tag
        }
        // Add delay so user can see updated state with checked button right away
        selectedRadioButton.postDelayed({
            // Runs 400 ms after the check update. If the activity is not an ABaseActivity, the
            // safe cast passes null to the view model.
            viewModel.setPresentationLanguage(
                activity as? ABaseActivity,
                Locale(selectedRadioButton.tag as String), firestoreService
            )
            Log.d(TAG, "${selectedRadioButton.tag} is selected")
        }, 400)
    }

    /**
     * Looks the loading view up in the current view on each call. When the fragment has no view,
     * the safe calls make this a no-op.
     */
    private fun setLoadingVisibility(isLoading: Boolean) {
        val loadingView = view?.findViewById<LoadingDisplayView>(R.id.view_blocking)
        if (isLoading) {
            loadingView?.visibility = View.VISIBLE
            loadingView?.setLoading(true)
        } else {
            loadingView?.visibility = View.GONE
            loadingView?.setLoading(false)
        }
    }

    private fun showDialog(selectedRadioButton: RadioButton) {
        // The listener overrides only onPositiveClicked. Dismissing the dialog or pressing the
        // negative button leaves every button unchanged.
        GenericAlertDialogHelper.showGenericDialog(
            this.requireContext(),
            getString(R.string.settings_dialog_language_change_title),
            null,
            getString(R.string.settings_dialog_language_change_description),
            getString(R.string.settings_dialog_language_change_positive_button),
            getString(R.string.settings_dialog_language_change_negative_button),
            object : GenericAlertDialogHelper.GenericDialogListener {

                override fun onPositiveClicked() {
                    if (this@LanguageDetailsFragment.isAdded) {
                        // Posting defers the change until the dialog callback has returned.
                        selectedRadioButton.post { handleRadioButtonClicked(selectedRadioButton) }
                    }
                }
            },
            false
        )
    }

    override fun getNavigationBarTitle(context: Context): String? {
        // Uses the shared companion title when one was set, otherwise the base class title.
        return screenTitle ?: super.getNavigationBarTitle(context)
    }
}

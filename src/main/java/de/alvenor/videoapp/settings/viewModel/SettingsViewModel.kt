/*
 * Turns a tapped settings entry into navigation. Known ids open their detail screen through the
 * target fragment's static navToThis, with the breadcrumb and a title built from a string resource
 * in SettingsDetailsUseCase. Any other id is posted on a LiveData for the observing view to
 * handle. Subscription checks and the section list come from SettingsUseCase.
 */
package de.alvenor.videoapp.settings.viewModel

import android.app.Activity
import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.global.util.SingleLiveDataEvent
import de.alvenor.videoapp.googlefit.GoogleFitSettingsDetailFragment
import de.alvenor.videoapp.settings.domain.SettingsDetailsUseCase
import de.alvenor.videoapp.settings.domain.SettingsUseCase
import de.alvenor.videoapp.settings.model.vos.SettingsSectionVO
import de.alvenor.videoapp.settings.model.vos.SettingsVO
import de.alvenor.videoapp.settings.view.details.ImprintFragment
import de.alvenor.videoapp.settings.view.details.LanguageDetailsFragment
import de.alvenor.videoapp.settings.view.details.NotificationsDetailsFragment
import de.alvenor.videoapp.settings.view.details.ProfileDetailsFragment
import de.alvenor.videoapp.settings.view.details.TermsAndConditionsFragment
import de.alvenor.videoapp.settings.view.details.YogaPassFragment

class SettingsViewModel(
    private val settingsUseCase: SettingsUseCase,
    private val settingsDetailsUseCase: SettingsDetailsUseCase
) : BaseViewModel() {

    /**
     * Private mutable source behind the read-only LiveData below, so only this class can post ids.
     * Each id is wrapped in a SingleLiveDataEvent.
     */
    private val settingsIdSingleEventLiveData = MutableLiveData<SingleLiveDataEvent<String?>>()
    fun getSettingsItemClickAction(): LiveData<SingleLiveDataEvent<String?>> =
        settingsIdSingleEventLiveData

    fun getUserEmail(): String? {
        return settingsUseCase.getUserEmail()
    }

    fun getSectionVOs(): List<SettingsSectionVO> {
        return settingsUseCase.sectionVOs
    }

    fun openYESupportLink(activity: Activity) {
        settingsDetailsUseCase.openYESupportLink(activity)
    }

    /**
     * When the user has a Google subscription, this opens the subscription screen and returns
     * true. Otherwise it does nothing and returns false, so the caller can choose another path.
     */
    fun checkAndOpenGoogleSubscription(context: Context?, pagePropertiesBreadCrumb: ArrayList<String>?): Boolean {
        return if (settingsUseCase.isGoogleSubscription()) {
            showYogaPassScreen(context, pagePropertiesBreadCrumb)
            true
        } else {
            false
        }
    }

    fun navigateToScreen(
        context: Context?,
        settingsVO: SettingsVO,
        pagePropertiesBreadCrumb: ArrayList<String>?
    ) {
        // In each branch the title is null when the context is null or the use case has no string
        // resource. For example, the "profile" branch gets a null title when the context is null.
        when (settingsVO.id) {
            "google_fit" -> GoogleFitSettingsDetailFragment.navToThis(
                pagePropertiesBreadCrumb,
                settingsDetailsUseCase.getGoogleFitData().titleStringResource?.let {
                    // The resource id is resolved only when a context is available.
                    context?.getString(
                        it
                    )
                }
            )

            "language" -> LanguageDetailsFragment.navToThis(
                pagePropertiesBreadCrumb,
                settingsDetailsUseCase.getLanguageData().titleStringResource?.let {
                    context?.getString(
                        it
                    )
                }
            )

            "profile" -> ProfileDetailsFragment.navToThis(
                pagePropertiesBreadCrumb,
                settingsDetailsUseCase.getProfileData().titleStringResource?.let {
                    context?.getString(
                        it
                    )
                }
            )

            "abo" -> showYogaPassScreen(context, pagePropertiesBreadCrumb)
            "agb" -> TermsAndConditionsFragment.navToThis(
                pagePropertiesBreadCrumb,
                settingsDetailsUseCase.getTermsAndConditionsData().titleStringResource?.let {
                    context?.getString(
                        it
                    )
                }
            )

            "notifications" -> NotificationsDetailsFragment.navToThis(
                pagePropertiesBreadCrumb,
                settingsDetailsUseCase.getNotificationsData().titleStringResource?.let {
                    context?.getString(
                        it
                    )
                }
            )

            "imprint" -> ImprintFragment.navToThis(
                pagePropertiesBreadCrumb,
                settingsDetailsUseCase.getImprintsData().titleStringResource?.let {
                    context?.getString(
                        it
                    )
                }
            )

            else -> settingsIdSingleEventLiveData.postValue(SingleLiveDataEvent(settingsVO.id))
        }
    }

    /**
     * The title comes from the subscription entry's string resource, resolved the same way as in
     * navigateToScreen.
     */
    private fun showYogaPassScreen(context: Context?, pagePropertiesBreadCrumb: ArrayList<String>?) {
        YogaPassFragment.navToThis(
            pagePropertiesBreadCrumb,
            settingsDetailsUseCase.getAboData().titleStringResource?.let {
                context?.getString(
                    it
                )
            }
        )
    }
}

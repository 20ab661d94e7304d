/*
 * Exposes settings detail data to the fragments by passing every call straight on to a
 * SettingsDetailsUseCase. Each property getter queries the use case again on every read, so
 * nothing is cached here and values follow the use case's current state. The static page loaders
 * first look up the current presentation language and fetch the page in that language as a Bolts
 * Task.
 */
package de.alvenor.videoapp.settings.viewModel

import android.app.Activity
import android.content.Context

import bolts.Task

import de.alvenor.videoapp.auth.vo.SessionVo
import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.global.model.vo.StaticPageVO
import de.alvenor.videoapp.global.services.firestore.FirestoreService
import de.alvenor.videoapp.settings.domain.SettingsDetailsUseCase

import java.util.Locale

/**
 * ViewModel for the Fragments according to the MVVM architecture.
 *
 * @param settingsDetailUseCase Reference to the UseCase *Settings
 */
class SettingsDetailsViewModel(
    private val settingsDetailUseCase: SettingsDetailsUseCase
) : BaseViewModel() {

    //region #### properties ####

    val imprintsDataTitleRes: Int?
        get() = settingsDetailUseCase.getImprintsData().titleStringResource

    /**
     * Null when the use case gives no string resource for this entry; callers must then pick
     * another title.
     */
    val privacyDataTitleRes: Int?
        get() = settingsDetailUseCase.getPrivacyData().titleStringResource

    val agbDataTitleRes: Int?
        get() = settingsDetailUseCase.getTermsAndConditionsData().titleStringResource

    val aboDataTitleRes: Int?
        get() = settingsDetailUseCase.getAboData().titleStringResource

    val notificationsTitleRes: Int?
        get() = settingsDetailUseCase.getNotificationsData().titleStringResource

    val profileTitleRes: Int?
        get() = settingsDetailUseCase.getProfileData().titleStringResource

    val hasValidAbo: Boolean
        get() = settingsDetailUseCase.getHasValidAbo()

    val sessionData: SessionVo?
        get() = settingsDetailUseCase.getSessionData()

    /**
     * The static page methods below also go through this, so changing the language changes which
     * pages they load.
     */
    fun getPresentationLanguage(context: Context): Locale {
        return settingsDetailUseCase.getPresentationLanguage(context)
    }

    /**
     * The Activity may be null; it is passed on unchanged together with the FirestoreService.
     */
    fun setPresentationLanguage(context: Activity?, language: Locale, firestoreService: FirestoreService) {
        settingsDetailUseCase.setPresentationLanguage(context, language, firestoreService)
    }

    //endregion

    fun getImprintStaticPageVo(context: Context): Task<StaticPageVO> {
        // The locale is read at call time, so a page requested after a language switch is loaded
        // in the new language.
        return settingsDetailUseCase.getImprintStaticPageVo(context, getPresentationLanguage(context))
    }

    fun getPrivacyStaticPageVo(context: Context): Task<StaticPageVO> {
        return settingsDetailUseCase.getPrivacyStaticPageVo(context, getPresentationLanguage(context))
    }

    fun getTermsStaticPageVo(context: Context): Task<StaticPageVO> {
        return settingsDetailUseCase.getTermsStaticPageVo(context, getPresentationLanguage(context))
    }

    /**
     * Reads the flag that setPersistentNotificationVideo below writes through the same use case.
     */
    fun getPersistentNotificationVideo() = settingsDetailUseCase.getPersistedNotificationVideo()

    fun setPersistentNotificationVideo(isChecked: Boolean) {
        settingsDetailUseCase.setPersistedNotificationVideo(isChecked)
    }

}

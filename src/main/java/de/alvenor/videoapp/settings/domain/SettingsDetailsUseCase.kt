/*
 * Serves the settings detail screens. It looks up settings entries by fixed ids, reads and writes
 * the push notification toggle, and loads the legal pages in German or English. It also exposes
 * session facts, switches the presentation language and opens an external support link. The toggle
 * uses the same key and default of true that the push model reads in setup to choose subscribing
 * or unsubscribing.
 */
package de.alvenor.videoapp.settings.domain

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import bolts.Task

import de.telbenor.helpers.AppHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.auth.vo.SessionVo
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.model.vo.StaticPageVO
import de.alvenor.videoapp.global.services.firestore.FirestoreService
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.settings.model.ISettingsRepository
import de.alvenor.videoapp.settings.model.vos.SettingsVO

import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.Locale

/**
 * This UseCase manages interactions between settings details UI and data layer
 */
class SettingsDetailsUseCase(
    private val mSessionModel: ISessionModel,
    private val mSettingsRepository: ISettingsRepository,
    private val internationalisationManager: InternationalizationManager
) {

    fun getGoogleFitData(): SettingsVO {
        return getSettingsVOById("google_fit")
    }

    fun getImprintsData(): SettingsVO {
        return getSettingsVOById("imprint")
    }

    fun getPrivacyData(): SettingsVO {
        return getSettingsVOById("privacy_data")
    }

    fun getTermsAndConditionsData(): SettingsVO {
        return getSettingsVOById("agb")
    }

    fun getPersistedNotificationVideo(): Boolean {
        return mSettingsRepository.getNotificationsValueForKey("ye_settings_push_notification_enabled", true)
    }

    /**
     * Only persists the choice; the topic subscription follows it the next time the push model's
     * setup runs.
     */
    fun setPersistedNotificationVideo(isChecked: Boolean) {
        mSettingsRepository.setNotificationsValueForKey("ye_settings_push_notification_enabled", isChecked)
    }

    /**
     * Locale.GERMAN carries only the language, and Locale equality also compares country, so a
     * bare "de" locale gets the German page while Locale("de", "DE") or any other locale gets the
     * English one. The same rule holds for the privacy and terms pages below.
     */
    fun getImprintStaticPageVo(context: Context?, locale: Locale): Task<StaticPageVO> {
        return if (locale == Locale.GERMAN) mSettingsRepository.getImprint(context) else mSettingsRepository.getImprintEn(
            context
        )
    }

    fun getPrivacyStaticPageVo(context: Context?, locale: Locale): Task<StaticPageVO> {
        return if (locale == Locale.GERMAN) mSettingsRepository.getPrivacy(context) else mSettingsRepository.getPrivacyEn(
            context
        )
    }

    fun getTermsStaticPageVo(context: Context?, locale: Locale): Task<StaticPageVO> {
        return if (locale == Locale.GERMAN) mSettingsRepository.getTerms(context) else mSettingsRepository.getTermsEn(
            context
        )
    }

    fun getAboData(): SettingsVO {
        return getSettingsVOById("abo")
    }

    fun getNotificationsData(): SettingsVO {
        return getSettingsVOById("notifications")
    }

    fun getLanguageData(): SettingsVO {
        return getSettingsVOById("language")
    }

    fun getProfileData(): SettingsVO {
        return getSettingsVOById("profile")
    }

    fun getHasValidAbo(): Boolean {
        return mSessionModel.hasValidAbo()
    }

    fun getSessionData(): SessionVo? {
        return mSessionModel.sessionData
    }

    private fun getSettingsVOById(dataId: String): SettingsVO {
        return mSettingsRepository.getSettingsVOById(dataId)
    }

    /**
     * The target locale is derived from the context together with the current session data, which
     * may be null.
     */
    fun getPresentationLanguage(activity: Context): Locale {
        return internationalisationManager.getTargetPresentationLocale(activity, mSessionModel.sessionData)
    }

    /**
     * A null activity is silently ignored; otherwise the locale change is delegated with both
     * flags set to true.
     */
    fun setPresentationLanguage(activity: Activity?, language: Locale, firestoreService: FirestoreService) {
        if (activity == null) return

        internationalisationManager.setLocale(activity, language, true,true, firestoreService)
    }

    fun openYESupportLink(context: Context) {
        val version: Int = AppHelper.getVersionCode(context)
        val versionName: String? = AppHelper.getVersionName(context)
        // Fills the platform_details format with the OS release, the version code and the version
        // name. For example, it yields something like the release "13", code 42 and name "1.4.0"
        // in that order.
        val externalUrl = String.format(context.getString(R.string.platform_details), Build.VERSION.RELEASE, version, versionName)
        // Encodes with the default charset's name so the text can sit inside a URL query.
        val urlEncoded = URLEncoder.encode(externalUrl, Charset.defaultCharset().displayName())
        val localeFromContext = InternationalizationManager.getLocaleFromContext(context)

        // If the context yields no locale, there is no url to open.
        val url = localeFromContext?.let { Constants.ExternalUrl.YESupport.pathWithLocale(it) }
            ?.let { String.format(it, urlEncoded) } ?: return

        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Starting an activity from a non-Activity context such as the application context
        // requires FLAG_ACTIVITY_NEW_TASK, else Android rejects the call.
        if (context is Activity == false) {
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(viewIntent)
    }
}

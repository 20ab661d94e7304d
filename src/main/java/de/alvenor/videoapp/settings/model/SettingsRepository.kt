/*
 * Builds and serves the settings screen's menu, loads static text pages from the API, and reads
 * and writes notification switches. init() fills an id-to-setting map and three ordered sections;
 * getSectionVOs() and getVoWithPath() run it lazily when their field is still null. Page getters
 * all go through getVoWithPath(), which checks connectivity, sends a GET, parses the reply and
 * completes a Bolts task. Notification values go straight to PersistentDataUtil and do not depend
 * on init().
 */
package de.alvenor.videoapp.settings.model

import android.content.Context

import bolts.Task
import bolts.TaskCompletionSource

import de.alvenor.videoapp.global.services.ApiRequestService
import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.model.parser.StaticPageParser
import de.alvenor.videoapp.global.model.vo.StaticPageVO
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.settings.model.vos.SettingsSectionVO
import de.alvenor.videoapp.settings.model.vos.SettingsVO

class SettingsRepository constructor(
        private val mApiRequestService: IApiRequestService,
        private val mPersistentDataUtil: PersistentDataUtil,
        private val mConnectivityModel: IConnectivityModel) : ISettingsRepository {

    /**
     * Null until init() runs; getSectionVOs() uses that null as its "not yet built" check.
     */
    private var settingsSectionVOS: ArrayList<SettingsSectionVO>? = null
    /**
     * Null until init(); afterwards it holds parsed static pages keyed by API path.
     */
    private var mStaticPageVOs: HashMap<String, StaticPageVO>? = null

    /**
     * Empty until init() runs, so getSettingsVOById() only works after init() or getSectionVOs()
     * has been called.
     */
    private val mSettingsMap = HashMap<String, SettingsVO>()

    /**
     * Each setting is stored in mSettingsMap under the same id string passed to its constructor.
     * Calling it again replaces both collections and empties the page map.
     */
    fun init() {
        // The profile entries pass two positional false flags, while the later entries use named
        // arguments.
        val profileVO = SettingsVO("profile", R.string.settings_section_my_profile_data, false, false)
        mSettingsMap["profile"] = profileVO
        val myProfileYogaPass = SettingsVO("abo", R.string.settings_section_my_profile_yogapass, false, false)
        mSettingsMap["abo"] = myProfileYogaPass


        // The account section lists the profile entry first, then the subscription entry.
        val profileItems = listOf(profileVO, myProfileYogaPass)


        val myProfileSection = SettingsSectionVO(R.string.settings_section_my_konto, profileItems)

        val notificationsVO = SettingsVO("notifications", R.string.settings_section_alvenor_notifications, isDebugSetting = false)
        mSettingsMap["notifications"] = notificationsVO
        val languageVO = SettingsVO("language", R.string.settings_section_alvenor_language, isDebugSetting = false)
        mSettingsMap["language"] = languageVO
        val googleFitVO = SettingsVO("google_fit", R.string.settings_section_alvenor_google_fit, isDebugSetting = false)
        mSettingsMap["google_fit"] = googleFitVO
        val rateVO = SettingsVO("rate", R.string.settings_section_alvenor_rate, isDebugSetting = false)
        mSettingsMap["rate"] = rateVO
        // Version and recent-search are the only entries built with isOnlyButton = true.
        val versionVO = SettingsVO("version", R.string.settings_section_alvenor_version, isDebugSetting = false, isOnlyButton = true)
        mSettingsMap["version"] = versionVO
        val recentSearchVO = SettingsVO("recent_search", R.string.settings_section_alvenor_recent_search, isDebugSetting = false, isOnlyButton = true)
        mSettingsMap["recent_search"] = recentSearchVO

        val ourAppItems = listOf(notificationsVO,
                languageVO,
                googleFitVO,
                rateVO,
                versionVO,
                recentSearchVO)

        val ourAppSection = SettingsSectionVO(R.string.settings_section_alvenor, ourAppItems)


        val contactVO = SettingsVO("contact", R.string.settings_section_alvenor_contact, isDebugSetting = false)
        mSettingsMap["contact"] = contactVO
        val termsVO = SettingsVO("agb", R.string.settings_section_alvenor_terms, isDebugSetting = false)
        mSettingsMap["agb"] = termsVO
        val privacyDataVO = SettingsVO("privacy_data", R.string.settings_section_alvenor_privacy_data, isDebugSetting = false)
        mSettingsMap["privacy_data"] = privacyDataVO
        val privacyTrackingVO = SettingsVO("privacy_tracking", R.string.settings_section_alvenor_privacy_tracking, isDebugSetting = false)
        mSettingsMap["privacy_tracking"] = privacyTrackingVO

        // The two privacy children are registered in mSettingsMap so they can be looked up by id,
        // but they appear in the sections only as sub-settings of the privacy entry.
        val privacyItems: ArrayList<SettingsVO> = ArrayList(listOf(privacyDataVO, privacyTrackingVO))
        val privacyVO = SettingsVO("privacy", R.string.settings_section_alvenor_privacy, isDebugSetting = false, subsettingVOs = privacyItems)
        mSettingsMap["privacy"] = privacyVO

        val imprintVO = SettingsVO("imprint", R.string.settings_section_alvenor_imprint, isDebugSetting = false)
        mSettingsMap["imprint"] = imprintVO
        val fvvCancellationVO = SettingsVO("fvv_cancellation", R.string.settings_section_alvenor_fvv_cancellation, isDebugSetting = false)
        mSettingsMap["fvv_cancellation"] = fvvCancellationVO


        val generalItems = listOf(contactVO,
                termsVO,
                privacyVO,
                imprintVO,
                fvvCancellationVO)

        val generalSection = SettingsSectionVO(R.string.settings_section_common, generalItems)


        // The section order here is the order getSectionVOs() returns: account, app, general.
        settingsSectionVOS = arrayListOf(myProfileSection, ourAppSection, generalSection)

        mStaticPageVOs = HashMap()
    }

    override fun loadPersistentData() {

    }

    /**
     * Runs persistData() on the Bolts background executor; the Callable must return a value, hence
     * null, and the caller gets no task to wait on.
     */
    override fun persistDataInBackground() {
        Task.callInBackground {
            persistData()
            null
        }
    }

    override fun persistData() {

    }

    override fun getPrivacy(context: Context): Task<StaticPageVO> {
        return getVoWithPath(context, Constants.APIPath.SettingsPrivacy)
    }

    override fun getTerms(context: Context): Task<StaticPageVO> {
        return getVoWithPath(context, Constants.APIPath.SettingsTerms)
    }

    override fun getImprint(context: Context): Task<StaticPageVO> {
        return getVoWithPath(context, Constants.APIPath.SettingsImprint)
    }

    override fun getPrivacyEn(context: Context): Task<StaticPageVO> {
        return getVoWithPath(context, Constants.APIPath.SettingsPrivacyEn)
    }

    override fun getTermsEn(context: Context): Task<StaticPageVO> {
        return getVoWithPath(context, Constants.APIPath.SettingsTermsEn)
    }

    override fun getImprintEn(context: Context): Task<StaticPageVO> {
        return getVoWithPath(context, Constants.APIPath.SettingsImprintEn)
    }


    /**
     * Builds the sections on first use, so the non-null assertion below holds after init() has
     * run.
     */
    override fun getSectionVOs(): MutableList<SettingsSectionVO> {
        if (settingsSectionVOS == null)
            init()
        return settingsSectionVOS!!
    }

    /**
     * Throws a NullPointerException for an id that init() did not register, or when init() has not
     * run yet.
     */
    override fun getSettingsVOById(id: String): SettingsVO {
        return mSettingsMap[id]!!

    }

    override fun getNotificationsValueForKey(key: String, defaultValue: Boolean): Boolean {
        return mPersistentDataUtil.loadBoolForKeyAndDefaultValue(key, defaultValue)
    }

    /**
     * PersistentDataUtil takes the value first and the key second, the reverse of this method's
     * parameters.
     */
    override fun setNotificationsValueForKey(key: String, value: Boolean) {
        mPersistentDataUtil.storeBoolWithKey(value, key)
    }

    /**
     * Offline, the returned task fails at once with the localized no-internet message and no
     * request is sent.
     */
    private fun getVoWithPath(context: Context, apiPath: Constants.APIPath): Task<StaticPageVO> {
        if (mStaticPageVOs == null)
            init()
        val taskCompletionSource = TaskCompletionSource<StaticPageVO>()
        if (!mConnectivityModel.isConnected()) {
            taskCompletionSource.setError(Exception(context.getString(R.string.error_no_internet_message)))
        } else {
            // continueWithTask flattens the returned completion-source task, so callers see the
            // parsed page or the request's error.
            return mApiRequestService.request(apiPath.path(), ApiRequestService.Method.GET, null).continueWithTask { task ->
                if (task.isFaulted) {
                    taskCompletionSource.setError(task.error)
                } else {
                    val parser = StaticPageParser()
                    val vo = parser.parse(task.result)
                    // Only the first parsed page for a path is stored; later fetches for that path
                    // do not replace it.
                    if (mStaticPageVOs != null && mStaticPageVOs?.get(apiPath.path()) == null) {
                        mStaticPageVOs?.put(apiPath.path(), vo)
                        persistData()
                    }
                    taskCompletionSource.setResult(vo)
                }
                taskCompletionSource.task
            }
        }
        return taskCompletionSource.task
    }
}

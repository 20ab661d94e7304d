/*
 * Chooses the app's display language and applies it. getTargetPresentationLocale ranks three
 * sources: the session's locale, a language stored in shared preferences, and the current
 * configuration. initialiseAppLanguage and handleSessionLocaleUpdated pass the chosen language to
 * setLocale. setLocale can first wait for a backend update. It then stores the language, changes
 * the default locale and configuration, and may restart the whole process. The
 * isLanguageChangeInProgress flag is shared between setLocale and initialiseAppLanguage, so that
 * startup initialisation does not run while a backend-synced change is pending.
 */
package de.alvenor.videoapp.global.services.i18n

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log

import bolts.Task

import de.alvenor.videoapp.R
import de.alvenor.videoapp.AlveNorKotlinApplication
import de.alvenor.videoapp.auth.vo.SessionVo
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.command.auth.UpdateUserInformationCommand
import de.alvenor.videoapp.global.helper.AppConfig
import de.alvenor.videoapp.global.helper.CrashlyticsLogger
import de.alvenor.videoapp.global.helper.PersistentDataUtil
import de.alvenor.videoapp.global.services.firestore.FirestoreService
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.GenericAlertDialogHelper

import java.util.Locale

import kotlin.system.exitProcess

class InternationalizationManager {

    /**
     * Set when setLocale starts a change and cleared on every path that does not end the process.
     * It is read only by initialiseAppLanguage.
     */
    private var isLanguageChangeInProgress = false

    fun setLocale(
        activity: Activity,
        targetLocale: Locale,
        shouldRecreateActivity: Boolean,
        shouldSyncWithBackend: Boolean,
        firestoreDb: FirestoreService,
        updateUserInformationCommand: UpdateUserInformationCommand =
            UpdateUserInformationCommand(context = activity, locale = targetLocale.language)
    ) {
        // Only the language part is compared. A change of country alone, such as en-US to en-GB,
        // does nothing here.
        if (getApplicationLocale(activity).language != targetLocale.language) {
            isLanguageChangeInProgress = true
            // Storing the language and restarting are wrapped together, so they can run at once or
            // only after the backend confirms the change.
            val task = Runnable {
                updateLanguage(activity, targetLocale)
                if (shouldRecreateActivity) {
                    restartEntireApp(activity, firestoreDb)
                }
            }

            if (shouldSyncWithBackend) {
                try {
                    // execute may throw synchronously. That case is handled by the catch below,
                    // which shows a generic error dialog.
                    val commandTask = updateUserInformationCommand.execute()
                    // Wait for the backend update, but give up after 30 seconds
                    Task.whenAny(listOf(commandTask, Task.delay(30_000L)))
                        .continueWith {
                            // Cleared before branching, so a later call can go ahead whatever the
                            // outcome.
                            isLanguageChangeInProgress = false
                            when {
                                // whenAny finishes with whichever task ends first. If the
                                // 30-second delay wins, commandTask is still incomplete, the
                                // forced-logout message is shown and the language is left
                                // unchanged.
                                commandTask.isFaulted -> this.notifyUser(activity, commandTask.error.message)
                                !commandTask.isCompleted -> {
                                    this.notifyUser(activity, activity.getString(R.string.forced_logout_error_text))
                                }
                                else -> activity.runOnUiThread(task)
                            }
                        }
                } catch (e: Exception) {
                    this.notifyUser(activity, null)
                    CrashlyticsLogger.reportToCrashlyticsNow(TAG, e.message ?: "")
                    isLanguageChangeInProgress = false
                }
            } else if (shouldRecreateActivity) {
                // When a restart happens, the process ends inside this call, so the reset on the
                // next line is reached only if it does not.
                task.run()
                isLanguageChangeInProgress = false
            } else {
                // The context returned by updateBaseContextLocale is discarded here. Only the
                // stored preference, the default locale and the resources configuration change.
                updateLanguage(activity, targetLocale)
                isLanguageChangeInProgress = false
            }
        }
    }

    private fun updateLanguage(activity: Activity, targetLocale: Locale) {
        // Stored first, so a restarted process can read it back through getUserPreferredLocale.
        activity.storeUserPreferredLocale(targetLocale.language)
        updateBaseContextLocale(activity, targetLocale)
        Log.d(TAG, "presentation language set: language: ${targetLocale.language}")
    }

    internal fun notifyUser(activity: Activity, message: String?) {
        activity.runOnUiThread {
            GenericAlertDialogHelper.showErrorAlertDialog(activity, message)
        }
    }

    private fun restartEntireApp(activity: Activity, firestoreDb: FirestoreService) {
        // The white foreground and the disabled fragment animations mask the teardown. The
        // launcher activity is started in a fresh task before the process is killed.
        firestoreDb.clearPersistenceWithCache()
        (activity as? MainActivity)?.rootView?.foreground = ColorDrawable(Color.WHITE)
        (activity as? MainActivity)?.mNavigationHandler?.disableFragmentAnimation = true
        (activity.applicationContext as AlveNorKotlinApplication).initializeKoin()
        val packageManager: PackageManager = activity.packageManager
        val launchIntent: Intent? = packageManager.getLaunchIntentForPackage(activity.packageName)

        activity.startActivity(Intent.makeRestartActivityTask(launchIntent?.component))
        Process.killProcess(Process.myPid())
        exitProcess(0)
    }

    /**
     * Example: the app shows "en", the session says "de" and "fr" is stored, so "de" wins. If the
     * session also says "en", the stored "fr" wins. If both match "en", the current language is
     * kept.
     */
    fun getTargetPresentationLocale(context: Context, sessionVo: SessionVo?): Locale {
        val backendUserLocale = getBackendUserLocale(sessionVo)
        val userPreferredLocale = context.getUserPreferredLocale()
        val fallbackLocale = getFallbackLocale()
        val applicationLocale = getApplicationLocale(context)

        val (language, source) = when {
            backendUserLocale?.language != null && applicationLocale.language != backendUserLocale.language -> {
                backendUserLocale.language to "backendUserLanguage"
            }

            userPreferredLocale?.language != null && applicationLocale.language != userPreferredLocale.language -> {
                userPreferredLocale.language to "locallyPersistedAppLanguage"
            }

            applicationLocale.language != null -> {
                applicationLocale.language to "defaultLanguage"
            }

            else -> {
                fallbackLocale.language to "defaultLanguage"
            }
        }

        return Locale(language).also {
            Log.d(TAG, "presentation language get: language: ${it.language}, Source: $source")
        }
    }

    private fun Context.getUserPreferredLocale(): Locale? {
        // Blank stored values count as absent, so the caller falls through to the next source.
        return this.getSharedPreferences(PersistentDataUtil.SETTING_FILE, Context.MODE_PRIVATE)
            .getString("SETTING_LANGUAGE", null)?.takeIf { it.isNotBlank() }?.let { Locale(it) }
    }

    private fun Context.storeUserPreferredLocale(targetLanguage: String?) {
        this.getSharedPreferences(PersistentDataUtil.SETTING_FILE, Context.MODE_PRIVATE)
            .edit().apply {
                putString("SETTING_LANGUAGE", targetLanguage)
                // commit writes synchronously, so the value is saved before restartEntireApp can
                // kill the process.
                commit()
            }
    }

    fun clearUserPreferredLocale(context: Context?) {
        // Passing null to putString removes the key, so getUserPreferredLocale then returns null.
        context?.storeUserPreferredLocale(null)
    }

    private fun getApplicationLocale(context: Context): Locale = getLocaleFromContext(context)

    private fun getFallbackLocale(): Locale = Locale(AppConfig.fallBackLanguageLocale.language)

    private fun getBackendUserLocale(sessionVo: SessionVo?): Locale? =
        sessionVo?.locale?.let { Locale(it) }

    fun updateBaseContextLocale(context: Context, targetLocale: Locale): Context {
        // Changes the JVM default and mutates the resources' configuration object in place. The
        // returned context reflects the locale only for callers that use it.
        Locale.setDefault(targetLocale)
        val configuration = context.resources.configuration
        configuration.setLocale(targetLocale)
        return context.createConfigurationContext(configuration)
    }

    fun initialiseAppLanguage(
        activity: Activity,
        sessionVo: SessionVo?,
        firestoreDb: FirestoreService
    ) {
        // Skipped while a backend-synced change is waiting, so a restart cannot overtake it.
        if (!isLanguageChangeInProgress) {
            setLocale(
                activity = activity,
                targetLocale = getTargetPresentationLocale(activity, sessionVo),
                shouldRecreateActivity = true,
                shouldSyncWithBackend = false,
                firestoreDb = firestoreDb
            )
        }
    }

    fun handleSessionLocaleUpdated(
        activity: Activity,
        sessionData: SessionVo,
        firestoreDb: FirestoreService,
        handler: Handler = Handler(Looper.getMainLooper())
    ) {
        // The session locale is used directly, without the ranking in getTargetPresentationLocale.
        // setLocale still ignores it if the language already matches.
        sessionData.locale?.let {
            setLocale(
                activity = activity,
                targetLocale = Locale(it),
                shouldRecreateActivity = true,
                shouldSyncWithBackend = false,
                firestoreDb = firestoreDb
            )
        }
    }

    companion object {
        const val TAG = "InternationalizationManager"

        fun getLocaleFromContext(context: Context): Locale {
            // From API 24 (N) on, the first entry of the locale list is used; older versions read
            // the single locale field.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) context.resources.configuration.locales.get(0) else context.resources.configuration.locale
        }
    }
}

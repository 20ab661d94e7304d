/*
 * Registers and unregisters this device for push notifications with the backend and with a
 * Firebase topic. Both public calls first build a request body from the Firebase Installations
 * token in getParams. They then POST it to the device add or remove path. After that, setup
 * subscribes to or unsubscribes from the videos topic according to the stored notification
 * setting, while logout always unsubscribes. The singleton resolves its API and settings
 * dependencies lazily through Koin, so Koin must be started before either call.
 */
package de.alvenor.videoapp.pushNotifications.models

import bolts.Task
import bolts.TaskCompletionSource

import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging

import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.services.ApiRequestService
import de.alvenor.videoapp.global.services.IApiRequestService
import de.alvenor.videoapp.pushNotifications.NotificationConstants
import de.alvenor.videoapp.settings.model.ISettingsRepository

import org.json.JSONException
import org.json.JSONObject
import org.koin.java.KoinJavaComponent.inject

object PushNotificationsModel : IPushNotificationsModel {

    private val mApiRequestService: IApiRequestService by inject(IApiRequestService::class.java)
    private val mSettingsRepository: ISettingsRepository by inject(ISettingsRepository::class.java)

    override fun setup(): Task<Any> {
        return getParams().continueWith {
            // Without a token no device request is sent; the task still succeeds, so a failed
            // token fetch does not fail the start-up that waits on it.
            if (it.isFaulted) return@continueWith Unit
            mApiRequestService.request(Constants.APIPath.DeviceAdd.path(), ApiRequestService.Method.POST, it.result).continueWith {
                // continueWith runs whether or not the device request succeeded, so the topic
                // state follows the setting even after a failed POST; true is passed as the
                // default.
                if(mSettingsRepository.getNotificationsValueForKey("ye_settings_push_notification_enabled", true)) FirebaseMessaging.getInstance().subscribeToTopic(NotificationConstants.TOPIC_VIDEOS_PUBLISHED) else FirebaseMessaging.getInstance().unsubscribeFromTopic(NotificationConstants.TOPIC_VIDEOS_PUBLISHED)
            }
        }
    }

    override fun logout(): Task<Any> {
        // continueWithTask, so the logout that waits on this task resets the session only after the device is removed
        return getParams().continueWithTask {
            mApiRequestService.request(Constants.APIPath.DeviceRemove.path(), ApiRequestService.Method.POST, it.result).continueWith<Any> {
                // Runs after the remove request finishes, whether or not it succeeded.
                FirebaseMessaging.getInstance().unsubscribeFromTopic(NotificationConstants.TOPIC_VIDEOS_PUBLISHED)
            }
        }
    }

    /**
     * Completes with a body shaped as identification: {scope, registration}, or faults with the
     * token error. Each call builds a fresh body, and getToken(false) reuses the cached token
     * instead of forcing a refresh.
     */
    private fun getParams(): Task<JSONObject> {
        val taskCompletionSource: TaskCompletionSource<JSONObject> = TaskCompletionSource()

        val params = JSONObject()
        try {
            FirebaseInstallations.getInstance().getToken(false).addOnSuccessListener {
                val identification = JSONObject()
                identification.put("scope", "android.app.alvenor.de")
                identification.put("registration", it.token)
                params.put("identification", identification)

                taskCompletionSource.setResult(params)
            }.addOnFailureListener {
                it.printStackTrace()
                taskCompletionSource.setError(it)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            taskCompletionSource.setError(e)
        }

        return taskCompletionSource.task
    }
}

package de.alvenor.videoapp.global.rating

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.leanplum.ActionArgs
import com.leanplum.ActionContext
import com.leanplum.Leanplum
import com.leanplum.LeanplumActivityHelper
import com.leanplum.callbacks.ActionCallback
import de.alvenor.videoapp.global.helper.Constants

/**
 * The Leanplum action that asks the user to rate the app: it opens the app's Play Store page.
 */
object AppRating {

    private const val ACTION_NAME = "Rate App"

    /**
     * Must run before Leanplum.start, so that campaigns can trigger the action.
     */
    fun register() {
        Leanplum.defineAction(ACTION_NAME, Leanplum.ACTION_KIND_ACTION, ActionArgs(), object : ActionCallback() {
            override fun onResponse(context: ActionContext): Boolean {
                // Without a visible activity the action is not handled.
                val activity = LeanplumActivityHelper.getCurrentActivity() ?: return false
                val url = Constants.ExternalUrl.PlayStore.path(activity.packageName)
                return try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    true
                } catch (e: ActivityNotFoundException) {
                    false
                }
            }
        })
    }
}

/*
 * Exposes the session model's userId and hasValidAbo, read afresh on every access, plus the
 * device's ANDROID_ID secure setting, which may be null.
 */
package de.alvenor.videoapp.global.tracking.tracker

import android.content.Context
import android.provider.Settings

import de.alvenor.videoapp.auth.model.ISessionModel

class TrackerData(private val mSessionModel: ISessionModel) {
    val userId: String?
        get() = mSessionModel.userId

    val hasValidAbo: Boolean
        get() = mSessionModel.hasValidAbo()

    fun getHardwareId(context: Context) : String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}

/*
 * Wraps the Facebook SDK so app code can switch its tracking on or off by consent and log named
 * events through one logger created at construction; logout turns tracking off again.
 */
package de.alvenor.videoapp.global.tracking.tracker

import android.content.Context

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

import de.alvenor.videoapp.global.helper.Constants

class AppEventsTracker constructor(context: Context){

    private val appEventsLogger: AppEventsLogger = AppEventsLogger.newLogger(context)

    /**
     * A true consent fully initializes the SDK and enables auto-logging and advertiser ID
     * collection; false only clears these flags and does not undo an earlier initialization.
     */
    fun setup(consent: Boolean){
        if (consent){
            FacebookSdk.setAutoInitEnabled(true)
            FacebookSdk.fullyInitialize()
            FacebookSdk.setAutoLogAppEventsEnabled(true)
            FacebookSdk.setAdvertiserIDCollectionEnabled(true)
        } else {
            FacebookSdk.setAutoInitEnabled(false)
            FacebookSdk.setAutoLogAppEventsEnabled(false)
            FacebookSdk.setAdvertiserIDCollectionEnabled(false)
        }
    }

    fun logout(){
        setup(false)
    }

    fun logEvent(pageView: String) {
            appEventsLogger.logEvent(pageView)
    }

    fun logAuth(authType: Constants.AuthType, success: Boolean){
    }

}

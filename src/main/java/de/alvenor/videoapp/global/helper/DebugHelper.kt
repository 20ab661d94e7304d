/*
 * When the version name contains "test", ignoring case, this shows a long toast naming the build
 * type and flavour; otherwise it does nothing. One toast is kept in the object and reused, so
 * repeated calls update its text instead of stacking new toasts.
 */
package de.alvenor.videoapp.global.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.Toast
import de.alvenor.videoapp.BuildConfig
import java.util.Locale

object DebugHelper {
    private var debugToast: Toast? = null

    val isAppVersionOnlyForTesting: Boolean
        get() = BuildConfig.VERSION_NAME.lowercase(Locale.getDefault()).contains("test")

    @SuppressLint("ResourceAsColor")
    internal fun checkTestVersionConditions(activity: Activity) {
        if (isAppVersionOnlyForTesting) {
            // Example: flavour "staging" with build type "release" gives "rS"; any other flavour
            // gives 'P' and any other build type gives 'd'.
            val flavour = if (BuildConfig.FLAVOR.lowercase(Locale.getDefault())
                    .contains("staging")
            ) 'S' else 'P'
            val buildType = if (BuildConfig.BUILD_TYPE.lowercase(Locale.getDefault())
                    .contains("release")
            ) 'r' else 'd'

            val message =
                "Test-version $buildType${flavour}_371 :)"
            if (debugToast == null) {
                debugToast = Toast.makeText(activity.applicationContext, message, Toast.LENGTH_LONG)
            } else {
                debugToast?.setText(message)
            }
            debugToast?.show()
        }
    }
}

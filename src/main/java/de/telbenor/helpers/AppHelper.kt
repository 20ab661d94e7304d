package de.telbenor.helpers

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

/**
 * Version data of the installed app. Without a context, or if the package can't be read, the
 * version name is null and the version code 0.
 */
object AppHelper {

    fun getVersionName(context: Context?): String? = getPackageInfo(context)?.versionName

    fun getVersionCode(context: Context?): Int =
        getPackageInfo(context)?.let { PackageInfoCompat.getLongVersionCode(it).toInt() } ?: 0

    fun getPackageName(context: Context): String = context.packageName

    /**
     * Version name and code for display, e.g. "3.7.1 (371)".
     */
    fun getAppVersion(context: Context?): String = "${getVersionName(context)} (${getVersionCode(context)})"

    private fun getPackageInfo(context: Context?): PackageInfo? {
        if (context == null) return null
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}

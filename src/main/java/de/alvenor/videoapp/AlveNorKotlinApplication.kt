/*
 * Provides an abstract application base class that starts Koin dependency injection with the
 * yEAppModule definitions on every onCreate. It also offers a helper that updates the security
 * provider through Google Play services and then enables Leanplum activity lifecycle callbacks.
 */
package de.alvenor.videoapp

import android.content.Context
import androidx.multidex.MultiDexApplication
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.leanplum.LeanplumActivityHelper
import de.alvenor.videoapp.global.koin.yEAppModule
import java.util.zip.ZipException
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

abstract class AlveNorKotlinApplication: MultiDexApplication() {
    override fun onCreate() {
        // Koin starts before super.onCreate(), so the container already exists while the base
        // class runs its own onCreate.
        initializeKoin()
        super.onCreate()
    }

    internal fun initializeKoin() {
        // Stopping first lets this run again without startKoin failing because a global Koin
        // context is already started.
        stopKoin()
        startKoin {
            androidContext(this@AlveNorKotlinApplication)

            val modules = yEAppModule

            modules(modules)
        }
    }

    fun iniProviderInstallerWithContext(context: Context) {
        // Update the security provider via Google Play services
        try {
            ProviderInstaller.installIfNeeded(context)
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        } catch (e: ZipException) {
            e.printStackTrace()
        }
        LeanplumActivityHelper.enableLifecycleCallbacks(this)
    }
}

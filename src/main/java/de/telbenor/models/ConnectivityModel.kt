/*
 * Registers itself for connectivity broadcasts as soon as it is constructed, using the context it
 * was given. On each later broadcast it sorts the active network into one of three states and
 * posts the result to the default EventBus.
 */
package de.telbenor.models

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import de.telbenor.events.ConnectivityChangedEvent
import org.greenrobot.eventbus.EventBus

/**
 * Reads the device's active network and posts a ConnectivityChangedEvent on every connectivity
 * broadcast after the one that registration delivers.
 */
@Suppress("DEPRECATION")
class ConnectivityModel(private val context: Context) : BroadcastReceiver(), IConnectivityModel {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    init {
        // Registering for this action delivers the current sticky broadcast at once, and onReceive
        // skips it.
        context.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    enum class ConnectivityState {
        NotConnected, Wifi, Cellular
    }

    override fun isConnected(): Boolean {
        // A missing active network counts as not connected.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (isInitialStickyBroadcast) {
            return
        }
        // Order matters: a disconnected Wi-Fi network yields NotConnected, and any connected
        // non-Wi-Fi type, such as ethernet, yields Cellular.
        val state = when {
            !isConnected() -> ConnectivityState.NotConnected
            connectivityManager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI -> ConnectivityState.Wifi
            else -> ConnectivityState.Cellular
        }
        // Posts the constructor's context, not the context that came with the broadcast.
        EventBus.getDefault().post(ConnectivityChangedEvent(state, this.context))
    }
}

package de.telbenor.models

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fixed to true and onReceive ignores every broadcast, so isConnected() never reports a lost
 * connection.
 */
@Suppress("DEPRECATION")
@Deprecated("Current ConnectivityModel is only simulating that device has always a valid internet connection!")
class ConnectivityModel(private val context: Context) : BroadcastReceiver(), IConnectivityModel {

    private val isConnected = true

    enum class ConnectivityState {
        NotConnected, Wifi, Cellular
    }

    override fun isConnected(): Boolean {
        return isConnected
    }

    override fun onReceive(context: Context?, intent: Intent?) {
    }
}

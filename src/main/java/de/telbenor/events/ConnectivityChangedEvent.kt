package de.telbenor.events

import android.content.Context
import de.telbenor.models.ConnectivityModel

/**
 * Carries the new connectivity state and the context that noticed the change.
 */
class ConnectivityChangedEvent(@JvmField val connectivityState: ConnectivityModel.ConnectivityState, val context: Context)

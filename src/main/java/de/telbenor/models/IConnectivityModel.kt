package de.telbenor.models

/**
 * Connectivity check behind an interface; ConnectivityModel implements it with a constant answer.
 */
interface IConnectivityModel {
    /**
     * True if a network connection is established
     */
    fun isConnected(): Boolean
}

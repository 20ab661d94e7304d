package de.telbenor.models;

/**
 * Connectivity check behind an interface; ConnectivityModel implements it from the device's ConnectivityManager.
 * Declared in Java so that Kotlin callers may use isConnected both as a function and as a property.
 */
public interface IConnectivityModel {
    /**
     * True if a network connection is established
     */
    boolean isConnected();
}

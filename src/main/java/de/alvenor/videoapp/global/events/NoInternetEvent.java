/*
 * Signal with no payload that no internet connection is available.
 */
package de.alvenor.videoapp.global.events;

public class NoInternetEvent {

    public NoInternetEvent() {
    }

}

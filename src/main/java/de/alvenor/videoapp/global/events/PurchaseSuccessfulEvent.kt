package de.alvenor.videoapp.global.events

/**
 * Sent when a purchase was successful.
 */
class PurchaseSuccessfulEvent {
}

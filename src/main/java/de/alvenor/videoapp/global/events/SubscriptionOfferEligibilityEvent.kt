/*
 * Empty class with no fields, so instances differ only by identity.
 */
package de.alvenor.videoapp.global.events

class SubscriptionOfferEligibilityEvent {
}

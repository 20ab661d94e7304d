/*
 * Keeps per-type GDPR consent flags in memory, and any type never set counts as not consented.
 */
package de.alvenor.videoapp.global.tracking

import de.alvenor.videoapp.global.helper.Constants

class GdprConsentManager {

    private val consents = mutableMapOf<Constants.GdprType, Boolean>()

    fun setConsent(gdprType: Constants.GdprType, consent: Boolean) {
        consents[gdprType] = consent
    }

    fun hasConsent(gdprType: Constants.GdprType): Boolean {
        return consents[gdprType] ?: false
    }

}

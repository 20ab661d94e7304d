/*
 * Turns the consent map from the current session data into typed consent flags and passes them to
 * the tracking helper. If the session has no consent data, the user's consent is cleared instead.
 */
package de.alvenor.videoapp.global.command.user

import bolts.Task

import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.tracking.TrackingHelper

import org.koin.java.KoinJavaComponent.get

/**
 * When this flag is true, the communication consent is sent as false, whatever the session says.
 */
class UpdateGdprCommand(
    private val isCommunicationGDPRExcluded: Boolean = false
) : ACommand<Any>() {

    private val gdpr: ISessionModel = get(ISessionModel::class.java)
    private val trackingHelper: TrackingHelper = get(TrackingHelper::class.java)

    override fun execute(): Task<Any> {
        val gdpr = this.gdpr.sessionData?.gdpr
        if (gdpr != null) {
            val iterator = gdpr.entries.iterator()
            val newMap = mutableMapOf<Constants.GdprType, Boolean>()
            var currentElement: Map.Entry<String, Boolean>?
            while (iterator.hasNext()) {
                currentElement = iterator.next()
                var value = currentElement.value
                // Keys that the type lookup does not recognize give null and are left out of the
                // map sent to tracking.
                val type = Constants.GdprType.from(currentElement.key)
                if (type != null) {
                    if (type == Constants.GdprType.Communication) {
                        // Example: with the flag true, a communication entry stored as true is
                        // sent as false. With the flag false, the same entry is sent as true even
                        // if it was stored as false.
                        value = !isCommunicationGDPRExcluded
                    }
                    newMap[type] = value
                }
            }
            trackingHelper.updateUserConsent(newMap.toMap())
        } else {
            // Missing session data or a null consent map both lead here.
            trackingHelper.clearUserConsent()
        }

        // All the work is synchronous, so the task has already completed when it is returned.
        return Task.forResult(Any())
    }

}

/*
 * Runs the push notifications model's setup and returns its task unchanged.
 */
package de.alvenor.videoapp.global.command.user

import bolts.Task

import de.alvenor.videoapp.global.command.ACommand
import de.alvenor.videoapp.pushNotifications.models.PushNotificationsModel

class UpdateFirebaseTokenCommand() : ACommand<Any>() {

    override fun execute(): Task<Any> {

        return PushNotificationsModel.setup()

    }
}

/*
 * Declares device push registration and removal, each returning a Bolts task.
 */
package de.alvenor.videoapp.pushNotifications.models

import bolts.Task

interface IPushNotificationsModel {


    fun setup(): Task<Any>
    fun logout(): Task<Any>
}

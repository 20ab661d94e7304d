/*
 * Registers Leanplum's Firebase push service under the app's package, changing none of its
 * behaviour.
 */
package de.alvenor.videoapp.pushNotifications

import com.leanplum.LeanplumPushFirebaseMessagingService

class LeanplumMessagingService : LeanplumPushFirebaseMessagingService() {}

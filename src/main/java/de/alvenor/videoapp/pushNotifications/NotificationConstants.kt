/*
 * Holds the Firebase topic name that the push code subscribes to and unsubscribes from.
 */
package de.alvenor.videoapp.pushNotifications

class NotificationConstants {

    companion object {
        const val TOPIC_VIDEOS_PUBLISHED ="production_videos_published"
    }

}

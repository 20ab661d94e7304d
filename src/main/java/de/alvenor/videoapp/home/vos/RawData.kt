package de.alvenor.videoapp.home.vos

/**
 * The fields of a Firestore document as read, by field name.
 */
typealias RawData = Map<String, Any?>

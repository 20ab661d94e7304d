package de.alvenor.videoapp.home.vos

import com.google.firebase.Timestamp

/**
 * Generic interface for things that can be news.
 */
interface FirestoreNewsModelData {
	/**
	 * Timestamp to order news items by; null when the field is missing.
	 */
	val sortValue: Timestamp?
	val id: Int?
}

/*
 * Carries a result count, a search-mode flag and an optional video list; FilterEffortsFragment
 * redraws its images when one arrives.
 */
package de.alvenor.videoapp.global.searchFilters.events

import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO

data class OnFilterOrSearchUpdatedEvent(val resultCount: Int, val isSearchMode: Boolean, val videos: List<FirestoreVideoVO>?)

package de.alvenor.videoapp.userLists.data.network

/**
 * Datenmodell für die Anlage einer neuen Benutzer Liste
 */
data class SubmitUserListResponse(
    val id: Int
)

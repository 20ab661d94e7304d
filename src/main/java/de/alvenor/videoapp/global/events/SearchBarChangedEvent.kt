package de.alvenor.videoapp.global.events

/**
 * Sent when the state of the search bar changed.
 */
data class SearchBarChangedEvent(@JvmField val eventKey: SearchBarChangedEventKey) {
    /**
     * Declared outside the constructor, so equals and hashCode ignore text.
     */
    var text: String = ""

    enum class SearchBarChangedEventKey {
        isExpanded, isCollapsed, isSubmitted, isResetted
    }
}

package de.alvenor.videoapp.global.searchFilters.search_suggestions

import android.content.SearchRecentSuggestionsProvider

/**
 * Provides recent-search suggestions stored by the platform's SearchRecentSuggestionsProvider,
 * configured in init with this authority and query-only database mode.
 */
class SearchSuggestionProvider: SearchRecentSuggestionsProvider() {
    init {
        setupSuggestions(AUTHORITY, MODE)
    }

    companion object {
        /**
         * This must equal the provider authority declared for the app.
         */
        const val AUTHORITY =
            "de.alvenor.videoapp.global.searchFilters.search_suggestions.SearchSuggestionProvider"
        const val MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
    }
}

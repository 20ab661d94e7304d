/*
 * Immutable message carrying the favorite and bookmark lists of integer IDs, stored as given
 * without copying.
 */
package de.alvenor.videoapp.global.events;

import java.util.List;

public class FavoritesListChangedEvent {

    public final List<Integer> favoritesList;
    public final List<Integer> bookmarksList;

    public FavoritesListChangedEvent(List<Integer> favoritesList, List<Integer> bookmarksList) {
        this.favoritesList = favoritesList;
        this.bookmarksList = bookmarksList;
    }
}

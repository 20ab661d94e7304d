package de.alvenor.videoapp.global.model.parser;

/**
 * Reads the ids of all videos that stand in one of the user's lists.
 */
public class BookmarksParser extends FavoritesParser {

    public BookmarksParser() {
        super("videos");
    }
}

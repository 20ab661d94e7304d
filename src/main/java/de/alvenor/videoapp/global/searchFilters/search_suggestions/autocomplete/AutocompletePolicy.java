package de.alvenor.videoapp.global.searchFilters.search_suggestions.autocomplete;

import android.text.Spannable;

/**
 * A false result from shouldShowPopup leaves the popup as it is. Dismissal is decided only by
 * shouldDismissPopup, so both are consulted on each text change.
 */
public interface AutocompletePolicy {
    /**
     * Called when the text changes to determine whether to show or dismiss the popup.
     *
     * @param text the current text.
     * @param textPosition the position of the cursor in the text.
     * @return true if the popup should be shown; false to not change the popup state.
     */
    boolean shouldShowPopup(Spannable text, int textPosition);

    /**
     * Called when the text changes to determine whether to dismiss the popup.
     *
     * @param text the current text.
     * @param textPosition the position of the cursor in the text.
     * @return true if the popup should be dismissed.
     */
    boolean shouldDismissPopup(Spannable text, int textPosition);
    /**
     * Called to determine the text to query the data with.
     *
     * @param text the current text.
     * @return the text to query the data with.
     */
    CharSequence getQuery(Spannable text);
    /**
     * Called when the popup is dismissed.
     *
     * @param text the current text.
     */
    void onDismiss(Spannable text);
}

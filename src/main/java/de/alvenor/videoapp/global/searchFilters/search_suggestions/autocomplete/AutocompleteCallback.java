package de.alvenor.videoapp.global.searchFilters.search_suggestions.autocomplete;

import android.widget.EditText;

/**
 * @param <T> The type of your suggestions
 */
public interface AutocompleteCallback<T> {
    /**
     * Callback invoked when the popup is shown or dismissed.
     */
    void onPopupVisibilityChanged(boolean shown);

    /**
     * Callback invoked when an item in the popup is clicked.
     *
     * @return true if the item click was handled.
     */
    boolean onPopupItemClicked(EditText editText, T item);
}

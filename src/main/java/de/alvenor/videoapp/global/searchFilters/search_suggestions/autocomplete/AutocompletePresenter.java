package de.alvenor.videoapp.global.searchFilters.search_suggestions.autocomplete;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Supplies the popup's content view and fills it for each query. A click on an item goes to the
 * owning Autocomplete through dispatchClick.
 *
 * @param <T> The type of your suggestions
 */
public abstract class AutocompletePresenter<T> {

    private final Context context;
    private ClickProvider<T> clickProvider;

    public AutocompletePresenter(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public final Context getContext() {
        return context;
    }

    /**
     * The view shown in the popup; called once, when the popup is first shown.
     */
    @NonNull
    protected abstract ViewGroup getView();

    /**
     * Called with the current query while the popup is shown.
     */
    protected abstract void onQuery(@Nullable CharSequence query);

    /**
     * Size of the popup; both default to WRAP_CONTENT.
     */
    @NonNull
    protected PopupDimensions getPopupDimensions() {
        return new PopupDimensions();
    }

    protected void onViewShown() {}

    protected void onViewHidden() {}

    void setItemClickProvider(@Nullable ClickProvider<T> provider) {
        this.clickProvider = provider;
    }

    /**
     * Hands a clicked item to the Autocomplete that shows this presenter.
     */
    protected final void dispatchClick(@NonNull T item) {
        if (clickProvider != null) {
            clickProvider.click(item);
        }
    }

    interface ClickProvider<T> {
        void click(@NonNull T item);
    }

    public static class PopupDimensions {
        public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
}

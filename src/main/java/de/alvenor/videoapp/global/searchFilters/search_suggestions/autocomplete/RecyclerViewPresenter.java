package de.alvenor.videoapp.global.searchFilters.search_suggestions.autocomplete;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Presenter whose popup is a vertical list. Subclasses supply the adapter and refresh it in
 * onQuery.
 *
 * @param <T> The type of your suggestions
 */
public abstract class RecyclerViewPresenter<T> extends AutocompletePresenter<T> {

    private RecyclerView recyclerView;

    public RecyclerViewPresenter(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected ViewGroup getView() {
        if (recyclerView == null) {
            recyclerView = new RecyclerView(getContext());
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            recyclerView.setAdapter(instantiateAdapter());
        }
        return recyclerView;
    }

    /**
     * Called once, when the list is created.
     */
    @NonNull
    protected abstract RecyclerView.Adapter<?> instantiateAdapter();
}

package de.alvenor.videoapp.global.searchFilters.search_suggestions.autocomplete;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Shows a presenter's suggestions in a popup under an EditText. On each text change the policy
 * decides whether the popup opens, closes or gets a new query. A clicked suggestion goes to the
 * callback, and the popup closes when the callback handled it.
 *
 * @param <T> The type of your suggestions
 */
public final class Autocomplete<T> implements TextWatcher {

    private final EditText source;
    private final AutocompletePresenter<T> presenter;
    private final AutocompleteCallback<T> callback;
    private final AutocompletePolicy policy;
    private final PopupWindow popup;
    private int offsetFromAnchor = 0;

    /**
     * Starts a builder for the given text field.
     */
    @NonNull
    public static Builder<Object> on(@NonNull EditText anchor) {
        return new Builder<>(anchor);
    }

    private Autocomplete(@NonNull Builder<T> builder) {
        source = builder.source;
        presenter = builder.presenter;
        callback = builder.callback;
        policy = builder.policy;

        popup = new PopupWindow(source.getContext());
        popup.setBackgroundDrawable(builder.backgroundDrawable);
        popup.setElevation(builder.elevation);
        // Keeps the keyboard with the text field while the popup is open.
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(this::onPopupDismissed);

        presenter.setItemClickProvider(item -> {
            if (callback != null && callback.onPopupItemClicked(source, item)) {
                dismissPopup();
            }
        });
        source.addTextChangedListener(this);
    }

    public void setOffsetFromAnchor(int offset) {
        this.offsetFromAnchor = offset;
    }

    public boolean isPopupShowing() {
        return popup.isShowing();
    }

    /**
     * Opens the popup, if it is closed, and queries the presenter.
     */
    public void showPopup(@NonNull CharSequence query) {
        if (!popup.isShowing()) {
            if (popup.getContentView() == null) {
                popup.setContentView(presenter.getView());
            }
            AutocompletePresenter.PopupDimensions dimensions = presenter.getPopupDimensions();
            popup.setWidth(dimensions.width == ViewGroup.LayoutParams.MATCH_PARENT ? source.getWidth() : dimensions.width);
            popup.setHeight(dimensions.height);
            popup.showAsDropDown(source, 0, offsetFromAnchor);
            presenter.onViewShown();
            if (callback != null) {
                callback.onPopupVisibilityChanged(true);
            }
        }
        presenter.onQuery(query);
    }

    public void dismissPopup() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Runs however the popup closed: by dismissPopup or by a touch outside.
     */
    private void onPopupDismissed() {
        presenter.onViewHidden();
        if (source.getText() instanceof Spannable) {
            policy.onDismiss((Spannable) source.getText());
        }
        if (callback != null) {
            callback.onPopupVisibilityChanged(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        int cursor = source.getSelectionEnd();
        if (popup.isShowing()) {
            if (policy.shouldDismissPopup(s, cursor)) {
                dismissPopup();
            } else {
                presenter.onQuery(policy.getQuery(s));
            }
        } else if (policy.shouldShowPopup(s, cursor)) {
            showPopup(policy.getQuery(s));
        }
    }

    public static final class Builder<T> {
        private final EditText source;
        private AutocompletePresenter<T> presenter;
        private AutocompleteCallback<T> callback;
        private AutocompletePolicy policy;
        private Drawable backgroundDrawable;
        private float elevation;

        private Builder(@NonNull EditText source) {
            this.source = source;
        }

        @NonNull
        public Builder<T> with(@NonNull AutocompletePresenter<T> presenter) {
            this.presenter = presenter;
            return this;
        }

        /**
         * The builder of on() holds suggestions of any type, so the callback may take a narrower
         * one; the presenter hands it only its own items.
         */
        @SuppressWarnings("unchecked")
        @NonNull
        public Builder<T> with(@Nullable AutocompleteCallback<? extends T> callback) {
            this.callback = (AutocompleteCallback<T>) callback;
            return this;
        }

        @NonNull
        public Builder<T> with(@NonNull AutocompletePolicy policy) {
            this.policy = policy;
            return this;
        }

        @NonNull
        public Builder<T> with(@Nullable Drawable backgroundDrawable) {
            this.backgroundDrawable = backgroundDrawable;
            return this;
        }

        @NonNull
        public Builder<T> with(float elevation) {
            this.elevation = elevation;
            return this;
        }

        /**
         * A presenter and a policy are required.
         */
        @NonNull
        public Autocomplete<T> build() {
            if (presenter == null || policy == null) {
                throw new IllegalStateException("Autocomplete needs a presenter and a policy");
            }
            return new Autocomplete<>(this);
        }
    }
}

/*
 * Builds its three children in code and switches between them by visibility. setExpanded is the
 * only path that changes the expanded flag and reports it to the listener. The search button calls
 * it, and collapsing also clears the text and dismisses any attached Autocomplete popup. Submitted
 * text, from the keyboard action or from a suggestion picked through initAutoComplete, passes
 * through confirmSearch, which hides the keyboard before telling the listener. The listener and
 * the Autocomplete are optional, and each use is null-checked.
 */
package de.alvenor.videoapp.global.searchFilters.views;

import android.content.ComponentName;
import android.content.Context;
import android.provider.SearchRecentSuggestions;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import de.alvenor.videoapp.R;
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO;
import de.alvenor.videoapp.global.searchFilters.data.viewModel.FilterAndSearchViewModel;
import de.alvenor.videoapp.global.searchFilters.search_suggestions.SearchSuggestionProvider;
import de.alvenor.videoapp.global.searchFilters.search_suggestions.VideoSearchPresenter;
import de.alvenor.videoapp.global.searchFilters.search_suggestions.autocomplete.Autocomplete;
import de.alvenor.videoapp.global.searchFilters.search_suggestions.autocomplete.AutocompleteCallback;
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel;

/**
 * Search field of the main toolbar. Collapsed it shows only the search button, at its end; expanded it shows
 * the input (id search_bar_input_text) and a reset button. The listener hears every expand and
 * collapse, each submitted query (keyboard search action or a picked suggestion) and the reset
 * button (code BUTTON_RESET).
 */
public class ExpandableSearchBar extends LinearLayout {

	/**
	 * The only code this class passes to onButtonClicked.
	 */
	public static final int BUTTON_RESET = 2;

	/**
	 * Fade-in time in ms used by setExpanded(boolean).
	 */
	private static final int DEFAULT_DURATION = 300;

	public interface OnSearchActionListener {
		void onSearchStateChanged(boolean enabled);

		void onSearchConfirmed(String text);

		void onButtonClicked(int buttonCode);
	}

	private final ImageButton searchButton;
	private final EditText inputText;
	private final ImageButton resetButton;
	/**
	 * Must start false to match showExpandedViews(false) in the constructor; otherwise the first
	 * setExpanded(true) would return early and never show the input.
	 */
	private boolean expanded = false;
	private OnSearchActionListener listener;
	private Autocomplete<?> searchAutocomplete;

	public ExpandableSearchBar(Context context) {
		this(context, null);
	}

	public ExpandableSearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL | Gravity.END);

		searchButton = createButton(context, android.R.drawable.ic_menu_search);
		searchButton.setContentDescription(context.getString(R.string.search));
		searchButton.setOnClickListener(v -> setExpanded(true));

		inputText = new EditText(context);
		inputText.setId(R.id.search_bar_input_text);
		inputText.setHint(R.string.search);
		inputText.setSingleLine(true);
		inputText.setInputType(InputType.TYPE_CLASS_TEXT);
		inputText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Any editor action id is treated as a submit, and returning true marks the action as
		// handled.
		inputText.setOnEditorActionListener((textView, actionId, event) -> {
			confirmSearch(textView.getText().toString());
			return true;
		});

		resetButton = createButton(context, android.R.drawable.ic_menu_close_clear_cancel);
		// Reset empties the text but leaves the bar expanded and the keyboard open, unlike
		// collapsing.
		resetButton.setOnClickListener(v -> {
			inputText.setText("");
			if (listener != null) {
				listener.onButtonClicked(BUTTON_RESET);
			}
		});

		addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Width 0 with weight 1 lets the input take all the space left beside the buttons.
		addView(inputText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		addView(resetButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Starts collapsed without going through setExpanded, so no keyboard call or listener
		// event happens during construction.
		showExpandedViews(false);
	}

	private static ImageButton createButton(Context context, int iconRes) {
		ImageButton button = new ImageButton(context);
		button.setImageResource(iconRes);
		// A transparent background leaves only the icon visible.
		button.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
		return button;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		setExpanded(expanded, DEFAULT_DURATION);
	}

	/**
	 * Expanding focuses the input and opens the keyboard; collapsing empties the input, closes
	 * the suggestions and the keyboard. duration is the fade time in ms.
	 */
	public void setExpanded(boolean expanded, int duration) {
		// Repeating the current state returns early, so the listener hears only real changes and a
		// second collapse does not clear the text again.
		if (this.expanded == expanded) {
			return;
		}
		this.expanded = expanded;
		InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		showExpandedViews(expanded);
		if (expanded) {
			// Alpha is reset to 0 first so each expand fades in from invisible, even if an earlier
			// fade was cut short.
			inputText.setAlpha(0f);
			inputText.animate().alpha(1f).setDuration(duration).start();
			inputText.requestFocus();
			keyboard.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			inputText.setText("");
			if (searchAutocomplete != null) {
				searchAutocomplete.dismissPopup();
			}
			keyboard.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
		}
		if (listener != null) {
			listener.onSearchStateChanged(expanded);
		}
	}

	private void showExpandedViews(boolean expanded) {
		searchButton.setVisibility(expanded ? View.GONE : View.VISIBLE);
		inputText.setVisibility(expanded ? View.VISIBLE : View.GONE);
		resetButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
	}

	private void confirmSearch(String text) {
		InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard closes on each submit, but the bar stays expanded and the text stays in
		// place.
		keyboard.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
		if (listener != null) {
			listener.onSearchConfirmed(text);
		}
	}

	public void setOnSearchActionListener(OnSearchActionListener listener) {
		this.listener = listener;
	}

	@Nullable
	public Autocomplete<?> getSearchAutocomplete() {
		return searchAutocomplete;
	}

	public void setSearchAutocomplete(@Nullable Autocomplete<?> searchAutocomplete) {
		this.searchAutocomplete = searchAutocomplete;
	}

	/**
	 * Shows the recent searches matching the input as suggestions; picking one submits it.
	 */
	public void initAutoComplete(ComponentName activityComponentName, FilterAndSearchViewModel filterAndSearchViewModel, VideosViewModel videosViewModel) {
		AutocompleteCallback<FirestoreVideoVO> callback = new AutocompleteCallback<FirestoreVideoVO>() {
			@Override
			public void onPopupVisibilityChanged(boolean shown) {
			}

			@Override
			public boolean onPopupItemClicked(EditText editText, FirestoreVideoVO item) {
				// A null title becomes an empty query, so neither the field nor the listener gets
				// null.
				String query = item.getTitle() != null ? item.getTitle() : "";
				editText.setText(query);
				// Puts the cursor after the inserted title.
				editText.setSelection(query.length());
				confirmSearch(query);
				return true;
			}
		};
		// The presenter is not stored here; init receives this bar together with the callback
		// built above.
		new VideoSearchPresenter(getContext(), activityComponentName, videosViewModel, callback).init(this);
	}

	/**
	 * Deletes the stored recent searches.
	 */
	public void clearLocalSearchHistory() {
		// Uses the provider's own authority and mode constants, which SearchRecentSuggestions
		// needs in order to reach the same stored history.
		new SearchRecentSuggestions(getContext(), SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE).clearHistory();
	}
}

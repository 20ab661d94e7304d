/*
 * Feeds a popup under the search bar's text field with suggestions from two sources: recent
 * keywords from the platform SearchManager, wrapped as video objects, and video matches from the
 * view model. Both sources write into one shared list. Each source removes only its own entries
 * before adding new ones, so the two result sets merge and do not overwrite each other. Keyword
 * entries are the ones with videoId 0. The adapter is created lazily, so instantiateAdapter must
 * run before any query arrives.
 */
package de.alvenor.videoapp.global.searchFilters.search_suggestions

import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO
import de.alvenor.videoapp.global.searchFilters.search_suggestions.autocomplete.Autocomplete
import de.alvenor.videoapp.global.searchFilters.search_suggestions.autocomplete.AutocompleteCallback
import de.alvenor.videoapp.global.searchFilters.search_suggestions.autocomplete.AutocompletePolicy
import de.alvenor.videoapp.global.searchFilters.search_suggestions.autocomplete.AutocompletePresenter
import de.alvenor.videoapp.global.searchFilters.search_suggestions.autocomplete.RecyclerViewPresenter
import de.alvenor.videoapp.global.searchFilters.views.ExpandableSearchBar
import de.alvenor.videoapp.videoList.viewModel.VideosViewModel

class VideoSearchPresenter(context: Context,
                           private val activityComponentName: ComponentName,
                           private val videosViewModel: VideosViewModel,
                           private val callback: AutocompleteCallback<FirestoreVideoVO>) : RecyclerViewPresenter<FirestoreVideoVO>(context), SearchAutoCompleteAdapter.OnItemClickListener {

    /**
     * Lateinit, so reading it before instantiateAdapter throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: SearchAutoCompleteAdapter
    /**
     * Shared backing list for both suggestion sources. Entries with videoId 0 count as keywords,
     * and all other entries count as remote videos.
     */
    private val matchVideosVo = mutableListOf<FirestoreVideoVO>()

    fun init(searchBar: ExpandableSearchBar) {
        val inputView = searchBar.findViewById<View>(R.id.search_bar_input_text)
        // The cast throws if the view with this id is not an EditText.
        val autocomplete = Autocomplete.on(inputView as EditText)
                .with(4f)
                .with(ColorDrawable(ContextCompat.getColor(context, R.color.colorBackground)))
                .with(this as AutocompletePresenter<Any>)
                .with(callback)
                .with(AutoCompletePolicy())
                .build()

        // The popup sits 15 dp below the field, converted to pixels for the current screen
        // density.
        autocomplete.setOffsetFromAnchor(ViewUtils.convertDpToPixel(15f, context).toInt())
        searchBar.setSearchAutocomplete(autocomplete)
    }

    override fun getPopupDimensions(): AutocompletePresenter.PopupDimensions {
        val dimensions = AutocompletePresenter.PopupDimensions()
        dimensions.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dimensions.width = ViewGroup.LayoutParams.MATCH_PARENT
        return dimensions
    }

    override fun instantiateAdapter(): RecyclerView.Adapter<*> {
        adapter = SearchAutoCompleteAdapter(this)
        return adapter
    }

    /**
     * Both lookups run on every query, each limited to 5 results, so the list can hold up to 10
     * entries.
     */
    override fun onQuery(query: CharSequence?) {
        requestLocalRecentKeywordsSuggestions(query.toString())
        requestRemoteSuggestions(query.toString())
    }

    private fun requestLocalRecentKeywordsSuggestions(query: String, limit: Int = 5) {
        val sm = context.applicationContext.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchableInfo = sm.getSearchableInfo(activityComponentName)
        val map = LocalSearchAutoSuggestionsHelper.getSearchManagerSuggestions(context, searchableInfo, query, limit)
        // If the helper returns null, the old keywords stay in the list, but the adapter is still
        // refreshed below.
        map?.values?.map { suggestion -> FirestoreVideoVO().apply { title = suggestion } }?.also {
            //remove all recent search keywords from adapter data
            matchVideosVo.removeAll { item -> item.videoId == 0 }
            //add keywords to adapter data again
            matchVideosVo.addAll(it)
        }
        adapter.setData(matchVideosVo)
        Log.d(this::class.java.simpleName, "found ${matchVideosVo.size} local recent suggestion for query $query")
    }

    private fun requestRemoteSuggestions(query: String, limit: Int = 5) {
        // If the view model returns null, nothing changes and earlier video matches stay in the
        // list.
        videosViewModel.getVideoVoPerSubTitle(context, query, limit)?.continueWith { task ->
            matchVideosVo.removeAll {
                // This keeps the keyword entries from the local lookup and drops only the earlier
                // remote matches.
                item -> item.videoId != 0
            }
            task.result?.also { matchVideosVo.addAll(it) }
            adapter.setData(matchVideosVo)
            Log.d(this::class.java.simpleName, "found ${matchVideosVo.size} video suggestions for query $query")
        }
    }

    /**
     * Hands the chosen item to the base presenter's click handling.
     */
    override fun onSearchItemClicked(view: View, item: FirestoreVideoVO, position: Int) {
        dispatchClick(item)
    }

    /**
     * Popup rules: any non-empty text can show it, and text shorter than two characters dismisses
     * it. For example, "ab" keeps the popup open, and deleting down to "a" closes it.
     */
    class AutoCompletePolicy : AutocompletePolicy {
        override fun shouldShowPopup(text: Spannable, cursorPos: Int): Boolean {
            return text.length > 0

        }

        override fun shouldDismissPopup(text: Spannable, cursorPos: Int): Boolean {
            return text.length < 2
        }

        /**
         * The whole field text is used as the query, no matter where the cursor is.
         */
        override fun getQuery(text: Spannable): CharSequence {
            return text
        }

        override fun onDismiss(text: Spannable) {
        }
    }
}

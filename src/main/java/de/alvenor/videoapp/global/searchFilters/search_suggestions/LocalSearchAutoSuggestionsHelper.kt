/*
 * Runs a query against the suggestion content provider named by a SearchableInfo and returns the
 * suggest_text_1 values it finds. The content URI is built from the authority, the optional
 * suggest path, the standard query segment and an optional limit parameter. The query string goes
 * either into the selection arguments or onto the end of the path. The method returns null when
 * there is no searchable or no authority.
 */
package de.alvenor.videoapp.global.searchFilters.search_suggestions

import android.app.SearchManager
import android.app.SearchableInfo
import android.content.ContentResolver
import android.content.Context
import android.net.Uri

object LocalSearchAutoSuggestionsHelper {

  /**
   * count is the cursor's row count, which includes rows whose text was null, so it can be larger
   * than the size of values.
   */
  class FilterResults {
    var values: MutableList<String>? = null
    var count: Int = 0
  }

  internal fun getSearchManagerSuggestions(
    context: Context,
    searchable: SearchableInfo?,
    query: String,
    limit: Int
  ): FilterResults? {
    if (searchable == null) return null
    val authority = searchable.suggestAuthority ?: return null

    val uriBuilder = Uri.Builder()
      .scheme(ContentResolver.SCHEME_CONTENT)
      .authority(authority)
      .query("")
      .fragment("")

    // if content path provided, insert it now
    searchable.suggestPath?.let {
      uriBuilder.appendEncodedPath(searchable.suggestPath)
    }

    // append standard suggestion query path
    uriBuilder.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY)

    // Get the selection, pass as an argument.  Insert the query as the first argument if needed.
    val selection = searchable.suggestSelection;
    var selArgs: Array<String>? = null
    // For the query "cat", a searchable with a selection gets selArgs ["cat"], while one without
    // gets a URI ending in the query segment followed by /cat.
    if (selection != null) {    // use selection if provided
      selArgs = arrayOf(query)
    } else {    // no selection, use REST pattern
      uriBuilder.appendPath(query)
    }

    // A limit of zero or less adds no limit parameter.
    if (limit > 0) {
      uriBuilder.appendQueryParameter("limit", limit.toString())
    }

    val uri = uriBuilder.build();

    val resultList = context.contentResolver.query(uri, null, selection, selArgs, null)

    val retFilter = FilterResults()

    if(resultList != null) {
      retFilter.count = resultList.count
      val namesList = ArrayList<String>()
      // On an empty cursor isAfterLast is already true here, so the loop is skipped and values is
      // an empty list.
      resultList.moveToFirst()
      while (!resultList.isAfterLast) {
        val name = resultList.getString(resultList.getColumnIndex("suggest_text_1"))
        if (name != null) namesList.add(name)
        resultList.moveToNext()
      }
      retFilter.values = namesList
    } else {
      // A null cursor yields count 0 and null values, not an empty list.
      retFilter.count = 0
      retFilter.values = null
    }

    resultList?.close()

    return retFilter
  }

}

/*
 * Shows a shimmer placeholder adapter while loading and then switches back to the real adapter.
 * When the real adapter has no items and loading has finished, it swaps the list for a
 * NoEntriesView. Every view starts in the loading state because each constructor calls
 * showProgressBar, and the caller ends it with hideProgressBar. A LoadingDisplayView appears only
 * if loading lasts longer than loadingSymbolDelayInMs. getAdapter reports the remembered real
 * adapter even while the shimmer is attached, so emptiness checks and the data observer always
 * concern real data. isLoading, realAdapter and the observer are shared by all these paths.
 */
package de.alvenor.videoapp.global.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.runLayoutAnimation
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.global.views.NoEntriesView
import de.alvenor.videoapp.videoList.adapters.BaseVideoListAdapter
import de.alvenor.videoapp.videoList.adapters.ShimmerAdapter
import de.alvenor.videoapp.videoList.adapters.VideoListAdapter
import de.alvenor.videoapp.videoList.adapters.YeBaseAdapter

class EmptyRecyclerView : RecyclerView {

    var noEntriesView: NoEntriesView? = null
    private var loadingDisplayView: LoadingDisplayView? = null

    fun setLoadingDisplayView(view: LoadingDisplayView?) {
        loadingDisplayView = view
    }
    /**
     * While true, checkIfEmpty never shows the empty view, whatever the item count.
     */
    var isLoading: Boolean = false

    // delay before the loading symbol is shown while loading
    var loadingSymbolDelayInMs = DEFAULT_LOADING_SYMBOL_VISIBILITY_DELAY_IN_MS
    /**
     * The last YeBaseAdapter passed to setAdapter. hideProgressBar restores it, and getAdapter
     * returns it.
     */
    private var realAdapter: YeBaseAdapter<*>? = null
    private var shimmerAdapter: ShimmerAdapter = ShimmerAdapter()
    /**
     * One main-looper handler shared by showProgressBar and hideProgressBar, so that hiding can
     * cancel a pending delayed show.
     */
    private val loadingSymbolHandler = Handler(Looper.getMainLooper())

    /**
     * Each constructor does the same three steps. The observer only reacts to events that change
     * the item count: a full change, inserts and removals.
     */
    constructor(context: Context) : super(context) {
        showProgressBar()
        setHasFixedSize(true)
        observer = object : AdapterDataObserver() {
            override fun onChanged() {
                checkIfEmpty()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                checkIfEmpty()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                checkIfEmpty()
            }
        }
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        showProgressBar()
        setHasFixedSize(true)
        observer = object : AdapterDataObserver() {
            override fun onChanged() {
                checkIfEmpty()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                checkIfEmpty()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                checkIfEmpty()
            }
        }
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        showProgressBar()
        setHasFixedSize(true)
        observer = object : AdapterDataObserver() {
            override fun onChanged() {
                checkIfEmpty()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                checkIfEmpty()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                checkIfEmpty()
            }
        }
    }

    /**
     * A fresh VideoListAdapter(null) is returned on every call until a real adapter has been set.
     */
    override fun getAdapter(): Adapter<*> {
        return realAdapter ?: VideoListAdapter(null)
    }

    /**
     * Example: with a real adapter of 0 items and isLoading false, the NoEntriesView becomes
     * VISIBLE and the list GONE. Making the list GONE also stops the delayed loading symbol, which
     * only shows while the list is VISIBLE.
     */
    fun checkIfEmpty() {
        val emptyViewVisible = adapter.itemCount == 0 && !isLoading
        noEntriesView?.let { it.visibility = if (emptyViewVisible) View.VISIBLE else View.GONE }
        visibility = if (emptyViewVisible) View.GONE else View.VISIBLE
        Log.d("EmptyRecyclerView", "checkIfEmpty. itemCount: " + adapter.itemCount);
    }

    // assigned at the end of each constructor, so it is still null while the constructor sets the shimmer adapter
    private val observer: AdapterDataObserver?

    override fun setAdapter(adapter: Adapter<*>?) {
        // this.adapter resolves to realAdapter here, so the observer is detached from the previous
        // real adapter before anything is swapped.
        try {
            observer?.let { (this.adapter as? YeBaseAdapter<*>)?.unregisterAdapterDataObserver(it) }
        } catch (e: Exception) {
            // observer was not registered
        }
        // The passed adapter is what is actually displayed, either the shimmer or the real one.
        super.setAdapter(adapter)
        // Stored first, so the observer goes on the real adapter and not on a placeholder.
        (adapter as? YeBaseAdapter<*>)?.let { realAdapter = it }

        (this.adapter as? YeBaseAdapter<*>)?.let { baseAdapter ->
            try {
                observer?.let {
                    // unregistering an observer that isn't registered throws, which skipped the registration
                    runCatching { baseAdapter.unregisterAdapterDataObserver(it) }
                    baseAdapter.registerAdapterDataObserver(it)
                }
            } catch (e: Exception) {
                // observer was not registered
            }

            // Runs on every swap, including the switch to the shimmer, so the empty-view state
            // follows isLoading as it is at that moment.
            checkIfEmpty()
            runLayoutAnimation()
        }
        Log.d("EmptyRecyclerView", "setAdapter. itemCount: " + this.adapter.itemCount);
    }

    /**
     * Detaches the current empty view at once, then attaches the new one after startDelay ms on
     * the main thread. Runnables from earlier calls are not cancelled and still run in the order
     * they were posted.
     */
    fun setEmptyView(noEntriesView: NoEntriesView?, startDelay: Int) {
        setEmptyView(null)
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                this.noEntriesView = noEntriesView
                checkIfEmpty()
            } catch (e: Exception) {
                // errors while updating the empty view are ignored
            }
        }, startDelay.toLong())
    }

    fun setEmptyView(noEntriesView: NoEntriesView?) {
        this.noEntriesView = noEntriesView
        checkIfEmpty()
    }

    /**
     * Any pending show is cancelled first, so only one delayed show is ever queued. The runnable
     * reads loadingDisplayView when it fires. A display view that is set within the delay (3000 ms
     * by default) is still shown.
     */
    fun showProgressBar() {
        Log.d("EmptyRecyclerView", "showProgressBar. itemCount: " + adapter?.itemCount)
        loadingSymbolHandler.removeCallbacksAndMessages(null)
        loadingSymbolHandler.postDelayed({
            if (visibility == View.VISIBLE) {
                loadingDisplayView?.visibility = View.VISIBLE
                loadingDisplayView?.setLoading(true)
            }
        }, loadingSymbolDelayInMs)
        // Set before the shimmer swap, so the checkIfEmpty inside setAdapter keeps the empty view
        // hidden.
        isLoading = true

        setAdapter(shimmerAdapter)
    }

    /**
     * isLoading is cleared before setAdapter, so the emptiness check that runs during the swap
     * back can already show the NoEntriesView.
     */
    fun hideProgressBar() {
        Log.d("EmptyRecyclerView", "hideProgressBar. itemCount: " + adapter?.itemCount)
        loadingSymbolHandler.removeCallbacksAndMessages(null)
        loadingDisplayView?.visibility = View.INVISIBLE
        loadingDisplayView?.setLoading(false)
        isLoading = false

        setAdapter(realAdapter)
    }

    /**
     * Has an effect only when the real adapter is a BaseVideoListAdapter.
     */
    fun setFooterLoadingVisibility(show: Boolean) {
        (realAdapter as? BaseVideoListAdapter)?.showLoadingFooter = show
    }

    /**
     * Replaces the shimmer adapter with one of the given item count and layout and attaches it
     * right away. isLoading is left unchanged.
     */
    fun customiseShimmerItems(itemCount: Int = 8, layoutRes: Int = R.layout.shimmer_item_layout) {
        shimmerAdapter = ShimmerAdapter(itemCount, layoutRes)
        setAdapter(shimmerAdapter)
    }

    companion object {
        /**
         * 3000 ms means a load must last longer than three seconds before the loading symbol
         * appears.
         */
        const val DEFAULT_LOADING_SYMBOL_VISIBILITY_DELAY_IN_MS = 3000L
    }
}

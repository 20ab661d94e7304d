package de.alvenor.videoapp.global.fragments

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.interfaces.INavigationBarPropsProvider
import de.alvenor.videoapp.global.navigation.IPageProperties
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.tracking.TrackingHelper

import org.koin.android.ext.android.inject
import org.koin.java.KoinJavaComponent

/**
 * Base Fragment containing basic behaviors and implementations for the app's fragments.
 */
abstract class ABaseFragment : Fragment(), IPageProperties, INavigationBarPropsProvider,
    ISharedElements {

    /**
     * Companion object.
     */
    companion object {
        /**
         * Key shared by the fragment arguments and the saved-state bundle, so both places must use
         * this same name.
         */
        const val ARG_PAGE_PROPERTIES = "pageProperties"
    }

    /**
     * Context
     */
    private val appContext by inject<Context>()

    /**
     * Tracking helper
     */
    private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)

    /**
     * Getter/Setter for the page properties.
     */
    override var pageProperties: PageProperties? = null
        get() {
            // An assigned value is returned first; otherwise the value comes from the fragment
            // arguments under ARG_PAGE_PROPERTIES.
            // Without arguments, or without that key, the result is null.
            field?.let { return it }
            arguments?.let {
                return it.getParcelable(ARG_PAGE_PROPERTIES)
            }
            return null
        }
        set(value) {
            field = value
        }

    /**
     * @see INavigationBarPropsProvider.getNavigationBarTitle
     */
    override fun getNavigationBarTitle(context: Context): String? {
        // Empty title by default. Subclasses override it to show one.
        return ""
    }

    /**
     * @see INavigationBarPropsProvider.getNavigationBarBgTint
     */
    override fun getNavigationBarBgTint(): Int {
        // appContext is injected lazily through Koin, so the first color lookup resolves it.
        // Colors come from that context, not from the fragment's own context.
        return ContextCompat.getColor(appContext, R.color.accentButtonFontColor)
    }

    /**
     * @see INavigationBarPropsProvider.getNavigationBarTextTint
     */
    override fun getNavigationBarTextTint(): Int {
        return ContextCompat.getColor(appContext, R.color.deep_see_green)
    }

    /**
     * @see INavigationBarPropsProvider.getNavigationBarIconTint
     */
    override fun getNavigationBarIconTint(): Int {
        return ContextCompat.getColor(appContext, R.color.navigationBarIconColor)
    }

    /**
     * @see INavigationBarPropsProvider.getNavigationBarSeparatorTint
     */
    override fun getNavigationBarSeparatorTint(): Int {
        return ContextCompat.getColor(appContext, R.color.navigationBarSeparatorColor)
    }

    /**
     * Tracking-method for screen/page-views.
     *
     * @param pageView
     */
    fun trackPage(pageView: String) {
        // javaClass is the runtime subclass, so its simple name is reported with the screen.
        // activity is null when the fragment is not attached.
        trackingHelper.trackFirebaseScreen(activity, pageView, javaClass.simpleName)
        trackingHelper.trackFacebookEvent(pageView)
    }

    /**
     * Tracking-method for LeanPlum states.
     *
     * @param state LeanPlum-State-Name
     */
    fun trackState(state: String) {
        trackingHelper.trackLeanPlumState(state)
    }

    /**
     * Save state-data.
     *
     * @param outState
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_PAGE_PROPERTIES, pageProperties)
    }

    /**
     * OnCreate
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bundle means first creation. Tracking only then keeps recreated fragments from
        // sending the same page view or state again.
        if (savedInstanceState == null) {
            // do tracking etc only the first time when instance has been created
            pageProperties?.let {
                it.pageViewTracking?.let { pageView ->
                    trackPage(pageView)
                }
                it.leanplumState?.let { leanplumState ->
                    trackState(leanplumState)
                }
            }
        } else {
            // The key is checked first so a bundle saved without page properties is left alone.
            if (savedInstanceState.containsKey(ARG_PAGE_PROPERTIES)) {
                pageProperties = savedInstanceState.getParcelable(ARG_PAGE_PROPERTIES)
            }
        }
    }

    /**
     * Null by default: this base declares no shared elements. Subclasses override it to provide
     * the view-to-name map.
     */
    override fun sharedElements(): Map<View, String>? {
        return null
    }
}

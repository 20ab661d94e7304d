/*
 * Base for dialog fragments that resolves page properties from an assigned value, the arguments or
 * saved state, and tracks them once. It also supplies default navigation bar colors, sets the
 * status bar color on start, dismisses when a transparent root is tapped, and forwards dismissal
 * to the host activity. onCreate tracks only on a fresh start. onSaveInstanceState writes the
 * resolved properties, so a recreated instance restores them instead of tracking again.
 */
package de.alvenor.videoapp.global.fragments

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.interfaces.INavigationBarPropsProvider
import de.alvenor.videoapp.global.navigation.IPageProperties
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.tracking.TrackingHelper

import org.koin.java.KoinJavaComponent

/**
 * Base Dialog Fragment containing basic behaviors and implementations for the app's fragments.
 */
abstract class ABaseDialogFragment : DialogFragment(), IPageProperties, INavigationBarPropsProvider {

    /**
     * Companion object.
     */
    companion object {
        /**
         * The same key is used for the fragment arguments and for the saved-state bundle, so one
         * read path serves both.
         */
        const val ARG_PAGE_PROPERTIES = "pageProperties"
    }

    /**
     * Context
     */
    protected val mContext: Context = KoinJavaComponent.get(Context::class.java)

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
            // Once a non-null value is assigned, the arguments are no longer read; assigning null
            // brings back the fallback to the arguments.
            field = value
        }

    /**
     * @see INavigationBarPropsProvider.getNavigationBarTitle
     */
    override fun getNavigationBarTitle(context: Context): String {
        // An empty title is the default; subclasses override this to show a title.
        return ""
    }

    /**
     * @see INavigationBarPropsProvider.getNavigationBarBgTint
     */
    override fun getNavigationBarBgTint(): Int {
        // Colors are resolved from the context obtained from Koin when the fragment is
        // constructed, not from the fragment's own context.
        return ContextCompat.getColor(mContext, R.color.accentButtonFontColor)
    }

    /**
     * @see INavigationBarPropsProvider.getNavigationBarTextTint
     */
    override fun getNavigationBarTextTint(): Int {
        return ContextCompat.getColor(mContext, R.color.deep_see_green)
    }

    /**
     * @see INavigationBarPropsProvider.getNavigationBarIconTint
     */
    override fun getNavigationBarIconTint(): Int {
        return ContextCompat.getColor(mContext, R.color.navigationBarIconColor)
    }

    /**
     * @see INavigationBarPropsProvider.getNavigationBarSeparatorTint
     */
    override fun getNavigationBarSeparatorTint(): Int {
        return ContextCompat.getColor(mContext, R.color.navigationBarSeparatorColor)
    }

    /**
     * Tracking-method for screen/page-views.
     *
     * @param pageView
     */
    fun trackPage(pageView: String) {
        // The class's simple name is passed along with the page name, so each subclass reports
        // under its own name.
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


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The resolved value may come from the arguments and may be null; a null is still stored
        // under the key, so the restore step in onCreate assigns null and the getter falls back to
        // the arguments.
        outState.putParcelable(ARG_PAGE_PROPERTIES, pageProperties)
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so the status bar color is applied again each time the dialog
        // becomes visible.
        ViewUtils.setStatusBarColor(this, R.color.status_bar_color_onboarding)
    }

    /**
     * OnCreate
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bundle means a fresh instance; after recreation this branch is skipped, so page
        // views and states are not tracked twice.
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
            if (savedInstanceState.containsKey(ARG_PAGE_PROPERTIES)) {
                // The restored value is written to the backing field, so it takes priority over
                // the arguments from then on.
                pageProperties = savedInstanceState.getParcelable(ARG_PAGE_PROPERTIES)
            }
        }
        pageProperties?.breadcrumb
    }

    /**
     * Setup Click-Listeners
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.rootView.setOnClickListener {
            // The haptic feedback comes before the background check, so every tap on the root
            // vibrates even when the dialog stays open.
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            if (it.background is ColorDrawable) {
                // Only a ColorDrawable background that is exactly transparent dismisses; any other
                // background ignores the tap.
                if ((it.background as ColorDrawable).color == Color.TRANSPARENT) {
                    dismiss()
                }
            }
        }
    }

    /**
     * Call activity-listener.
     *
     * @param dialog
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The activity is notified only if it implements the listener; otherwise the dismissal
        // goes no further.
        if (activity is DialogInterface.OnDismissListener) {
            (activity as DialogInterface.OnDismissListener).onDismiss(dialog)
        }
    }
}

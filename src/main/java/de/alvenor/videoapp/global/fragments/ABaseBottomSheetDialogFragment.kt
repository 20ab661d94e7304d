package de.alvenor.videoapp.global.fragments

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import de.alvenor.videoapp.global.navigation.IPageProperties
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.tracking.TrackingHelper

import org.koin.java.KoinJavaComponent

/**
 * Base Bottom Sheet Dialog Fragment containing basic behaviors and implementations for the app's fragments.
 */
abstract class ABaseBottomSheetDialogFragment : BottomSheetDialogFragment(), IPageProperties {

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
    private val mContext: Context = KoinJavaComponent.get(Context::class.java)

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
     * Tracking-method for screen/page-views.
     *
     * @param pageView
     */
    fun trackPage(pageView: String) {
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
        // A null bundle means first creation. Skipping tracking on recreation, such as rotation or
        // process restore, keeps page views and states from being counted twice.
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
        pageProperties?.breadcrumb
    }

    /**
     * Setup Click-Listeners
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // rootView is the topmost view of the hierarchy. A tap there dismisses only when its
        // background is a ColorDrawable whose color is exactly Color.TRANSPARENT (0). Any other
        // background, including null, keeps the sheet open.
        view.rootView.setOnClickListener {
            if (it.background is ColorDrawable) {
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
        // Forwarded after super so the host activity is told of the dismissal. A null or
        // non-listener activity fails the `is` check and nothing is called.
        if (activity is DialogInterface.OnDismissListener) {
            (activity as DialogInterface.OnDismissListener).onDismiss(dialog)
        }
    }
}

/*
 * Shows a full-screen paywall of up to three subscription products, starts the billing flow for
 * the chosen one through SubscriptionManager and reacts to its onPurchaseSuccess and
 * onPurchaseError callbacks as its listener. After setupView wires the fixed views,
 * queryProductDetails waits until the offer eligibility manager reports initialisation, then
 * updateUI fills the chips, header banner and product cards on the UI thread. Tapping a card sets
 * selectedProduct and re-applies the selected or unselected margins to every card, and the submit
 * button buys selectedProduct. A CTA tracking map is filled for each purchase attempt, marked with
 * the conversion outcome and sent on the next attempt, on the callback or in onStop.
 */
package de.alvenor.videoapp.purchase

import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import bolts.Task
import bolts.TaskCompletionSource
import com.android.billingclient.api.ProductDetails
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.chip.Chip
import com.leanplum.utils.SizeUtil
import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.dialogs.AFullscreenDialogFragment
import de.alvenor.videoapp.global.events.PurchaseSuccessfulEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.getOrUseDefault
import de.alvenor.videoapp.global.extensions.numericOnly
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.helper.CrashlyticsLogger
import de.alvenor.videoapp.global.helper.CustomTypefaceSpan
import de.alvenor.videoapp.global.helper.TextViewLinkHandler
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreOfferVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.services.billing.ISubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.billing.SubscriptionOfferEligibilityManager
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.global.views.DiagonalLineView
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.purchase.dialogs.PrivacyDialogFragment
import de.alvenor.videoapp.purchase.dialogs.TermsDialogFragment
import de.alvenor.videoapp.purchase.model.IPurchaseModel
import de.alvenor.videoapp.purchase.model.PurchaseModel
import de.alvenor.videoapp.purchase.util.SubscriptionManager
import de.alvenor.videoapp.purchase.viewModel.ProductSubscriptionSkuProvider
import de.alvenor.videoapp.purchase.viewModel.ProductType
import de.alvenor.videoapp.purchase.viewModel.PurchaseItemsViewModel
import de.alvenor.videoapp.purchase.viewModel.introductoryPriceNumerical
import de.alvenor.videoapp.purchase.viewModel.originalOrGlobalOfferPrice
import de.alvenor.videoapp.purchase.viewModel.originalOrGlobalOfferPriceNumerical
import de.alvenor.videoapp.purchase.vo.PurchaseProductVo
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.EventBusException
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

/**
 * Acts as the SubscriptionManager listener: setupView registers this instance and onDestroy sets
 * the listener back to null, so purchase callbacks reach the fragment between those two points.
 */
class SubscriptionPurchaseDialogFragment : AFullscreenDialogFragment(),
    SubscriptionManager.SubscriptionManagerListener {

    private val mSessionModel: ISessionModel by KoinJavaComponent.inject(ISessionModel::class.java)
    /**
     * onPurchaseSuccess casts this to PurchaseModel for the eligibility refresh, so the injected
     * instance has to be that concrete class or the cast throws.
     */
    private val mPurchaseModel: IPurchaseModel by KoinJavaComponent.inject(IPurchaseModel::class.java)

    /**
     * Product the submit button buys; set by a card's click listener and cleared when updateUI
     * finds no connectivity, in which case a submit tap does nothing.
     */
    private var selectedProduct: PurchaseProductVo? = null
    /**
     * Its view id is written in onSaveInstanceState and looked up again in onViewStateRestored, so
     * initPurchaseItemButtons can click the same card after recreation instead of falling back to
     * item_1.
     */
    private var selectedProductView: View? = null
    internal val mSubscriptionManager: SubscriptionManager by KoinJavaComponent.inject(
        SubscriptionManager::class.java
    )
    /**
     * Every card found in initPurchaseItemButtons is appended and the list is never cleared, so
     * enablePurchaseButtons toggles cards added in earlier passes as well as the current ones.
     */
    private val mPurchaseButtons = ArrayList<CardView>()
    /**
     * Maps KEY_ITEM_1..KEY_ITEM_3 to the three card views; initPurchaseItemButtons looks cards up
     * with keys built as "item_%s", so those keys and these constants must stay in step.
     */
    private var mPurchaseViews = HashMap<String, View>()

    private val mConnectivityModel: IConnectivityModel by KoinJavaComponent.inject(
        IConnectivityModel::class.java
    )
    /**
     * Source of the per-card lists (features, prices, discount percentages, offer flags) that the
     * stylers read by card position 0 to 2.
     */
    internal val viewModel: PurchaseItemsViewModel by viewModel()
    /**
     * Holds at most one error alert: showAlert dismisses the previous one before showing a new
     * one, and onDestroy dismisses it so no dialog outlives the fragment.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Read from the arguments on every access and false when there are no arguments or the key is
     * absent; forwarded to the terms and privacy dialogs.
     */
    private val isSettings: Boolean
        get() = arguments?.getBoolean(ARG_IS_SETTINGS) ?: false

    /**
     * Pending CTA tracking map with the keys extraProperties, ctaName, ctaPlace and ctaLink;
     * fillCtaTrackingData creates it and requestCtaTrackingSubmissionWhenPossible sends it and
     * resets it to null.
     */
    private var purchasingCtaTrackables: MutableMap<String, Any?>? = null
    /**
     * Last map that was moved out of purchasingCtaTrackables; the success path and forced
     * submissions reuse it when the pending map was already sent, for instance by onStop before
     * the purchase result arrived.
     */
    private var latestPurchasingCtaTrackables: MutableMap<String, Any?>? = null
    /**
     * -1 means nothing was captured; both values are taken in onCreateView and handed to
     * ViewUtils.updateStatusBar in onStart and onStop.
     */
    private var previousStatusBarColor = -1
    private var previousStatusBarIconColorStatus = -1

    private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)
    private val internationalisationManager: InternationalizationManager by KoinJavaComponent.inject(
        InternationalizationManager::class.java
    )

    /**
     * Lines further down cast this to SubscriptionOfferEligibilityManager for the trial flag, the
     * trial length and the initialisation flow, so any other implementation would throw a
     * ClassCastException there.
     */
    private val subscriptionTrialEligibilityHelper: ISubscriptionOfferEligibilityManager by KoinJavaComponent.inject(
        ISubscriptionOfferEligibilityManager::class.java
    )

    /**
     * Read fresh on each access; when true, the trial texts are used and the offer banners and
     * per-card offer badges are suppressed.
     */
    internal val isEligibleForTrialOffer get() = (subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager).isEligibleForTrialOffer
    /**
     * Trial texts in the header and footer are chosen only when this is above zero, so a
     * trial-eligible user with 0 days sees the regular texts.
     */
    private val trialDays get() = (subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager).offerDurationInDays

    /**
     * Inflates the layout, caches the two card border sizes used by the margin and banner code,
     * and captures the activity's status bar state before onStart recolours it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_purchase_dialog, container, false)

        // These go into companion fields, so every instance shares them and the values read by the
        // most recently created view are the ones in effect; adjustItemMarginChanges subtracts
        // them from each layout margin.
        cardBoarderMarginUnSelected =
            resources.getDimensionPixelSize(R.dimen.product_screen_item_boarder_unselected_size)
        cardBoarderMarginSelected =
            resources.getDimensionPixelSize(R.dimen.product_screen_item_boarder_selected_size)

        // Capture happens only when the dialog already has a window; otherwise both values stay
        // -1.
        dialog?.window?.let {
            // Get the current status bar color and styling for restoring later.
            previousStatusBarIconColorStatus = (activity as? MainActivity)?.window?.decorView?.systemUiVisibility ?: -1
            previousStatusBarColor = (activity as? MainActivity)?.window?.statusBarColor ?: -1
        }

        return view
    }

    /**
     * 0 means no orientation is known yet, which onResume treats as "no rotation".
     */
    private var lastOrientation = 0
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            // The saved value is the orientation before recreation, so onResume can compare it
            // with the current one and detect a rotation.
            lastOrientation = savedInstanceState.getInt(KEY_LAST_ORIENTATION, 0)
        }
        initUi()
    }

    /**
     * setupView must come first because updateUI, reached through populateViews, relies on
     * mPurchaseViews and the listener it sets up; showPurchaseButtons(false) hides the products
     * behind the loading overlay until product details arrive.
     */
    private fun initUi() {
        setupView()
        showPurchaseButtons(false)
        populateViews()
    }

    private fun populateViews() {
        // The continuation is not guaranteed to run on the main thread, which is why all view work
        // inside it goes through runOnUiThread; when the activity is gone nothing is tracked or
        // drawn.
        queryProductDetails().continueWith {
            it.result.isEmpty()

            // populate views
            activity?.runOnUiThread {
                // Screen-view tracking payload; breadcrumb is added only when pageProperties
                // carries one.
                val trackingData: MutableMap<String, Any> = LinkedHashMap()
                pageProperties?.breadcrumb?.let {
                    trackingData["breadcrumb"] = it
                }

                // Pairs each product's offer-or-original price with its introductory price by
                // position and averages the discounts in getAvgOfferTypeValue; a
                // NumberFormatException is reported and the literal string "null" is tracked.
                trackingData["offer_type"] = try {
                    getAvgOfferTypeValue(
                        it.result.map { product -> product.originalOrGlobalOfferPriceNumerical() }
                            .zip(it
                                .result
                                .map { product -> product.introductoryPriceNumerical() }
                            )
                    )
                } catch (e: NumberFormatException) {
                    CrashlyticsLogger.reportToCrashlyticsNow(
                        TAG,
                        e.toString(),
                        mSessionModel.userId
                    )
                    "null"
                }

                // Tracked once per populateViews run, before the cards are built by updateUI.
                trackingHelper.trackScreen(
                    trackingData,
                    "Purchase screen viewed",
                    "Purchase screen",
                    "Purchase screen"
                )

                updateUI()
            }
        }
    }

    /**
     * Stores -1 when no card is selected so the restore step can skip it, and records the current
     * orientation for rotation detection.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_SELECTED_PRODUCT_VIEW_ID, selectedProductView?.id ?: DEFAULT_INT_VALUE)
        outState.putInt(KEY_LAST_ORIENTATION, resources.configuration.orientation)
    }

    /**
     * Runs after onViewCreated, so the saved id is resolved against the new view hierarchy; the
     * card's click is then replayed by initPurchaseItemButtons once products load.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.getInt(KEY_SELECTED_PRODUCT_VIEW_ID, DEFAULT_INT_VALUE)
            ?.takeIf { it != DEFAULT_INT_VALUE }?.apply {
                selectedProductView = view?.findViewById(this)
            }
    }

    /**
     * Example: saved orientation 1 and current orientation 2 differ and neither is 0, so
     * onScreenRotation runs; on first start lastOrientation is 0 and the check is skipped.
     */
    override fun onResume() {
        super.onResume()

        val orientation = resources.configuration.orientation
        if (lastOrientation != 0 && lastOrientation != orientation) {
            Log.d("onResume()", "Orientation changed, this is a screen rotation")
            onScreenRotation()
        }

        // Updated on every resume so the next comparison is against the latest orientation.
        lastOrientation = orientation
    }

    /**
     * Only tablets run an extra product query and updateUI pass; phones keep what initUi's
     * populateViews produced.
     */
    private fun onScreenRotation() {
        if (resources.getBoolean(R.bool.is_tablet)) {

            queryProductDetails().continueWith {
                activity?.runOnUiThread {
                    updateUI()
                }
            }
        }
    }

    /**
     * Once isInitialisedFlow emits true, ProductDetailsCollector has the view model query the
     * products into their 12/6/1-month slots and completes the returned task with them.
     * Collection runs until the view lifecycle ends, so if initialisation never reports true, the
     * task never completes and the loading overlay stays up. Needs a view, because
     * viewLifecycleOwner throws before onCreateView or after onDestroyView.
     */
    private fun queryProductDetails(): Task<List<ProductDetails>> {
        val task = TaskCompletionSource<List<ProductDetails>>()

        // check if the initialisation has finished
        viewLifecycleOwner.lifecycleScope.launch {
            (subscriptionTrialEligibilityHelper as SubscriptionOfferEligibilityManager)
                .isInitialisedFlow.collect(ProductDetailsCollector<Unit>(this@SubscriptionPurchaseDialogFragment, task))
        }
        // The task is returned uncompleted; callers chain continueWith and their continuation runs
        // only after ProductDetailsCollector completes it.
        return task.task
    }

    /**
     * onStart can run several times while unregistering happens only in onDismiss, so a repeated
     * register call throws EventBusException, which is caught here.
     */
    override fun onStart() {
        super.onStart()

        try {
            EventBus.getDefault().register(this)
        } catch (e: EventBusException) {
            // event bus already registered
        }

        // Applies the filter-screen status bar colour to the dialog window and passes the captured
        // colour and flags along for the later reset.
        activity?.apply {
            val statusBarColor = ContextCompat.getColor(
                this,
                R.color.status_bar_color_filter_screen
            )
            ViewUtils.updateStatusBar(
                this,
                dialog?.window,
                resetStatusBar = false,
                previousStatusBarColor,
                previousStatusBarIconColorStatus,
                statusBarColor
            )
        }
    }

    /**
     * Restores the captured status bar state, then sends any pending CTA tracking so an attempt
     * still gets tracked when no purchase callback arrives before the dialog stops.
     */
    override fun onStop() {
        ViewUtils.updateStatusBar(
            activity,
            dialog?.window,
            resetStatusBar = true,
            previousStatusBarColor,
            previousStatusBarIconColorStatus,
            targetColor = null
        )
        requestCtaTrackingSubmissionWhenPossible()
        super.onStop()
    }

    /**
     * Dismissing the alert keeps it from outliving the fragment, and clearing the listener keeps
     * the manager from calling into a destroyed fragment.
     */
    override fun onDestroy() {
        alertDialog?.dismiss()
        mSubscriptionManager.setListener(null)
        super.onDestroy()
    }

    /**
     * Does nothing without an activity; otherwise hides the overlay and, only when the session now
     * has a valid pass, refreshes eligibility, tracks the conversion, shows the expiry toast and
     * closes the dialog.
     */
    override fun onPurchaseSuccess() {
        if (activity == null) return
        if (isVisible) {
            setLoadingOverlayVisibility(false)
        }

        // Without a valid pass the dialog stays open with the overlay hidden and no conversion
        // tracking is sent.
        if (mSessionModel.hasValidPass()) {
            activity?.let {
                // Refresh lets the trial and offer state reflect the new subscription.
                subscriptionTrialEligibilityHelper.refresh(
                    it,
                    mSubscriptionManager,
                    mPurchaseModel as PurchaseModel
                )
            }

            // Date printed as two-digit day, two-digit month and four-digit year separated by
            // dots; an empty string is used when there is no session data or no expiry.
            val sdfPrintTarget = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
            val expiryDate = mSessionModel.sessionData?.passExpiresAt?.let {
                sdfPrintTarget.format(
                    it
                )
            } ?: ""

            val message =
                String.format(
                    requireContext().getString(R.string.toast_subscription_expires_at),
                    expiryDate
                )

            // When the pending map was already sent, for instance by onStop, the last sent map is
            // taken back so the conversion can still be recorded.
            if (purchasingCtaTrackables == null) {
                purchasingCtaTrackables = latestPurchasingCtaTrackables
            }

            purchasingCtaTrackables?.let { ctaTracking ->
                val breadcrumbSize = pageProperties?.breadcrumb?.size ?: 2
                ctaTracking["ctaLink"] = pageProperties?.breadcrumb?.getOrNull(breadcrumbSize - 2) ?: ""


                (ctaTracking.getOrDefault("extraProperties", null) as? MutableMap<String, Any?>)
                    ?.set("conversion", true)

                // set conversion true during conversion tracking
                (ctaTracking.getOrUseDefault(
                    "extraProperties",
                    null
                ) as? MutableMap<String, Any?>)?.let { purchasingExtraCtaTracking ->
                    purchasingExtraCtaTracking["conversion"] = true
                }
            }

            // forceSubmission makes the submitter fall back to the last sent map as well, then
            // sends the map with conversion true and moves it to latestPurchasingCtaTrackables.
            requestCtaTrackingSubmissionWhenPossible(forceSubmission = true)

            // The toast, the event and the dismissal run on the main thread;
            // dismissAllowingStateLoss is used because the callback can arrive after the
            // fragment's state was saved, when a plain dismiss would throw.
            activity?.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                // This fragment is itself subscribed to PurchaseSuccessfulEvent, so
                // onPurchaseSuccessful also posts a guarded dismiss.
                EventBus.getDefault().post(PurchaseSuccessfulEvent())

                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Hides the overlay first, returns when the activity is gone or finishing, marks and sends any
     * pending tracking as a failed conversion, then reacts to the manager's error code.
     */
    override fun onPurchaseError(error: String?) {
        if (isVisible) {
            setLoadingOverlayVisibility(false)
        }

        if (activity == null || activity?.isFinishing == true) {
            return
        } else if (purchasingCtaTrackables != null) {
            purchasingCtaTrackables?.let { ctaTracking ->
                ctaTracking["ctaLink"] =
                    pageProperties?.breadcrumb?.lastOrNull() ?: "Purchase screen"

                // set conversion false during conversion tracking
                (ctaTracking.getOrUseDefault(
                    "extraProperties",
                    null
                ) as? MutableMap<String, Any?>)?.let { purchasingExtraCtaTracking ->
                    purchasingExtraCtaTracking["conversion"] = false
                }
            }
        }

        // Without a pending map this only reaches fillCtaTrackingData with null, which returns at
        // once.
        requestCtaTrackingSubmissionWhenPossible()

        // The code is read from the manager after the callback, not from the error argument, which
        // is only used in the Crashlytics report.
        when (val errorCode = mSubscriptionManager.errorCode) {
            1 -> {
                // user cancelled buy process
                // enable buttons again
                enablePurchaseButtons(true)
            }

            -99 -> {
                // For -99 the alert text is the manager's stored API exception message, or an
                // empty string when there is none.
                val apiException = mSubscriptionManager.getApiException()
                showAlert(apiException?.message ?: "")
            }

            else -> {
                // Any other code keeps the purchase buttons disabled and shows an alert with the
                // code and debug message, whose OK button closes the whole purchase dialog; the
                // error is also reported to Crashlytics.
                val debugMessage = mSubscriptionManager.debugMessage
                val message = String.format(
                    getString(R.string.error_purchase_abo_default_message),
                    errorCode,
                    debugMessage
                )
                showAlert(message)
                CrashlyticsLogger.reportToCrashlyticsNow(
                    TAG,
                    "error: $error, message: $debugMessage",
                    mSessionModel.userId
                )
            }
        }
    }

    /**
     * Uses requireView throughout, so it must run after the view exists, which onViewCreated
     * guarantees.
     */
    private fun setupView() {
        val buttonClose = requireView().findViewById<ImageView>(R.id.buttonClose)
        val root: ViewGroup = requireView().findViewById(R.id.root)
        val blurView: BlurView = requireView().findViewById(R.id.blurView)
        val textViewFooterBody2: TextView = requireView().findViewById(R.id.textViewFooterBody2)
        val item1: View = requireView().findViewById(R.id.item1)
        val item2: View = requireView().findViewById(R.id.item2)
        val item3: View = requireView().findViewById(R.id.item3)

        //for blur
        blurView.setupWith(root)
            .setFrameClearDrawable(ColorDrawable(0))
            .setBlurAlgorithm(RenderScriptBlur(activity))
            .setBlurRadius(20f)
            .setHasFixedTransformationMatrix(true)

        // Tracks the close tap with the first breadcrumb entry as link, or "" without one, before
        // dismissing; dismissal leads to onDismiss, which unregisters from EventBus.
        buttonClose.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

            trackingHelper.trackCTAClick(
                null,
                ctaName = "close",
                ctaPlace = "Purchase screen",
                ctaLink = pageProperties?.breadcrumb?.firstOrNull() ?: ""
            )

            dismiss()
        }

        textViewFooterBody2.movementMethod =
            object : TextViewLinkHandler() {
                // Links are matched case-insensitively by substring, with "terms" checked before
                // "privacy"; any other URL is ignored.
                override fun onLinkClick(url: String) {
                    if (url.lowercase().contains("terms")) {
                        TermsDialogFragment.navToThis(
                            pageProperties?.breadcrumb,
                            isSettings = isSettings
                        )
                    } else if (url.lowercase().contains("privacy")) {
                        PrivacyDialogFragment.navToThis(
                            pageProperties?.breadcrumb,
                            isSettings = isSettings
                        )
                    }
                }
            }

        // updateUpperFooterBodyTextStyle looks up and styles textViewFooterBody1 itself.
        textViewFooterBody2.let { updateUpperFooterBodyTextStyle(requireContext()) }

        // A fresh map replaces the old one, so a second setupView call leaves only the current
        // view's cards in it.
        mPurchaseViews = HashMap()
        mPurchaseViews[KEY_ITEM_1] = item1
        mPurchaseViews[KEY_ITEM_2] = item2
        mPurchaseViews[KEY_ITEM_3] = item3
        // From here on, purchase callbacks reach this fragment.
        mSubscriptionManager.setListener(this)
    }

    /**
     * Without a view, buttonSubmit is null and only the button text step is skipped; when offline
     * it clears the selection and closes the dialog, otherwise it builds the product UI from the
     * manager's product list.
     */
    private fun updateUI() {

        val buttonSubmit: Button? = view?.findViewById(R.id.buttonSubmit)

        // Guards the late continuation from queryProductDetails against a fragment that was
        // already removed.
        if (isAdded && context != null) {
            val footerContainer: LinearLayout? =
                view?.findViewById(R.id.linearLayoutFooterContainer)
            val productsContainer: LinearLayout? =
                view?.findViewById(R.id.linearLayoutProductsContainer)
            // Compared for equality with Locale.GERMAN, which has a language and no country, so a
            // locale that also carries a country does not count as German here.
            val isLanguageGerman =
                internationalisationManager.getTargetPresentationLocale(requireContext(), null) == Locale.GERMAN

            // Offline: the selection is cleared and both containers hidden so nothing can be
            // bought, then the dialog closes.
            if (!mConnectivityModel.isConnected()) {
                selectedProduct = null
                selectedProductView = null
                footerContainer?.setVisible(false)
                productsContainer?.setVisible(false)
                // Posting lets the current call finish before dismiss runs.
                view?.post { dismiss() }
            } else {

                // When the manager has no product list yet, none of the product UI is built and
                // the loading overlay set by initUi stays visible.
                mSubscriptionManager.productDetailsList?.let { productDetailsList ->
                    mPurchaseModel.productDetails = productDetailsList
                    // The listener buys whatever selectedProduct holds at tap time, so it stays
                    // correct when the user switches cards later.
                    buttonSubmit?.setOnClickListener {
                        it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                        selectedProduct?.productDetails?.let { it1 -> onPurchaseClicked(it1) }
                    }

                    // Init the top banner of the screen
                    initTopBanner(showDelayInMs = OFFER_BANNER_SHOW_DELAY_IN_MS)

                    // Chips and banner are rebuilt on every updateUI pass, including the extra
                    // pass after a tablet rotation.
                    initChips()
                    // Passed down so the card styling can pick word order and offer layout for
                    // German.
                    initPurchaseItemButtons(isLanguageGerman = isLanguageGerman)
                }
            }
        }

        // Runs whether or not the view was built above; trial eligibility picks between the trial
        // and regular submit label.
        if (isEligibleForTrialOffer) {
            buttonSubmit?.text = getString(R.string.new_paywall_button_1_trial)
        } else {
            buttonSubmit?.text = getString(R.string.purchase_abo_submit_button_text)
        }
    }

    /**
     * Initialize the buttons for the purchase items
     */
    private fun initPurchaseItemButtons(isLanguageGerman: Boolean) {
        // Keeps a product only if its SKU maps to a ProductSubscriptionSkuProvider matching some
        // ProductType; products without a SKU or with an unknown one are dropped, and an empty
        // product list yields null and no cards.
        val purchaseProducts = mPurchaseModel.products.takeIf { it.isNotEmpty() }?.filter { product ->
            product.subscriptionSKU?.let { ProductSubscriptionSkuProvider.valueOfSubscriptionSKU(it) }
                ?.let { provider ->
                    ProductType.entries.any { productType ->
                        provider.isMatch(productType)
                    }
                } == true
        }

        context?.let { context ->
            val textViewSubmitTitle: TextView =
                requireView().findViewById(R.id.textViewSubmitTitle)

            // All three slots are hidden first so slots without a product stay hidden; with two
            // products, item_3 remains GONE.
            for (v in mPurchaseViews.entries) {
                v.value.visibility = View.GONE
            }

            // 1-based counter that follows the filtered list order, so the first kept product
            // fills item_1.
            var i = 1
            purchaseProducts?.forEach { purchaseProductVO ->

                if (purchaseProductVO.extendedInformation == null) {
                    // Only logs: the card is still built and its title texts stay null.
                    Log.e(
                        "initPurchaseItemButtons()",
                        "purchaseProductVO.extendedInformation is null!"
                    )
                }

                // A fourth product would produce "item_4", which has no view, so nothing is shown
                // or added for it while the counter still advances.
                val itemId = String.format("item_%s", i)

                val item = mPurchaseViews[itemId]
                item?.visibility = View.VISIBLE
                val selectedButton =
                    item?.findViewById<androidx.cardview.widget.CardView>(R.id.constraintLayoutItemContainer)

                selectedButton?.let {
                    mPurchaseButtons.add(it)
                }
                // Tapping selects this product, sets the submit title with its title, fades the
                // other cards to 0.6 alpha over 360 ms, and re-applies selected or unselected
                // margins to every card.
                selectedButton?.setOnClickListener {
                    it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

                    selectedProduct = purchaseProductVO
                    selectedProductView = mPurchaseViews[itemId]
                    textViewSubmitTitle.text =
                        ViewUtils.getSpanned(
                            String.format(
                                context.getString(R.string.purchase_abo_submit_title),
                                purchaseProductVO.extendedInformation?.title
                            )
                        )

                    for ((key, value) in mPurchaseViews.entries) {
                        ViewUtils.animateAlpha(
                            value,
                            if (key == itemId) 1.0f else .6f, 360
                        )
                        // The single key/value pair is wrapped in a one-entry map only to hand it
                        // over as a Map.Entry.
                        adjustItemMarginChanges(entry = mapOf(key to value).entries.first(), itemId)
                    }
                }
                // Styling runs during setup, independent of the click, so every card shows its
                // prices and badges before any tap.
                stylizeProductItemView(
                    selectedButton,
                    itemId,
                    purchaseProductVO,
                    isLanguageGerman = isLanguageGerman
                )
                i += 1
            }
        }

        // Shows the products container and hides the loading overlay.
        showPurchaseButtons(true)

        // The restored selection wins; without one the first card is used.
        val productView =
            selectedProductView ?: mPurchaseViews[KEY_ITEM_1]
        val productPlaceholder =
            productView?.findViewById<View>(R.id.constraintLayoutItemContainer)
        // Performing the click runs the listener above, so the selection, submit title and margins
        // are applied without a user tap.
        productPlaceholder?.performClick()

        (productPlaceholder)?.post {
            // Runs after the click's view changes are queued; isAdded guards against a dialog
            // dismissed meanwhile, and both containers, possibly hidden earlier, become visible
            // again.
            if (isAdded) {
                val footerContainer: LinearLayout? =
                    view?.findViewById(R.id.linearLayoutFooterContainer)
                val productsContainer: LinearLayout? =
                    view?.findViewById(R.id.linearLayoutProductsContainer)

                // Enable drawing the views again
                footerContainer?.setVisible(true)
                productsContainer?.setVisible(true)
            }
        }
    }

    /**
     * Picks the card's feature list by slot (item_1 is 0, item_2 is 1, item_3 is 2) and the row
     * text by index; for example, a card with two features shows rows 0 and 1 and hides rows 2 and
     * 3, and an unknown key hides every row.
     */
    private fun updateItemFeatureText(
        groupProductFeature: ConstraintLayout,
        index: Int,
        purchaseItemId: String
    ) {
        val textViewProductFeature: TextView =
            groupProductFeature.findViewById(R.id.tv_profit)

        val itemFeatureText =
            when (purchaseItemId) {
                KEY_ITEM_1 -> viewModel.getItemsFeatures().getOrNull(0)
                KEY_ITEM_2 -> viewModel.getItemsFeatures().getOrNull(1)
                KEY_ITEM_3 -> viewModel.getItemsFeatures().getOrNull(2)
                else -> listOf()
            }

        val featureText = itemFeatureText?.getOrNull(index)
        if (featureText != null) {
            textViewProductFeature.text = featureText
            groupProductFeature.visibility = View.VISIBLE
        } else {
            // hide the product feature row view
            groupProductFeature.visibility = View.GONE
        }
    }

    /**
     * item_2 gets its own colour and anything else the item_3 colour; background, icon tint,
     * stroke and title all use it, while the offer title and the parent's large global-offer badge
     * are hidden.
     */
    private fun setSecondaryStyledButtonView(
        cardView: CardView?,
        purchaseItemId: String
    ) {
        val newColor =
            ContextCompat.getColor(
                requireContext(),
                if (purchaseItemId == KEY_ITEM_2) {
                    R.color.product_item_button_2_background
                } else {
                    R.color.product_item_button_3_background
                }
            )

        if (cardView != null) {
            val textViewItemOfferTitle: TextView =
                cardView.findViewById(R.id.textViewItemOfferTitle)
            val textViewItemTitle: TextView = cardView.findViewById(R.id.textViewItemTitle)
            val textViewItemIcon: ImageView = cardView.findViewById(R.id.imageViewItemIcon)
            val groupGlobalOfferBadgeBig: Group =
                (cardView.parent as View).findViewById(R.id.groupGlobalOfferBadge)
            val imageViewStroke: DiagonalLineView = cardView.findViewById(R.id.imageViewStroke)

            cardView.setCardBackgroundColor(newColor)
            textViewItemOfferTitle.visibility = View.GONE
            textViewItemIcon.setColorFilter(
                newColor,
                PorterDuff.Mode.SRC_IN
            )
            imageViewStroke.updateColor(newColor)
            textViewItemTitle.setTextColor(newColor)
            groupGlobalOfferBadgeBig.visibility = View.GONE
        }
    }

    /**
     * Because stylizeProductItemView calls this after its offer branch, the small badge on the
     * first card ends up hidden even when that branch made it visible, while the offer title is
     * shown.
     */
    private fun setPrimaryStyledButtonView(
        cardView: CardView?
    ) {
        val newColor =
            ContextCompat.getColor(
                requireContext(),
                R.color.product_item_primary_background
            )
        if (cardView != null) {
            val textViewItemOfferTitle: TextView =
                cardView.findViewById(R.id.textViewItemOfferTitle)
            val textViewItemTitle: TextView = cardView.findViewById(R.id.textViewItemTitle)
            val textViewItemIcon: ImageView = cardView.findViewById(R.id.imageViewItemIcon)
            val groupGlobalOfferBadgeSmall: Group =
                (cardView.parent as View).findViewById(R.id.group_badge_small)
            val imageViewStroke: DiagonalLineView = cardView.findViewById(R.id.imageViewStroke)

            cardView.setCardBackgroundColor(newColor)
            textViewItemOfferTitle.visibility = View.VISIBLE
            textViewItemIcon.setColorFilter(
                newColor,
                PorterDuff.Mode.SRC_IN
            )
            imageViewStroke.updateColor(newColor)
            textViewItemTitle.setTextColor(newColor)
            groupGlobalOfferBadgeSmall.visibility = View.GONE
        }
    }

    /**
     * Shows the overlay and disables every card and the submit button so a second tap cannot start
     * another flow, then tracks and launches; the buttons come back only through onPurchaseError
     * with code 1.
     */
    private fun onPurchaseClicked(productDetails: ProductDetails) {

        if (isVisible) {
            setLoadingOverlayVisibility(true)
        }

        view?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

        enablePurchaseButtons(false)
        // submits pending CTA tracking data and fills it for the selected product
        requestCtaTrackingSubmissionWhenPossible(productDetails = productDetails)

        val activity = requireActivity()
        // Launched after the tracking map is filled, so the purchase callbacks find it ready for
        // marking.
        mSubscriptionManager.launchPurchaseFlow(activity, productDetails)
    }

    /**
     * Sends the pending map if there is one, archives it as latestPurchasingCtaTrackables, then
     * prepares a new one for productDetails; with null details no new map is made.
     */
    private fun requestCtaTrackingSubmissionWhenPossible(
        productDetails: ProductDetails? = null,
        forceSubmission: Boolean = false
    ) {

        // A forced submission resends the last map when nothing is pending, as the success path
        // needs.
        if (forceSubmission && purchasingCtaTrackables == null) {
            purchasingCtaTrackables = latestPurchasingCtaTrackables
        }

        purchasingCtaTrackables?.let { ctaTracking ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val extraProperties =
                    ctaTracking.getOrUseDefault("extraProperties", null) as?
                            Map<String, Any>

                trackingHelper.trackCTAClick(
                    extraProperties,
                    ctaName = ctaTracking.getOrUseDefault("ctaName", "null") as String,
                    ctaPlace = ctaTracking.getOrUseDefault("ctaPlace", "null") as String,
                    ctaLink = ctaTracking.getOrUseDefault("ctaLink", "null") as String
                )
            }
            // Archiving before clearing lets a later success callback recover the map.
            latestPurchasingCtaTrackables = purchasingCtaTrackables
            purchasingCtaTrackables = null
        }

        // Runs after the send so the new map is not submitted right away.
        fillCtaTrackingData(productDetails)
    }

    private fun enablePurchaseButtons(enable: Boolean) {
        // requireView throws once the view is destroyed, so this must only run while the view
        // exists.
        val buttonSubmit: Button? = requireView().findViewById(R.id.buttonSubmit)
        mPurchaseButtons.forEach {
            it.isEnabled = enable
        }
        buttonSubmit?.isEnabled = enable
    }

    /**
     * Products and loading overlay are shown inversely: hiding the products always shows the
     * overlay.
     */
    private fun showPurchaseButtons(show: Boolean) {

        val productsContainer: LinearLayout? =
            view?.findViewById(R.id.linearLayoutProductsContainer)

        productsContainer?.setVisible(show)

        setLoadingOverlayVisibility(!show)
    }

    /**
     * The alert cannot be cancelled; its OK button dismisses this purchase dialog, not just the
     * alert, because the lambda's dismiss resolves to the fragment.
     */
    internal fun showAlert(message: String) {
        alertDialog?.dismiss()

        val builder =
            AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme).apply {
                setCancelable(false)
                // Title and button text are null when the fragment has no context at that moment.
                setTitle(this@SubscriptionPurchaseDialogFragment.context?.getString(R.string.error_default_headline))
                setMessage(message)
                setPositiveButton(this@SubscriptionPurchaseDialogFragment.context?.getString(R.string.label_ok)) { _, _ ->
                    dismiss()
                }
            }
        alertDialog = builder.show()
    }

    /**
     * Chips come from the view model's global product feature list.
     */
    private fun initChips() {
        showChips(viewModel.globalProductFeatures)
    }

    private fun showChips(items: List<String>) {
        val flexboxChipGroup: FlexboxLayout? = view?.findViewById(R.id.chipGroup)


        // Clearing first keeps repeated updateUI passes from stacking duplicate chips.
        flexboxChipGroup?.removeAllViews()
        for (item in items) {
            val chip = createFilterOptionsChipView(item)
            val layoutParams =
                FlexboxLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
                        .WRAP_CONTENT
                )
            // spacing above the chip
            layoutParams.topMargin =
                resources.getDimensionPixelSize(R.dimen.purchase_item_chips_spacing)

            // Each chip gets the configured top spacing and wraps its content inside the flexbox.
            chip.layoutParams = layoutParams
            flexboxChipGroup?.addView(chip)
        }
    }

    private fun createFilterOptionsChipView(text: String): Chip {
        // Inflated without a parent, so the caller supplies the layout params.
        val chipView = layoutInflater.inflate(
            R.layout.layout_chip_product_feature_item,
            null, false
        ) as Chip
        // A generated id avoids clashes between the chips added to the same group.
        chipView.id = View.generateViewId()
        chipView.text = text
        val typeface =
            ResourcesCompat.getFont(chipView.context, R.font.source_sans_pro_semi_bold)
        chipView.setTypeface(typeface, Typeface.BOLD)
        // Disabled so the chips act as static labels rather than toggles.
        chipView.isEnabled = false
        return chipView
    }

    /**
     * Decides the header text immediately and the banner and badge layout after showDelayInMs;
     * hide = true forces both the top banner and the offer badge off.
     */
    private fun initTopBanner(
        hide: Boolean? = null,
        showDelayInMs: Long = 0
    ) {
        val textViewHeader: TextView = requireView().findViewById(R.id.textViewHeader)
        val textViewUpperBanner: TextView = requireView().findViewById(R.id.textViewUpperBanner)
        val groupUpperBanner: Group = requireView().findViewById(R.id.groupUpperBanner)

        val buttonClose: ImageButton = requireView().findViewById(R.id.buttonClose)
        val textViewPrimaryOfferBadgeTitle: TextView =
            requireView().findViewById(R.id.textViewPrimaryOfferBadgeTitle)
        val textViewPrimaryOfferBadgeSubtext: TextView =
            requireView().findViewById(R.id.textViewPrimaryOfferbadgeSubtext)
        val groupGlobalOfferBadgeSmall: Group =
            requireView().findViewById(R.id.groupGlobalOfferBadge)
        val isTablet = resources.getBoolean(R.bool.is_tablet)
        // True when at least one card has an ongoing offer.
        val anyAppProductOnOffer = viewModel.isItemWithOngoingOffer.any { it }
        val bannerTitle = viewModel.getBadgeTitle()
        @Suppress("UnnecessaryVariable")
        val offerBadgeTitle = viewModel.getGlobalOfferDiscountPercentage()
        val offerBadgeSubText =
            viewModel.getBadgeSubtitle()
        val remainingTimeInDays = viewModel.getGlobalOfferRemainingDays()

        // Example: a non-blank title, one card on offer, remaining days null (counted as 0) and no
        // trial eligibility shows the top banner; trial eligibility always hides it.
        var showTopOfferBanner = bannerTitle
            .isNotBlank() && anyAppProductOnOffer && (remainingTimeInDays ?: 0) >= 0 && !isEligibleForTrialOffer

        // The offer badge needs a discount percentage above 0 (null counts as 0) and a non-blank
        // subtitle besides an offer and no trial eligibility.
        var showApplicationOfferBanner = anyAppProductOnOffer && (offerBadgeTitle
            ?: 0) > 0 && offerBadgeSubText.isNotBlank() && !isEligibleForTrialOffer

        if (hide == true) {
            showTopOfferBanner = false
            showApplicationOfferBanner = false
        }

        // Without the offer badge, the header is animated to its default top margin after 100 ms.
        if (!showApplicationOfferBanner) {
            view?.postDelayed(
                {
                    textViewHeader.post {
                        if (isAdded) {
                            val margin = requireContext().resources.getDimensionPixelOffset(
                                R.dimen.purchase_item_main_title_margin_top
                            )
                            overlayAnimateViewTopMargin(textViewHeader, margin)
                        }
                    }
                },
                100
            )
        }

        // Picks among four headlines: trial or regular, each in a variant with and without the
        // offer badge; the trial ones include the day count.
        val headerText = if (isEligibleForTrialOffer && trialDays > 0) {
            getString(
                if (showApplicationOfferBanner) {
                    R.string.purchase_abo_headline_trial_2
                } else {
                    R.string.purchase_abo_headline_trial_1
                }, trialDays
            )
        } else {
            getString(
                if (showApplicationOfferBanner) {
                    R.string.purchase_abo_headline_2
                } else {
                    R.string.purchase_abo_headline_1
                }
            )
        }

        textViewHeader.text = headerText

        textViewHeader.visibility = View.VISIBLE

        // Posted after showDelayInMs (600 ms from updateUI), with isAdded guarding a dialog closed
        // during the wait.
        view?.postDelayed({
            if (isAdded) {
                // show upper banner of screen if it is applicable
                if (showTopOfferBanner) {
                    // Shows the offer duration title and pushes the close button's grandparent
                    // down by the banner height.
                    textViewUpperBanner.text = viewModel.globalOfferDurationBannerTitle
                    val upperBannerImageHeight =
                        resources.getDimensionPixelOffset(R.dimen.purchase_screen_banner_height)

                    textViewUpperBanner.setVisible(true)
                    val topViewview = buttonClose.parent.parent as View

                    overlayAnimateViewTopMargin(topViewview, upperBannerImageHeight)

                    // On smaller screens reduce banner text size if the remaining days are equal to zero
                    if (!isTablet) {
                        val textSize =
                            resources.getDimension(R.dimen.product_screen_main_offer_banner_text_size)
                        // On phones the size drops by 6 pixels only when exactly 0 days remain,
                        // and is converted to sp because the textSize setter takes sp; a null or
                        // non-zero day count keeps the full size.
                        val pixelsToSp = viewModel.getGlobalOfferRemainingDays()?.takeIf { it == 0 }?.let {
                            ViewUtils.pixelsToSp(textSize - 6, requireContext())
                        } ?: ViewUtils.pixelsToSp(textSize, requireContext())
                        textViewUpperBanner.textSize = pixelsToSp
                    }
                } else {
                    // Without the top banner, its group and text are hidden and the close button's
                    // grandparent returns to its default top margin.
                    groupUpperBanner.setVisible(false)
                    textViewUpperBanner.setVisible(false)

                    val topMargin = requireContext().resources.getDimensionPixelOffset(
                        R.dimen.purchase_screen_close_button_top_margin
                    )
                    val topViewview = buttonClose.parent.parent as View
                    overlayAnimateViewTopMargin(topViewview, topMargin)
                }

                // show application global offer product badge if it is applicable
                if (showApplicationOfferBanner) {
                    // The badge title uses the same banner title as the top banner, while the
                    // subtext is fetched again from the view model.
                    textViewPrimaryOfferBadgeTitle.text = bannerTitle
                    textViewPrimaryOfferBadgeSubtext.text = viewModel.getBadgeSubtitle()
                    // The small badge appears half the delay later, 300 ms with the default 600
                    // ms.
                    textViewUpperBanner.postDelayed(
                        {
                            if (isAdded) {
                                if (!showTopOfferBanner) {
                                    // Without the top banner the header moves down to leave room
                                    // for the badge: for a selected border of 4 px and a title
                                    // margin of 20 px it becomes 3 × 4 + 20 = 32 px.
                                    val topMargin =
                                        (cardBoarderMarginSelected * 3) + requireContext().resources
                                            .getDimensionPixelOffset(
                                                R.dimen.purchase_item_main_title_margin_top
                                            )
                                    overlayAnimateViewTopMargin(
                                        textViewHeader,
                                        topMargin,
                                        durationInMillis = 200
                                    )
                                }
                                groupGlobalOfferBadgeSmall.setVisible(true)
                            }
                        },
                        (showDelayInMs * .5).toLong()
                    )

                } else {
                    groupGlobalOfferBadgeSmall.setVisible(false)
                }
            }
        }, showDelayInMs)
    }

    /**
     * Picks the trial footer or the regular footer and bolds the target phrase where it occurs;
     * when the trial text lacks the phrase, indexOf gives -1 and no span is added.
     */
    private fun updateUpperFooterBodyTextStyle(context: Context) {
        val textViewFooterBody1: TextView = requireView().findViewById(R.id.textViewFooterBody1)
        val textViewFooterBody1Target =
            context.getString(R.string.purchase_abo_footer_body_1_target_text)

        var footerText: String
        footerText = if (isEligibleForTrialOffer && trialDays > 0) {
            context.getString(R.string.purchase_abo_footer_body_trial_1, trialDays)
        } else {
            context.getString(R.string.purchase_abo_footer_body_1, textViewFooterBody1Target)
        }

        val fontBold = ResourcesCompat.getFont(context, R.font.source_sans_pro_bold)
        // Example: in "Cancel anytime in Settings" with target "Settings", the span covers indices
        // 18 to 26.
        val startIndex = footerText.indexOf(textViewFooterBody1Target)
        val endIndex = startIndex + textViewFooterBody1Target.length

        val spannable = SpannableStringBuilder(footerText)
        if (startIndex != -1 && endIndex != -1 && fontBold != null) {
            spannable.setSpan(
                CustomTypefaceSpan(fontBold),
                startIndex,
                endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        textViewFooterBody1.text = spannable
    }

    /**
     * Animates the view's top margin from its current value to newTopMargin; only ConstraintLayout
     * and FrameLayout params are recognised, and nothing runs once the fragment is detached.
     */
    private fun overlayAnimateViewTopMargin(view: View, newTopMargin: Int, durationInMillis: Long = 100) {

        if (isAdded) {
            var layoutParams: ViewGroup.MarginLayoutParams? =
                view.layoutParams as? ConstraintLayout.LayoutParams
            if (layoutParams == null) {
                layoutParams = view.layoutParams as? FrameLayout.LayoutParams
            }

            // With params of neither type the start value falls back to 0.
            val animator = ValueAnimator.ofInt(layoutParams?.topMargin ?: 0, newTopMargin)
            animator.duration = durationInMillis
            animator.interpolator = AccelerateInterpolator()
            // Reassigning layoutParams on each frame is what makes the view apply the changed
            // margin.
            animator.addUpdateListener { animator1 ->
                layoutParams?.topMargin = animator1.animatedValue as Int
                view.layoutParams = layoutParams
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    // Removing the update listeners at the end keeps the finished animator from
                    // holding on to the view.
                    animator.removeAllUpdateListeners()
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            // This cancels only ViewPropertyAnimator animations on the view; a ValueAnimator
            // started by an earlier call keeps running alongside the new one.
            view.animate().cancel()
            animator.start()
        }
    }

    /**
     * Builds the tracking payload for a purchase attempt on productDetails and stores it as the
     * pending map; a null product or a detached fragment leaves the pending map as it is.
     */
    private fun fillCtaTrackingData(productDetails: ProductDetails?) {
        if (productDetails == null || context == null) return

        // Prepare tracking of things like subscription names, prices and offer types
        val selectedExtendedPurchaseProductItem =
            viewModel.getExtendedProductItem(productDetails)

        val discountOfferVO: FirestoreOfferVO? = mPurchaseModel.discountOfferVO
        // Looks up the product by productId; null when the product list is empty or nothing
        // matches, in which case product_name is omitted.
        val selectedProductName = mPurchaseModel.products.takeIf { it.isNotEmpty() }?.firstOrNull {
            it.productDetails?.productId == productDetails.productId
        }

        val title = selectedExtendedPurchaseProductItem.title
        val trackingData: MutableMap<String, Any?> = LinkedHashMap()
        pageProperties?.breadcrumb?.let {
            trackingData["breadcrumb"] = pageProperties?.breadcrumb
        }
        selectedProductName?.productName?.let { trackingData["product_name"] = it }
        // The matching product's price is preferred, with the passed details as fallback.
        trackingData["price_regular"] =
            selectedProductName?.productDetails?.originalOrGlobalOfferPrice()
                ?: productDetails.originalOrGlobalOfferPrice()
        trackingData["currency"] = PurchaseModel.getPriceCurrencyCode(productDetails)

        // Offer fields are filled only when the card has an ongoing offer and a discount offer
        // exists; otherwise offer_type is "Regular price" and no price_offer is set.
        if (selectedExtendedPurchaseProductItem.isThereOngoingOfferOnItem && discountOfferVO != null) {
            // A NumberFormatException from price parsing is reported and the literal "null" is
            // tracked as offer type.
            trackingData["offer_type"] = try {
                getOfferTypeValue(
                    selectedExtendedPurchaseProductItem.productDetails.originalOrGlobalOfferPrice(),
                    selectedExtendedPurchaseProductItem.productDetails.originalOrGlobalOfferPrice()
                )
            } catch (e: NumberFormatException) {
                CrashlyticsLogger.reportToCrashlyticsNow(
                    TAG,
                    e.toString(),
                    mSessionModel.userId
                )
                "null"
            }
            trackingData["price_offer"] =
                selectedExtendedPurchaseProductItem.productDetails.originalOrGlobalOfferPrice()
        } else {
            trackingData["offer_type"] = VALUE_TRACKING_PRICE_REGULAR
        }
        // sets conversion as false and its value is updated accordingly in the callback
        trackingData["conversion"] = false

        // Replaces any pending map; callers send the previous one first, as
        // requestCtaTrackingSubmissionWhenPossible does.
        purchasingCtaTrackables = mutableMapOf(
            "extraProperties" to trackingData,
            "ctaName" to title,
            "ctaPlace" to "Purchase screen",
            "ctaLink" to "into PlayStorePurchaseFlow"
        )
    }

    /**
     * Returns a discount label such as "50.06% discount", "Regular price", the discount offer's
     * subtext, or the literal "null" when a given price string is blank.
     */
    private fun getOfferTypeValue(price: String?, introductoryPrice: String?): String {

        // "#.##" uses the default locale's symbols, so the decimal separator follows the device
        // locale.
        val df = DecimalFormat("#.##")
        // round float value upwards to 2dp
        df.roundingMode = RoundingMode.CEILING
        val discountOfferVO: FirestoreOfferVO? = mPurchaseModel.discountOfferVO

        // A blank, non-null price string is reported to Crashlytics and tracked as "null"; a null
        // one falls through to the calculation.
        return if (introductoryPrice != null && introductoryPrice.isBlank()) {
            CrashlyticsLogger.reportToCrashlyticsNow(
                TAG,
                "introductoryPrice shouldn't be empty!",
                mSessionModel.userId
            )

            "null"
        } else if (price != null && price.isBlank()) {
            CrashlyticsLogger.reportToCrashlyticsNow(
                TAG,
                "price shouldn't be empty!",
                mSessionModel.userId
            )

            "null"
        } else {
            // Ratio of introductory to regular price in percent: numeric parts 4.99 and 9.99 give
            // 49.9499…, and 100 minus that, rounded up to two decimals, is 50.06. A null price
            // divides by 1; a null introductory price gives null.
            val mRule78 = introductoryPrice
                ?.numericOnly()
                ?.toFloat()
                ?.times(100)
                ?.div( /* divisor= */
                    price
                        ?.numericOnly()
                        ?.toFloat()
                        ?: 1F
                )

            (mRule78?.let {
                "${df.format(100F - it)}% discount"
            } ?: if (discountOfferVO == null) {
                // Reached only when there is no introductory price and no discount offer.
                VALUE_TRACKING_PRICE_REGULAR
            } else {
                // With a discount offer present but no introductory price, its subtext is tracked,
                // or "null" when it has none.
                discountOfferVO.subtext ?: "null"
            }).trim()
            // if mRule78 is null then "Regular price" when there is no discount offer,
            // otherwise the discount offer's subtext
        }
    }

    /**
     * Averages the per-product discounts and labels the result: pairs (10, 5) and (20, 15) give 50
     * and 75, an average of 62.5 and the label "37.5% discount".
     */
    private fun getAvgOfferTypeValue(itemPriceData: List<Pair<Float?, Float?>>): String {
        val df = DecimalFormat("#.##")
        // round float value upwards to 2dp
        df.roundingMode = RoundingMode.CEILING

        // A missing introductory price drops that product from the average; a missing price
        // divides by 1.
        val discountValuesList = itemPriceData.map { (price, introductoryPrice) ->
            introductoryPrice?.times(100)?.div( /* divisor= */
                price ?: 1F
            )
        }

        val avg = discountValuesList.filterNotNull().average().toFloat()

        // Falls back to "Regular price" when no product has an introductory price or the average
        // is not finite, for example when a price of 0 makes a ratio infinite.
        return if (!discountValuesList.any { it != null } || avg.isNaN() || avg.isInfinite()) {
            VALUE_TRACKING_PRICE_REGULAR
        } else {
            "${df.format(100F - avg)}$VALUE_TRACKING_PRICE_OFFER".trim()
        }
    }

    /**
     * Re-lays one card for the selected or unselected border width: the inner container is inset
     * by the border, and each inner margin becomes its base dimension minus the border so the
     * content stays put as the border changes.
     */
    private fun adjustItemMarginChanges(
        entry: Map.Entry<String, View>,
        selectedItemViewKey: String
    ) {
        val constraintLayoutFooterContainerInternal =
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutFooterContainerInternal)

        val constraintLayoutInCardContainerDepth1 =
            entry.value
                .findViewById<ConstraintLayout>(R.id.constraintLayoutInCardContainerDepth1)

        val constraintLayoutInCardContainerDepth2 =
            constraintLayoutInCardContainerDepth1
                .findViewById<ConstraintLayout>(
                    R.id.constraintLayoutInCardContainerDepth2
                )

        // With a selected border of 4 px and an unselected one of 2 px, a 16 px base margin
        // becomes 12 px on the selected card and 14 px on the others.
        val margin: Int = if (entry.key == selectedItemViewKey) {
            cardBoarderMarginSelected
        } else {
            cardBoarderMarginUnSelected
        }

        val layoutParams = constraintLayoutInCardContainerDepth2.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.marginStart = margin
        layoutParams.marginEnd = margin
        layoutParams.bottomMargin = margin
        constraintLayoutInCardContainerDepth2.layoutParams = layoutParams

        // Margin change in footer container Y direction
        if (entry.key != KEY_ITEM_1) {
            if (entry.key == selectedItemViewKey) {
                val layoutParams =
                    constraintLayoutInCardContainerDepth1.layoutParams as FrameLayout.LayoutParams
                layoutParams.topMargin = cardBoarderMarginSelected
                constraintLayoutInCardContainerDepth1.layoutParams = layoutParams

                // Margin change in footer container Y direction
                val layoutParamsFooterContainerInternal =
                    constraintLayoutFooterContainerInternal.layoutParams as LinearLayout.LayoutParams

                // Only the selected card writes the footer margin, so the iteration order of the
                // other cards cannot undo it.
                var selectedMarginTop =
                    resources.getDimensionPixelSize(
                        R.dimen.products_screen_footer_top_margin
                    ) - cardBoarderMarginSelected

                // Add margin compensation to the selected products due to unselected items being higher
                if (entry.key == KEY_ITEM_2 || entry.key == KEY_ITEM_3) {
                    // Example: footer margin 24 px, selected border 4 px and unselected 2 px give
                    // 24 − 4 + 2 = 22 px.
                    selectedMarginTop += cardBoarderMarginUnSelected
                }

                layoutParamsFooterContainerInternal.topMargin = selectedMarginTop
                constraintLayoutFooterContainerInternal.layoutParams =
                    layoutParamsFooterContainerInternal
            } else {
                val layoutParams =
                    constraintLayoutInCardContainerDepth1.layoutParams as FrameLayout.LayoutParams
                layoutParams.topMargin = cardBoarderMarginUnSelected
                constraintLayoutInCardContainerDepth1.layoutParams = layoutParams
            }
        } else {
            // smaller top margin for the first item
            val layoutParams =
                constraintLayoutInCardContainerDepth1.layoutParams as FrameLayout.LayoutParams
            layoutParams.topMargin = cardBoarderMarginUnSelected
            constraintLayoutInCardContainerDepth1.layoutParams = layoutParams

            if (entry.key == selectedItemViewKey) {
                // Margin change in footer container Y direction
                val layoutParamsFooterContainerInternal =
                    constraintLayoutFooterContainerInternal.layoutParams as LinearLayout.LayoutParams
                // When item_1 is selected the footer margin is the base minus the unselected
                // border, for example 24 − 2 = 22 px.
                val selectedMarginTop =
                    resources.getDimensionPixelSize(
                        R.dimen.products_screen_footer_top_margin
                    ) - cardBoarderMarginUnSelected
                layoutParamsFooterContainerInternal.topMargin = selectedMarginTop
                constraintLayoutFooterContainerInternal.layoutParams =
                    layoutParamsFooterContainerInternal
            }
        }

        // The secondary offer image is found two parents above the inner container rather than
        // inside it.
        val imageViewItemSecondaryOffer =
            (constraintLayoutInCardContainerDepth1.parent.parent as View)
                .findViewById<View>(R.id.imageViewItemSecondaryOffer)
        val textViewItemTitle =
            constraintLayoutInCardContainerDepth1.findViewById<View>(R.id.textViewItemTitle)
        val groupProductFeature2 =
            constraintLayoutInCardContainerDepth1.findViewById<View>(R.id.groupProductFeature2)
        val groupProductFeature3 =
            constraintLayoutInCardContainerDepth1.findViewById<View>(R.id.groupProductFeature3)
        val groupProductFeature4 =
            constraintLayoutInCardContainerDepth1.findViewById<View>(R.id.groupProductFeature4)
        val groupProductFeature1 =
            constraintLayoutInCardContainerDepth1.findViewById<View>(R.id.group_product_feature_1)


        val tvPrice = constraintLayoutInCardContainerDepth1.findViewById<View>(R.id.tvPrice)
        val textViewPriceDiscounted =
            constraintLayoutInCardContainerDepth1.findViewById<View>(R.id.textViewPriceDiscounted)
        val textViewPriceNewSubtitle =
            constraintLayoutInCardContainerDepth1.findViewById<View>(R.id.textViewPriceNewSubtitle)
        val textViewPriceNew =
            constraintLayoutInCardContainerDepth1.findViewById<View>(R.id.textViewPriceNew)
        val tvPriceSubtitle =
            constraintLayoutInCardContainerDepth1.findViewById<View>(R.id.tvPriceSubtitle)

        // All three lower feature rows share one bottom margin, the base value minus the card's
        // current border.
        if ((entry.key == selectedItemViewKey)) {
            val botomLayoutParams2 = (groupProductFeature2.layoutParams
                    as ConstraintLayout.LayoutParams)
            val margin = resources.getDimensionPixelSize(
                R.dimen.products_screen_item_margin_bottom
            ) - cardBoarderMarginSelected

            botomLayoutParams2.bottomMargin = margin
            groupProductFeature2.layoutParams = botomLayoutParams2

            val botomLayoutParams3 = (groupProductFeature3.layoutParams
                    as ConstraintLayout.LayoutParams)
            botomLayoutParams3.bottomMargin = margin
            groupProductFeature3.layoutParams = botomLayoutParams3

            val botomLayoutParams4 = (groupProductFeature4.layoutParams
                    as ConstraintLayout.LayoutParams)
            botomLayoutParams4.bottomMargin = margin
            groupProductFeature4.layoutParams = botomLayoutParams4
        } else {
            val botomLayoutParams2 = (groupProductFeature2.layoutParams
                    as ConstraintLayout.LayoutParams)
            val margin = resources.getDimensionPixelSize(
                R.dimen.products_screen_item_margin_bottom
            ) - cardBoarderMarginUnSelected

            botomLayoutParams2.bottomMargin = margin
            groupProductFeature2.layoutParams = botomLayoutParams2

            val botomLayoutParams3 = (groupProductFeature3.layoutParams
                    as ConstraintLayout.LayoutParams)
            botomLayoutParams3.bottomMargin = margin
            groupProductFeature3.layoutParams = botomLayoutParams3

            val botomLayoutParams4 = (groupProductFeature4.layoutParams
                    as ConstraintLayout.LayoutParams)
            botomLayoutParams4.bottomMargin = margin
            groupProductFeature4.layoutParams = botomLayoutParams4
        }

        // The first feature row's start margin is also derived from the bottom-margin dimension.
        if ((entry.key == selectedItemViewKey)) {
            val startLayoutParams = (groupProductFeature1.layoutParams
                    as ConstraintLayout.LayoutParams)
            startLayoutParams.marginStart = resources.getDimensionPixelSize(
                R.dimen.products_screen_item_margin_bottom
            ) - cardBoarderMarginSelected

            groupProductFeature1.layoutParams = startLayoutParams
        } else {
            val startLayoutParams = (groupProductFeature1.layoutParams
                    as ConstraintLayout.LayoutParams)
            startLayoutParams.marginStart = resources.getDimensionPixelSize(
                R.dimen.products_screen_item_margin_bottom
            ) - cardBoarderMarginUnSelected

            groupProductFeature1.layoutParams = startLayoutParams
        }

        // The title's top margin follows the border only on item_2 and item_3.
        if (entry.key != KEY_ITEM_1) {
            if (entry.key == selectedItemViewKey) {
                val endLayoutParamsTitle = (textViewItemTitle.layoutParams
                        as ConstraintLayout.LayoutParams)
                endLayoutParamsTitle.topMargin = resources.getDimensionPixelSize(
                    R.dimen.products_screen_item_margin_top
                ) - cardBoarderMarginSelected
                textViewItemTitle.layoutParams = endLayoutParamsTitle
            } else {
                val endLayoutParamsTitle = (textViewItemTitle.layoutParams
                        as ConstraintLayout.LayoutParams)
                endLayoutParamsTitle.topMargin = resources.getDimensionPixelSize(
                    R.dimen.products_screen_item_margin_top
                ) - cardBoarderMarginUnSelected
                textViewItemTitle.layoutParams = endLayoutParamsTitle
            }
        }

        // Price views move in from the end by the border so their right edge stays aligned; the
        // secondary offer image takes the raw border as its end margin.
        if (entry.key == selectedItemViewKey) {
            val endLayoutParamsPrice = (tvPrice.layoutParams
                    as ConstraintLayout.LayoutParams)
            endLayoutParamsPrice.marginEnd = resources.getDimensionPixelSize(
                R.dimen.products_screen_item_margin_end
            ) - cardBoarderMarginSelected
            tvPrice.layoutParams = endLayoutParamsPrice

            val endLayoutParamsPriceDiscounted = (textViewPriceDiscounted.layoutParams
                    as ConstraintLayout.LayoutParams)
            endLayoutParamsPriceDiscounted.marginEnd = resources.getDimensionPixelSize(
                R.dimen.products_screen_item_margin_end
            ) - cardBoarderMarginSelected
            textViewPriceDiscounted.layoutParams = endLayoutParamsPriceDiscounted

            //bottom text alignment adjustment
            textViewPriceNewSubtitle.post {
                // For the selected card this subtitle is updated in a posted task, after the
                // current pass, while the unselected branch changes it at once.
                val endLayoutParamsPriceNewSubtitle = (textViewPriceNewSubtitle.layoutParams
                        as ConstraintLayout.LayoutParams)
                endLayoutParamsPriceNewSubtitle.marginEnd = resources.getDimensionPixelSize(
                    R.dimen.products_screen_item_margin_end
                ) - cardBoarderMarginSelected
                textViewPriceNewSubtitle.layoutParams = endLayoutParamsPriceNewSubtitle
            }

            val endLayoutParamsPriceNew = (textViewPriceNew.layoutParams
                    as ConstraintLayout.LayoutParams)
            endLayoutParamsPriceNew.marginEnd = resources.getDimensionPixelSize(
                R.dimen.products_screen_item_margin_end
            ) - cardBoarderMarginSelected
            textViewPriceNew.layoutParams = endLayoutParamsPriceNew

            val endLayoutParamsPriceSubtitle = (tvPriceSubtitle.layoutParams
                    as ConstraintLayout.LayoutParams)
            endLayoutParamsPriceSubtitle.marginEnd = resources.getDimensionPixelSize(
                R.dimen.products_screen_item_margin_end
            ) - cardBoarderMarginSelected
            tvPriceSubtitle.layoutParams = endLayoutParamsPriceSubtitle

            val endLayoutParamsSecondaryBadge = (imageViewItemSecondaryOffer.layoutParams
                    as ConstraintLayout.LayoutParams)
            endLayoutParamsSecondaryBadge.marginEnd = cardBoarderMarginSelected
            imageViewItemSecondaryOffer.layoutParams = endLayoutParamsSecondaryBadge
        } else {
            val endLayoutParamsPrice = (tvPrice.layoutParams
                    as ConstraintLayout.LayoutParams)
            endLayoutParamsPrice.marginEnd = resources.getDimensionPixelSize(
                R.dimen.products_screen_item_margin_end
            ) - cardBoarderMarginUnSelected
            tvPrice.layoutParams = endLayoutParamsPrice

            val endLayoutParamsPriceDiscounted = (textViewPriceDiscounted.layoutParams
                    as ConstraintLayout.LayoutParams)
            endLayoutParamsPriceDiscounted.marginEnd = resources.getDimensionPixelSize(
                R.dimen.products_screen_item_margin_end
            ) - cardBoarderMarginUnSelected
            textViewPriceDiscounted.layoutParams = endLayoutParamsPriceDiscounted

            val endLayoutParamsPriceSubtitle = (textViewPriceNewSubtitle.layoutParams
                    as ConstraintLayout.LayoutParams)
            endLayoutParamsPriceSubtitle.marginEnd = resources.getDimensionPixelSize(
                R.dimen.products_screen_item_margin_end
            ) - cardBoarderMarginUnSelected
            textViewPriceNewSubtitle.layoutParams = endLayoutParamsPriceSubtitle

            val endLayoutParamsPriceNew = (textViewPriceNew.layoutParams
                    as ConstraintLayout.LayoutParams)
            endLayoutParamsPriceNew.marginEnd = resources.getDimensionPixelSize(
                R.dimen.products_screen_item_margin_end
            ) - cardBoarderMarginUnSelected
            textViewPriceNew.layoutParams = endLayoutParamsPriceNew

            val endLayoutParamsPriceNewSubtitle =
                (tvPriceSubtitle.layoutParams as ConstraintLayout.LayoutParams)
            endLayoutParamsPriceNewSubtitle.marginEnd = resources.getDimensionPixelSize(
                R.dimen.products_screen_item_margin_end
            ) - cardBoarderMarginUnSelected
            tvPriceSubtitle.layoutParams = endLayoutParamsPriceNewSubtitle

            val endLayoutParamsSecondaryBadge = (imageViewItemSecondaryOffer.layoutParams
                    as ConstraintLayout.LayoutParams)
            endLayoutParamsSecondaryBadge.marginEnd = cardBoarderMarginUnSelected
            imageViewItemSecondaryOffer.layoutParams = endLayoutParamsSecondaryBadge
        }
    }

    /**
     * Fills one card from its product and the view model's per-position lists, picks the offer or
     * the regular price group and badges, then applies the card colour style and feature rows; a
     * null card is skipped.
     */
    private fun stylizeProductItemView(
        selectedButton: CardView?,
        key: String,
        purchaseProductVO: PurchaseProductVo,
        isLanguageGerman: Boolean
    ) {
        if (selectedButton != null) {
            val textViewItemTitle = selectedButton.findViewById<TextView>(R.id.textViewItemTitle)
            val tvPrice = selectedButton.findViewById<TextView>(R.id.tvPrice)
            // The view called textViewPriceDiscounted here is R.id.textViewPriceNew, and
            // textViewPriceIntroductory is R.id.textViewPriceDiscounted.
            val textViewPriceDiscounted: TextView =
                selectedButton.findViewById(R.id.textViewPriceNew)
            val textViewPriceIntroductory: TextView =
                selectedButton.findViewById(R.id.textViewPriceDiscounted)
            val imageViewItemIcon: ImageView = selectedButton.findViewById(R.id.imageViewItemIcon)
            val groupGlobalOfferBadgeBig: Group =
                (selectedButton.parent as View).findViewById(R.id.groupGlobalOfferBadge)
            val textViewItemPrimaryOffer: TextView =
                (selectedButton.parent as View).findViewById(R.id.textViewItemPrimaryOffer)
            val groupBadgeSmall: Group =
                (selectedButton.parent as View).findViewById(R.id.group_badge_small)
            val textViewItemSecondaryOffer: TextView =
                (selectedButton.parent as View).findViewById(R.id.textViewItemSecondaryOffer)
            val productChip: Chip = (selectedButton.parent as View).findViewById(R.id.product_chip)
            val groupProductFeature1: ConstraintLayout =
                selectedButton.findViewById(R.id.group_product_feature_1)
            val groupProductFeature2: ConstraintLayout =
                selectedButton.findViewById(R.id.groupProductFeature2)
            val groupProductFeature3: ConstraintLayout =
                selectedButton.findViewById(R.id.groupProductFeature3)
            val groupProductFeature4: ConstraintLayout =
                selectedButton.findViewById(R.id.groupProductFeature4)
            val groupPriceOriginal: Group = selectedButton.findViewById(R.id.groupPriceOriginal)
            val groupPriceDiscounted: Group = selectedButton.findViewById(R.id.groupPriceDiscounted)

            val context = selectedButton.context

            // Runs on every styling pass; only non-German layouts are rearranged.
            adjustLayoutForLanguage(selectedButton, context, isLanguageGerman)

            // Position 0 to 2 for the view-model lists; an unknown key gives -1, so getOrNull
            // yields null prices.
            val itemPosition =
                listOf(KEY_ITEM_1, KEY_ITEM_2, KEY_ITEM_3).indexOf(key)

            // sets the item title
            textViewItemTitle.text = purchaseProductVO.extendedInformation?.title
            // sets the item price before offer
            tvPrice.text = purchaseProductVO.extendedInformation?.originalMonthlyPrice

            // updates the discounted price of item
            textViewPriceDiscounted.text = viewModel.getItemMonthlyNewPrices().getOrNull(itemPosition)

            // updates the item price on offer
            textViewPriceIntroductory.text = viewModel.getItemMonthlyPrices().getOrNull(itemPosition)

            when (key) {
                KEY_ITEM_1 -> {
                    // have ongoing offers and isn't eligible to trial offer
                    if (viewModel.isItemWithOngoingOffer.getOrNull(0) == true && !isEligibleForTrialOffer) {
                        // Direct indexing throws when the percentage list is shorter than the card
                        // count; 33.7 becomes 33 and is shown as "33%", and badges stay hidden at
                        // 0.
                        val discountPercentage = viewModel.itemDiscountPercentages[0].toInt()

                        textViewItemPrimaryOffer.text = "$discountPercentage%"
                        groupPriceOriginal.visibility = View.GONE
                        groupPriceDiscounted.visibility = View.VISIBLE
                        groupBadgeSmall.isVisible = discountPercentage > 0
                        groupGlobalOfferBadgeBig.isVisible = discountPercentage > 0
                        textViewItemPrimaryOffer.isVisible = discountPercentage > 0

                        productChip.isVisible = false
                    } else {
                        // no offers available

                        if (viewModel.isProfitableItemRegardlessOfOffers[0] && !viewModel.isItemWithOngoingOffer.any { isOnOffer ->
                                isOnOffer
                            }) {
                            // The "you save" chip appears only when this card is profitable and no
                            // card at all is on offer, and only for a percentage above 0.
                            val discountPercentage =
                                viewModel.itemDiscountPercentages[0].toInt()
                            productChip.text =
                                getString(
                                    R.string.purchase_abo_chip_you_save_12m, discountPercentage
                                )
                            productChip.isVisible =
                                productChip.text.isNotBlank() && discountPercentage > 0
                        } else {
                            productChip.isVisible = false
                        }

                        groupPriceOriginal.visibility = View.VISIBLE
                        groupPriceDiscounted.visibility = View.GONE

                        textViewItemPrimaryOffer.visibility = View.GONE
                        groupGlobalOfferBadgeBig.visibility = View.GONE
                    }

                    imageViewItemIcon.setImageResource(R.drawable.ic_product_1_logo)
                    // Applied after the offer branch, so it has the final say over the offer title
                    // and the small badge.
                    setPrimaryStyledButtonView(selectedButton)
                    // updates the feature item style for 1st item
                    if (isEligibleForTrialOffer || viewModel.isItemWithOngoingOffer.getOrNull(0) == true) {
                        // The first feature row is bolded when the user is trial-eligible or this
                        // card is on offer.
                        val textViewProductFeature: TextView =
                            groupProductFeature1.findViewById(R.id.tv_profit)
                        textViewProductFeature.typeface =
                            Typeface.create("sans-serif", Typeface.BOLD)
                    }
                }

                KEY_ITEM_2 -> {

                    // Example with 20: German shows "20% " plus the save text, other languages the
                    // save text plus " 20%".
                    if (viewModel.isItemWithOngoingOffer.getOrNull(1) == true && !isEligibleForTrialOffer) {
                        textViewItemSecondaryOffer.text =
                            viewModel.itemDiscountPercentages[1].toInt().let { discount ->
                                if (!isLanguageGerman) {
                                    "${getString(R.string.purchase_abo_save_text)} $discount%"
                                } else {
                                    "$discount% ${getString(R.string.purchase_abo_save_text)}"
                                }
                            }
                        groupPriceOriginal.visibility = View.GONE
                        groupPriceDiscounted.visibility = View.VISIBLE
                        textViewItemSecondaryOffer.isVisible =
                            viewModel.itemDiscountPercentages[1].toInt() > 0

                        groupBadgeSmall.isVisible = viewModel.itemDiscountPercentages[1].toInt() > 0
                        textViewItemPrimaryOffer.isVisible = viewModel.itemDiscountPercentages[1].toInt() > 0

                        productChip.isVisible = false
                    } else {
                        // Displays the saved price when there aren't any active offers

                        if (viewModel.isProfitableItemRegardlessOfOffers[1] && !viewModel.isItemWithOngoingOffer.any { it }) {
                            val discountPercentage =
                                viewModel.itemDiscountPercentages[1].toInt()
                            productChip.text =
                                getString(
                                    R.string.purchase_abo_chip_you_save_6m,
                                    discountPercentage
                                )
                            productChip.isVisible =
                                productChip.text.isNotBlank() && discountPercentage > 0
                        } else {
                            productChip.isVisible = false
                        }

                        groupPriceOriginal.visibility = View.VISIBLE
                        groupPriceDiscounted.visibility = View.GONE

                        textViewItemPrimaryOffer.isVisible = false
                        groupBadgeSmall.visibility = View.GONE
                        textViewItemSecondaryOffer.visibility = View.GONE
                        groupGlobalOfferBadgeBig.visibility = View.GONE
                    }

                    imageViewItemIcon.setImageResource(R.drawable.ic_product_2_logo)
                    // Hides the large global-offer badge and the offer title after the branch
                    // above, whichever way it went.
                    setSecondaryStyledButtonView(selectedButton, key)
                    // updates the feature item style for 2nd item
                    if (viewModel.isItemWithOngoingOffer.getOrNull(1) == true) {
                        val textViewProductFeature: TextView =
                            groupProductFeature1.findViewById(R.id.tv_profit)
                        textViewProductFeature.typeface =
                            Typeface.create("sans-serif", Typeface.BOLD)
                    }
                }

                KEY_ITEM_3 -> {
                    // The third card has no "you save" chip; its chip is hidden after either
                    // branch.
                    if (viewModel.isItemWithOngoingOffer.getOrNull(2) == true && !isEligibleForTrialOffer) {
                        textViewItemSecondaryOffer.text =
                            viewModel.itemDiscountPercentages[2].toInt().let { discount ->
                                if (!isLanguageGerman) {
                                    "${getString(R.string.purchase_abo_save_text)} $discount%"
                                } else {
                                    "$discount% ${getString(R.string.purchase_abo_save_text)}"
                                }
                            }
                        groupPriceOriginal.visibility = View.GONE
                        groupPriceDiscounted.visibility = View.VISIBLE
                        textViewItemSecondaryOffer.isVisible =
                            viewModel.itemDiscountPercentages[2].toInt() > 0

                        groupBadgeSmall.isVisible = viewModel.itemDiscountPercentages[2].toInt() > 0
                        textViewItemPrimaryOffer.isVisible = viewModel.itemDiscountPercentages[2].toInt() > 0
                    } else {
                        groupPriceOriginal.visibility = View.VISIBLE
                        groupPriceDiscounted.visibility = View.GONE
                        textViewItemPrimaryOffer.visibility = View.GONE
                        textViewItemSecondaryOffer.visibility = View.GONE
                        groupBadgeSmall.visibility = View.GONE
                        groupGlobalOfferBadgeBig.visibility = View.GONE
                    }

                    // Hidden unconditionally for this card.
                    productChip.isVisible = false
                    imageViewItemIcon.setImageResource(R.drawable.ic_product_3_logo)
                    setSecondaryStyledButtonView(selectedButton, key)

                    // updates the feature item style for 3rd item
                    if (viewModel.isItemWithOngoingOffer.getOrNull(2) == true) {
                        val textViewProductFeature: TextView =
                            groupProductFeature1.findViewById(R.id.tv_profit)
                        textViewProductFeature.typeface =
                            Typeface.create("sans-serif", Typeface.BOLD)
                    }
                }
            }

            // This function modifies all the visibility aspects of groupProductFeatureX
            updateItemFeatureText(groupProductFeature1, 0, key)
            // Each row index 0 to 3 maps to one feature row, and missing texts hide their row.
            updateItemFeatureText(groupProductFeature2, 1, key)
            updateItemFeatureText(groupProductFeature3, 2, key)
            updateItemFeatureText(groupProductFeature4, 3, key)
        }
    }

    /**
     * For non-German locales, moves the offer subtext above the offer percentage by re-chaining
     * their constraints, zeroing margins and adding 12 dp of padding; German keeps the layout from
     * the resources.
     */
    private fun adjustLayoutForLanguage(
        selectedButton: CardView,
        context: Context,
        isLanguageGerman: Boolean
    ) {
        // non-German layouts place the offer subtext above the offer text
        if (!isLanguageGerman) {

            val textViewItemPrimaryOffer: TextView =
                (selectedButton.parent as View).findViewById(R.id.textViewItemPrimaryOffer)
            val textViewItemPrimaryOfferSubtext: TextView =
                (selectedButton.parent as View)
                    .findViewById(
                        R.id.textViewItemPrimaryOfferSubtext
                    )

            val layoutParams1 = (textViewItemPrimaryOffer.layoutParams
                    as ConstraintLayout.LayoutParams)
            layoutParams1.topMargin = 0
            layoutParams1.bottomMargin = 0
            textViewItemPrimaryOffer.layoutParams = layoutParams1

            val layoutParams2 = (textViewItemPrimaryOfferSubtext.layoutParams
                    as ConstraintLayout.LayoutParams)
            layoutParams2.topMargin = 0
            layoutParams2.bottomMargin = 0
            textViewItemPrimaryOfferSubtext.layoutParams = layoutParams2

            // Cloning copies the parent's current constraints, so only the changes below differ
            // when the set is applied; the parent must be a ConstraintLayout or the cast throws.
            val offerConstraintSet = ConstraintSet()
            val offerConstraintLayout = selectedButton.parent as ConstraintLayout
            offerConstraintSet.clone(offerConstraintLayout)
            offerConstraintSet.clear(textViewItemPrimaryOfferSubtext.id, ConstraintSet.BOTTOM)
            offerConstraintSet.connect(
                textViewItemPrimaryOfferSubtext.id, ConstraintSet.TOP,
                offerConstraintLayout.id, ConstraintSet.TOP
            )

            // Chains the offer text below the subtext, whose top is now pinned to the parent's
            // top.
            offerConstraintSet.connect(
                textViewItemPrimaryOffer.id, ConstraintSet.TOP,
                textViewItemPrimaryOfferSubtext.id, ConstraintSet.BOTTOM
            )
            offerConstraintSet.clear(textViewItemPrimaryOffer.id, ConstraintSet.BOTTOM)

            textViewItemPrimaryOfferSubtext.setPadding(
                textViewItemPrimaryOfferSubtext.paddingLeft,
                SizeUtil.dpToPx(context, 12),
                textViewItemPrimaryOfferSubtext.paddingRight,
                0
            )
            textViewItemPrimaryOffer.setPadding(
                textViewItemPrimaryOffer.paddingLeft,
                0,
                textViewItemPrimaryOffer.paddingRight,
                SizeUtil.dpToPx(context, 12)
            )
            offerConstraintSet.applyTo(offerConstraintLayout)
        }
    }

    /**
     * Any exception while toggling the overlay is swallowed; without a view nothing happens.
     */
    private fun setLoadingOverlayVisibility(visibility: Boolean) {
        try {
            view
                ?.findViewById<LoadingDisplayView>(R.id.loadingDisplayView)
                ?.apply {
                    setLoading(visibility)
                    this.visibility = if (visibility) View.VISIBLE else View.GONE
                }
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * Delivered on the main thread; the posted isAdded check keeps a second dismiss from running
     * after onPurchaseSuccess has already closed the dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPurchaseSuccessful(event: PurchaseSuccessfulEvent) {
        // close purchase dialog when purchase succeeds.
        view?.post {
            if (isAdded) dismiss()
        }
    }

    /**
     * Unregistering happens here rather than in onStop, so the event subscription stays active
     * while the dialog is merely stopped.
     */
    override fun onDismiss(dialog: DialogInterface) {
        try {
            EventBus.getDefault().unregister(this)
        } catch (e: EventBusException) {
            // event bus already unregistered
        }
        super.onDismiss(dialog)
    }

    companion object {

        /**
         * Tag attached to every Crashlytics report from this dialog.
         */
        const val TAG = "PurchaseDialog"

        private const val KEY_SELECTED_PRODUCT_VIEW_ID = "selected_product_view_id"

        /**
         * Marks "no selected card" in the saved state.
         */
        private const val DEFAULT_INT_VALUE = -1
        private const val ARG_IS_SETTINGS = "arg.is.settings"

        private const val KEY_LAST_ORIENTATION = "last_orientation"
        /**
         * Tracked as offer_type when no discount applies; VALUE_TRACKING_PRICE_OFFER is the suffix
         * after the formatted percentage.
         */
        private const val VALUE_TRACKING_PRICE_REGULAR = "Regular price"
        private const val VALUE_TRACKING_PRICE_OFFER = "% discount"

        /**
         * Must match the "item_%s" keys built in initPurchaseItemButtons and the slot positions
         * used by the view-model lists.
         */
        private const val KEY_ITEM_1 = "item_1"
        private const val KEY_ITEM_2 = "item_2"
        private const val KEY_ITEM_3 = "item_3"

        /**
         * Delay before the banners appear; the small offer badge waits half of it more.
         */
        private const val OFFER_BANNER_SHOW_DELAY_IN_MS = 600L

        /**
         * Shared by all instances and overwritten by each onCreateView.
         */
        private var cardBoarderMarginUnSelected = 0
        private var cardBoarderMarginSelected = 0

        /**
         * Stores pageProperties under the "pageProperties" key and the settings flag under
         * ARG_IS_SETTINGS.
         */
        fun newInstance(pageProperties: PageProperties, isSettings: Boolean): SubscriptionPurchaseDialogFragment {
            val fragment = SubscriptionPurchaseDialogFragment()
            val args = Bundle()
            args.putParcelable("pageProperties", pageProperties)
            args.putBoolean(ARG_IS_SETTINGS, isSettings)
            fragment.arguments = args
            return fragment
        }

        /**
         * Builds the fragment through ViewstatesFactory, choosing the settings or the regular
         * viewstate by isSettings, and requests navigation via a NavigateToFragmentEvent on the
         * default EventBus.
         */
        fun navToThis(breadcrumb: ArrayList<String>? = null, isSettings: Boolean = false) {
            val fragment = ViewstatesFactory.Factory.makeFragment(
                if (!isSettings) {
                    ViewstatesFactory.ViewstateType.PurchaseSubscription
                } else {
                    ViewstatesFactory.ViewstateType.SettingsPurchaseAbo
                },
                breadcrumb,
                isSettings
            )

            EventBus.getDefault().post(
                NavigateToFragmentEvent(
                    fragment,
                    true,
                    false
                )
            )
        }
    }
}

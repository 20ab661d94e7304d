/*
 * Runs a fullscreen subscription purchase dialog. It queries SKU details through the view model,
 * then fills up to three product cards, an offer banner and badge, feature chips and the footer,
 * and starts the billing purchase flow for the selected card. Purchase results come back through
 * the SubscriptionManager listener methods, which finish the pending CTA tracking, show a toast or
 * an alert, and dismiss the dialog. The selected card and the last orientation are kept across
 * rotation through saved state. setupView must map the item views and register the listener before
 * the asynchronous query reaches updateUI, and onStart/onStop animate the status bar colour in and
 * back out.
 */
package de.alvenor.videoapp.purchase

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import bolts.Task
import bolts.TaskCompletionSource

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.chip.Chip

import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.dialogs.AFullscreenDialogFragment
import de.alvenor.videoapp.global.events.PurchaseSuccessfulEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.numericOnly
import de.alvenor.videoapp.global.extensions.setVisible
import de.alvenor.videoapp.global.helper.CrashlyticsLogger
import de.alvenor.videoapp.global.helper.CustomTypefaceSpan
import de.alvenor.videoapp.global.helper.TextViewLinkHandler
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.global.views.DiagonalLineView
import de.alvenor.videoapp.purchase.dialogs.PrivacyDialogFragment
import de.alvenor.videoapp.purchase.dialogs.TermsDialogFragment
import de.alvenor.videoapp.purchase.model.IPurchaseModel
import de.alvenor.videoapp.purchase.util.SubscriptionManager
import de.alvenor.videoapp.purchase.viewModel.ProductSkuProvider
import de.alvenor.videoapp.purchase.viewModel.ProductType
import de.alvenor.videoapp.purchase.viewModel.PurchaseItemsViewModel
import de.alvenor.videoapp.purchase.vo.PurchaseProductVo

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent.inject

/**
 * Gets purchase results as the SubscriptionManager listener; it registers itself in setupView and
 * unregisters in onDestroy, so callbacks only reach an instance whose view has been set up.
 */
class PurchaseAboDialogFragment() :
        AFullscreenDialogFragment(),
        SubscriptionManager.SubscriptionManagerListener {

    // -- public -----------------------------------------------------------------------------------
    companion object {
        /**
         * Stored under KEY_SELECTED_PRODUCT_VIEW_ID when no card view is selected;
         * onViewStateRestored skips the view lookup when it reads this value back.
         */
        private const val DEFAULT_INT_VALUE = -1
        /**
         * Delay before initTopBanner shows the banner; the offer badge follows after half of it,
         * so 600 ms gives 300 ms more for the badge.
         */
        private const val OFFER_BANNER_SHOW_DELAY_IN_MS = 600L
        /**
         * Tracking value for offer_type when no discount can be computed or the product has no
         * ongoing offer.
         */
        private const val VALUE_TRACKING_PRICE_REGULAR = "Regular price"
        /**
         * Keys of mPurchaseViews. initPurchaseItemButtons builds the same keys with the format
         * "item_%s" from a 1-based counter, so the two spellings must stay in step.
         */
        private const val KEY_ITEM_1 ="item_1"
        private const val KEY_ITEM_2 ="item_2"
        private const val KEY_ITEM_3 = "item_3"
        /**
         * Suffix added to a formatted percentage, so a computed 30 becomes "30% discount"; the
         * leading space-free form is why results are trimmed.
         */
        private const val VALUE_TRACKING_PRICE_OFFER = "% discount"
        const val TAG = "PurchaseDialog"
        private const val ARG_IS_SETTINGS = "arg.is.settings"
        private const val KEY_SELECTED_PRODUCT_VIEW_ID = "selected_product_view_id"
        private const val KEY_LAST_ORIENTATION = "last_orientation"
        /**
         * Border margins live in the companion object, so every instance shares them; onCreateView
         * reads them from dimension resources before any selection or banner code uses them.
         */
        private var cardBoarderMarginSelected = 0
        private var cardBoarderMarginUnSelected = 0



        /**
         * Puts the settings flag under ARG_IS_SETTINGS, where the isSettings getter reads it back;
         * the page properties go under the "pageProperties" key.
         */
        fun newInstance(pageProperties: PageProperties, isSettings: Boolean) = PurchaseAboDialogFragment().apply {
            arguments = Bundle().also {
                it.putParcelable("pageProperties", pageProperties)
                it.putBoolean(ARG_IS_SETTINGS, isSettings)
            }
        }

        /**
         * Builds the fragment through ViewstatesFactory with the purchase or the settings purchase
         * view state and asks for navigation by posting a NavigateToFragmentEvent on the default
         * EventBus, so the caller needs no fragment manager.
         */
        fun navToThis(breadcrumb: ArrayList<String>? = null, isSettings: Boolean = false) {
            val viewState = if (!isSettings) {
                ViewstatesFactory.ViewstateType.PurchaseAbo
            } else {
                ViewstatesFactory.ViewstateType.SettingsPurchaseAbo
            }
            val fragment = ViewstatesFactory.makeFragment(viewState, breadcrumb, isSettings)
            EventBus.getDefault().post(
                NavigateToFragmentEvent(
                    fragment,
                    true,
                    false
                )
            )
        }

    }

    /**
     * Zero means no orientation is known yet; onResume only reports a rotation when this is
     * non-zero and differs from the current orientation.
     */
    private var lastOrientation: Int = 0
    // injected
    private val mSessionModel: ISessionModel by inject(ISessionModel::class.java)
    private val mPurchaseModel: IPurchaseModel by inject(IPurchaseModel::class.java)

    private var alertDialog: AlertDialog? = null

    private val mSubscriptionManager: SubscriptionManager by inject(SubscriptionManager::class.java)

    /**
     * Activity system UI flags captured in onCreateView; updateStatusBar writes them back when
     * resetting on API M and above.
     */
    private var previousStatusBarIconColorStatus: Int = 0

    /**
     * Pending CTA tracking data with the keys "extraProperties", "ctaName", "ctaPlace" and
     * "ctaLink", built by fillCtaTrackingData for the clicked product and cleared after each
     * submission.
     */
    private var purchasingCtaTrackables: MutableMap<String, Any?>? = null
    /**
     * The map most recently submitted; a success callback or a forced submission falls back to it
     * when nothing is pending, so the conversion can still be reported.
     */
    private var latestPurchasingCtaTrackables: MutableMap<String, Any?>? = null

    /**
     * Card views collected by initPurchaseItemButtons so enablePurchaseButtons can switch all of
     * them together with the submit button.
     */
    private val mPurchaseButtons: ArrayList<CardView> = ArrayList()

    /**
     * Maps each item key to its layout container; setupView fills it, and card setup, selection
     * alpha and margin updates iterate over it.
     */
    private var mPurchaseViews: HashMap<String, View> = hashMapOf()

    /**
     * Falls back to false when the fragment has no arguments.
     */
    private val isSettings: Boolean
        get() = arguments?.getBoolean(ARG_IS_SETTINGS) ?: false

    private val mConnectivityModel: IConnectivityModel by inject(IConnectivityModel::class.java)

    /**
     * The product and the card view chosen last; the submit button buys selectedProduct, and
     * selectedProductView picks the card to preselect again after rotation.
     */
    private var selectedProduct: PurchaseProductVo? = null
    private var selectedProductView: View? = null

    private val viewModel: PurchaseItemsViewModel by viewModel()

    /**
     * Activity status bar colour captured in onCreateView; -1 until then. updateStatusBar animates
     * from and back to it.
     */
    private var previousStatusBarColor = -1

    private val trackingHelper: TrackingHelper by inject(TrackingHelper::class.java)

    // -- lifecycle --------------------------------------------------------------------------------


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_purchase_dialog, container, false)
        // Both margins must be read here, before initPurchaseItemButtons, adjustItemMarginChanges
        // or initTopBanner use them.
        cardBoarderMarginUnSelected = resources.getDimensionPixelSize(R.dimen.product_screen_item_boarder_unselected_size)
        cardBoarderMarginSelected = resources.getDimensionPixelSize(R.dimen.product_screen_item_boarder_selected_size)
        // save the previous status bar configurations
        dialog?.window?.also {
            // The values are captured only when the dialog has a window; otherwise they keep their
            // defaults of 0 and -1.
            previousStatusBarIconColorStatus = (requireActivity() as MainActivity).window.decorView.systemUiVisibility

            previousStatusBarColor = (requireActivity() as MainActivity).window.statusBarColor
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        savedInstanceState?.run {
            // Restored early so onResume can compare it with the current orientation and detect a
            // rotation.
            lastOrientation = getInt(KEY_LAST_ORIENTATION, 0)
        }

        initUi()
    }

    /**
     * Order matters: setupView maps the views and registers the listener, the product list is
     * hidden behind the progress bar, and only then does the asynchronous SKU query start.
     */
    private fun initUi() {
        // update ui views
        setupView()

        // hide buttons until query returns
        showPurchaseButtons(false)


        populateViews()
    }

    /**
     * Reports the screen view once the query completes, then renders. The continuation may run off
     * the main thread, so tracking and updateUI are moved onto the UI thread.
     */
    private fun populateViews() {
        querySquDetails()
                .continueWith { task ->
                    val skuDetailsList = task.result

                    if (skuDetailsList.isEmpty()) {
                    }
                    activity?.runOnUiThread {
                        val trackingData = mutableMapOf<String, Any>()
                        // The breadcrumb is only added to the tracking data when page properties
                        // carry one.
                        pageProperties?.breadcrumb?.let { breadcrumb ->
                            trackingData["breadcrumb"] = breadcrumb
                        }
                        // Prices are reduced to their numeric part before parsing, so a price
                        // string without a number becomes null. A null introductory price drops that pair
                        // from the average instead of failing.
                        val offerType = try {
                            task.result.map { skuDetails ->
                                val price = skuDetails.price.numericOnly()?.toFloatOrNull()
                                val price2 = skuDetails.introductoryPrice.numericOnly()?.toFloatOrNull()

                                price to price2
                            }.getAvgOfferTypeValue()
                        } catch (e: NumberFormatException) {
                            // A price that cannot be parsed is reported to the crash logger, and
                            // offer_type is tracked as the string "null" instead of aborting the
                            // screen view.
                            CrashlyticsLogger.reportToCrashlyticsNow("PurchaseDialog", e.toString(), mSessionModel.userId)
                            "null"
                        }
                        trackingData["offer_type"] = offerType
                        trackingHelper.trackScreen(
                            trackingData,
                            "Purchase screen viewed",
                            "Purchase screen",
                            "Purchase screen"
                        )
                        // Rendering happens after tracking, inside the same UI-thread block.
                        updateUI()
                    }
                }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the view id can be stored; onViewStateRestored looks the view up again in the new
        // hierarchy.
        outState.putInt(KEY_SELECTED_PRODUCT_VIEW_ID, selectedProductView?.id ?: DEFAULT_INT_VALUE)
        // Saving the current orientation lets the next instance tell a rotation apart from a first
        // start.
        outState.putInt(KEY_LAST_ORIENTATION, resources.configuration.orientation)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.run {
            // The id is resolved only against this fragment's view; an id not found there leaves
            // selectedProductView null, and item_1 is preselected instead.
            val selectedProductViewId = getInt(KEY_SELECTED_PRODUCT_VIEW_ID, DEFAULT_INT_VALUE)
            if (selectedProductViewId != DEFAULT_INT_VALUE) {
                selectedProductView = view?.findViewById(selectedProductViewId)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val orientation = resources.configuration.orientation
        // A rotation is only detected when an earlier orientation was restored and differs from
        // the current one, e.g. 1 saved and 2 now.
        if (lastOrientation != 0 && lastOrientation != orientation) {
            Log.d("onResume()", "Orientation changed, this is a screen rotation")
            onScreenRotation()
        }
        // Updated on every resume so a second rotation is measured against the latest orientation.
        lastOrientation = orientation
    }

    /**
     * When the user rotates his screen, we're still on the current screen
     *
     * Only handle screen rotation when on tablet.
     */
    private fun onScreenRotation() {
        // Only tablets query again and rebuild the cards after rotation; phones keep what initUi
        // already rendered.
        if (resources.getBoolean(R.bool.is_tablet)) {
            querySquDetails().continueWith {
                activity?.runOnUiThread {
                    updateUI()
                }
            }
        }
    }

    /**
     * Wraps the view model query in a task this fragment completes exactly once. On failure it
     * builds the message from the manager's errorCode and debugMessage, shows the alert and
     * forwards the error; on success it forwards the result list.
     */
    private fun querySquDetails(): Task<List<SkuDetails>> {
        val taskComplete = TaskCompletionSource<List<SkuDetails>>()

        viewModel.querySquDetails(requireContext())
                .continueWith { query ->
                    if (query.isFaulted) {
                        val errorCode = mSubscriptionManager.errorCode
                        val debugMessage = mSubscriptionManager.debugMessage

                        val errorMessage = String.format(
                                getString(R.string.error_purchase_abo_default_message),
                                errorCode,
                                debugMessage
                        )

                        // The alert's OK button dismisses the whole dialog, so a failed query ends
                        // the purchase screen.
                        showAlert(errorMessage)

                        taskComplete.setError(query.error)
                    } else {
                        taskComplete.setResult(query.result)
                    }
                }

        return taskComplete.task
    }

    override fun onStart() {
        super.onStart()
        // Switches the status bar to the purchase screen colour; onStop animates it back.
        updateStatusBar(dialog?.window, false)
    }

    override fun onStop() {
        // Resetting before super.onStop lets the posted animation run while the activity is still
        // there.
        updateStatusBar(dialog?.window, true)
        // In case of onPurchaseError() did not get called we track the purchase as failed.
        requestCtaTrackingSubmissionWhenPossible()
        super.onStop()
    }

    /**
     * Dismissing the alert and clearing the listener keeps late billing callbacks and a leaked
     * alert from touching this fragment after it is destroyed.
     */
    override fun onDestroy() {
        // dismiss alerts
        alertDialog?.dismiss()

        // unregister this as listener
        mSubscriptionManager.setListener(null)

        super.onDestroy()
    }



    // -- private ----------------------------------------------------------------------------------

    // -- callbacks

    override fun onPurchaseSuccess() {
        // Callbacks can arrive after the activity has gone; then nothing is tracked or shown.
        if (activity == null || activity?.isFinishing == true) return

        // Only a session with a valid subscription counts as success; otherwise this callback
        // shows, tracks and dismisses nothing.
        if (mSessionModel.hasValidAbo()) {
            // [1] format the expiry date
            val formatter = SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY)
            val passExpiresAt = mSessionModel.sessionData?.passExpiresAt
            // Without an expiry date the toast gets an empty string where the date would go.
            val formattedDate: String = passExpiresAt?.let { passExpiredAt ->
                formatter.format(passExpiredAt)
            } ?: ""

            // [2] inform user
            val template = requireContext().getString(R.string.toast_subscription_expires_at)
            val successMessage = String.format(template, formattedDate)

            // Pending data normally exists from onPurchaseClicked; if it was already submitted,
            // the last submitted map is reused so the conversion is still tracked.
            if (purchasingCtaTrackables == null) {
                purchasingCtaTrackables = latestPurchasingCtaTrackables
            }
            // ctaLink becomes the second-to-last breadcrumb entry: for [Home, Settings, Purchase],
            // count 3 gives index 1, "Settings". With one entry the index is -1 and getOrNull
            // yields null, so the link is "".
            purchasingCtaTrackables?.run {
                set("ctaLink", pageProperties?.breadcrumb?.getOrNull(
                    (pageProperties?.breadcrumb?.count() ?: 2) - 2
                ) ?: "")
                (getOrDefault("extraProperties", null) as? MutableMap<String, Any>)
                        ?.set("conversion", true)
            }
            // Forced, so the data is sent even if the pending map had already been moved to the
            // latest one.
            requestCtaTrackingSubmissionWhenPossible(forceSubmission = true)

            // Toast, event and dismissal touch the UI, so they run on the UI thread;
            // dismissAllowingStateLoss also works when state has already been saved.
            activity?.runOnUiThread {
                Toast.makeText(requireActivity(), successMessage, Toast.LENGTH_LONG).show()

                EventBus.getDefault().post(PurchaseSuccessfulEvent())

                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Tracks the failed attempt first: ctaLink becomes the last breadcrumb entry, or "Purchase
     * screen" without one, and conversion is set to false in the extra properties.
     */
    override fun onPurchaseError(error: String) {
        if (activity == null || activity?.isFinishing == true) return
         purchasingCtaTrackables?.run {
             val lastLabelPageProperties = pageProperties?.breadcrumb?.lastOrNull() ?: "Purchase screen"
            set("ctaLink", lastLabelPageProperties)
            (getOrDefault("extraProperties", null) as? MutableMap<String, Any>)
                    ?.set("conversion", false)
        }
        requestCtaTrackingSubmissionWhenPossible(forceSubmission = false)

        // [1] handle specific errors
        with(mSubscriptionManager) {
            // Only a user cancel re-enables the buttons that onPurchaseClicked disabled; every
            // other case shows an alert whose OK dismisses the dialog.
            when (errorCode) {

                // user canceled, just ignore and wait for user interaction
                BillingClient.BillingResponseCode.USER_CANCELED -> enablePurchaseButtons(true)

                // something went wrong, we probably have an exception in this case from Google
                // (do we have some error code info [like above] for this kind of exception?)
                -99 -> showAlert(apiException?.message ?: "")

                // unknown error
                else -> {
                    // [1] build error message
                    val errorMessage = String.format(
                        getString(R.string.error_purchase_abo_default_message),
                        errorCode,
                        debugMessage
                    )

                    // [2] show error alert
                    showAlert(errorMessage)

                    // [3] log to crashlytics
                    CrashlyticsLogger.reportToCrashlyticsNow(
                        "PurchaseDialog",
                        "error: $error, message: $debugMessage",
                        mSessionModel.userId
                    )
                }
            }
        }
    }

    // -- view configuration

    private fun setupView() {

        // -- header

        // [] close button
        requireView().findViewById<View>(R.id.buttonClose)?.setOnClickListener {
            // The close action is tracked with the first breadcrumb entry as its link, or ""
            // without breadcrumbs, before the dialog is dismissed.
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            trackingHelper.trackCTAClick(
                null,
                "close",
                "Purchase screen",
                pageProperties?.breadcrumb?.firstOrNull() ?: ""
            )
            dismiss()
        }
        // -- footer
        // [1] setup links
        requireView().findViewById<TextView>(R.id.textViewFooterBody2)?.movementMethod = object : TextViewLinkHandler() {
            // Footer links are told apart by comparing the clicked URL with string resources; a
            // URL matching neither resource does nothing.
            override fun onLinkClick(url: String) {
                // Each matched link navigates through the dialog's navToThis with the current
                // breadcrumb and the same settings flag as this screen.
                when (url) {

                    getString(R.string.purchase_abo_footer_internal_to_agb) -> TermsDialogFragment.navToThis(pageProperties?.breadcrumb, isSettings)

                    getString(R.string.purchase_abo_footer_internal_to_terms) -> PrivacyDialogFragment.navToThis(pageProperties?.breadcrumb, isSettings)
                }
            }
        }
        // [2] update styling
        updateUpperFooterBodyTextStyle(requireContext())

        // -- purchase items
        mPurchaseViews = hashMapOf(
                KEY_ITEM_1 to requireView().findViewById<View>(R.id.item1),
                KEY_ITEM_2 to requireView().findViewById<View>(R.id.item2),
                KEY_ITEM_3 to requireView().findViewById<View>(R.id.item3),
        )

        // register this as listener for purchase results
        mSubscriptionManager.setListener(this)
    }

    // -- view updates

    /**
     * Update UI once the SKU details have been queried
     */
    private fun updateUI() {
        // The query completes asynchronously, so the fragment may already be detached; then
        // nothing is rendered.
        if (!isAdded) {
            return
        }

        // Without a connection the selection is cleared, both containers are hidden and the
        // dismissal is posted to the view's queue instead of running inside this update.
        if (!mConnectivityModel.isConnected) {
            selectedProduct = null
            selectedProductView = null
            requireView().findViewById<LinearLayout>(R.id.linearLayoutFooterContainer)?.setVisible(false)
            requireView().findViewById<LinearLayout>(R.id.linearLayoutProductsContainer)?.setVisible(false)
            view?.post {
                dismiss()
            }
            return
        }

        // Everything below needs the manager's SKU list; when it is null the progress bar set in
        // initUi stays visible.
        mSubscriptionManager.skuDetailsList?.run {
            // [1] set model
            mPurchaseModel.setSkuDetails(this)

            // [2] update submit button
            requireView().findViewById<Button>(R.id.buttonSubmit)?.setOnClickListener {
                // The submit button reads selectedProduct at click time, so it buys whichever card
                // was chosen last and does nothing when no card is selected or the product has no
                // SKU details.
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                selectedProduct?.skuDetails?.run {
                    onPurchaseClicked(this)
                }
            }

            // [3] update top banner
            initTopBanner(delay = OFFER_BANNER_SHOW_DELAY_IN_MS)

            // [4] update chips
            initChips()

            // [5] populate the new custom purchase buttons and handler click
            initPurchaseItemButtons()
        }
    }

    /**
     * initializes and stylize the internal purchase product items with the received offer info
     */
    private fun initPurchaseItemButtons() {
        if (mPurchaseModel.products.isEmpty()) {
        }

        // Keeps only products whose SKU maps through ProductSkuProvider to a value that matches
        // some ProductType; products with a null or unknown SKU are left out.
        val list = mPurchaseModel.products.filter {
            it.skuDetails?.sku?.let { sku -> ProductSkuProvider.valueOfSku(sku) }?.run {
                ProductType.values().any {productType->
                    isMatch(productType)
                }
            } == true
        }

        // Without a context no card is configured, but the buttons are still shown and the
        // preselection below still runs.
        context?.let { context ->
            // initial view state
            mPurchaseViews.forEach { it.value.visibility = View.GONE }

            // 1-based counter that names the slot for each kept product: the first is "item_1",
            // the second "item_2". A fourth product finds no view, and every call on it below is
            // skipped by the null checks.
            var layoutItemId = 1

            list.forEach { purchaseProductVO ->

                if (purchaseProductVO.extendedInformation == null) {
                    Log.e("initPurchaseItemButtons()", "purchaseProductVO.extendedInformation is null!")
                }

                val purchaseItemId = String.format("item_%s", layoutItemId)

                val purchaseItemView: View? = mPurchaseViews[purchaseItemId]
                purchaseItemView?.visibility = View.VISIBLE

                val button = purchaseItemView?.findViewById<CardView>(R.id.constraintLayoutItemContainer)
                button?.run {
                    // Cards are appended on every call, so the list is what enablePurchaseButtons
                    // switches on and off.
                    mPurchaseButtons.add(button)
                }

                // [1] configure click events
                button?.setOnClickListener {
                    // Selecting a card stores the product and its container, rewrites the submit
                    // title with the product title, and restyles every card.
                    it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)

                    // [1] update selection
                    selectedProduct = purchaseProductVO
                    selectedProductView = mPurchaseViews[purchaseItemId]

                    // [2] update submit title
                    val abo = purchaseProductVO.extendedInformation
                    val title = abo?.title
                    val titleSubmit =
                            String.format(context.getString(R.string.purchase_abo_submit_title), title)

                    // The formatted title may contain markup, so it is turned into spanned text
                    // before display.
                    requireView().findViewById<TextView>(R.id.textViewSubmitTitle).text = ViewUtils.getSpanned(titleSubmit)

                    // [3] update alpha and margin of the selected item
                    mPurchaseViews.forEach { entry ->
                        ViewUtils.animateAlpha(entry.value, if (entry.key == purchaseItemId) 1f else 0.6f, 360L)

                        // Every card, not only the clicked one, gets its margins recomputed, so
                        // the previous selection loses its thick border.
                        adjustItemMarginChanges(entry, purchaseItemId)
                    }
                }

                // Texts, prices, badges and colours come from the view model by the card's slot
                // index.
                stylizeProductItemView(context, button, purchaseItemId, purchaseProductVO)

                layoutItemId++
            }
        }

        // Swaps the progress bar for the product list now that the cards are filled.
        showPurchaseButtons(true)

        // preselect first item
        (selectedProductView ?: mPurchaseViews["item_1"])
                ?.findViewById<View>(R.id.constraintLayoutItemContainer)
                ?.also { it.performClick() }
                ?.also {
                    // performClick above runs the selection listener on the restored card or on
                    // item_1; the containers are shown after that, on the next message of the
                    // queue.
                    it.post {
                        // Posted work can run after the fragment has been detached, so requireView
                        // is guarded by isAdded.
                        if (isAdded) {
                            requireView().findViewById<LinearLayout>(R.id.linearLayoutFooterContainer)?.setVisible(true)
                            requireView().findViewById<LinearLayout>(R.id.linearLayoutProductsContainer)?.setVisible(true)
                        }
                    }
                }
    }

    /**
     * Fills one feature row of a card: itemsFeatures holds a list per slot, and layoutItemId picks
     * the row, so item_2 with row 3 shows itemsFeatures[1][3]. A missing list or row hides the
     * row.
     */
    private fun updateItemFeatureText(internalProductBtn: ConstraintLayout, layoutItemId: Int, purchaseItemId: String) {
        val textViewProfit = internalProductBtn.findViewById<TextView>(R.id.tv_profit)
        val itemsFeatures = when (purchaseItemId) {
            KEY_ITEM_1 -> viewModel.itemsFeatures.getOrNull(0)
            KEY_ITEM_2 -> viewModel.itemsFeatures.getOrNull(1)
            KEY_ITEM_3 -> viewModel.itemsFeatures.getOrNull(2)
            else -> emptyList()
        }
        // An unknown slot key gives an empty list, so the row is hidden as well.
        itemsFeatures?.getOrNull(layoutItemId)?.let {
            textViewProfit.text = it
            internalProductBtn.visibility = View.VISIBLE
        } ?: run {
            internalProductBtn.visibility = View.GONE
        }
    }

    private fun setSecondaryStyledButtonView(button: CardView?, purchaseItemId: String) {
        // item_2 gets its own colour; any other key, in practice item_3, gets the third colour.
        val colorId = if (purchaseItemId == KEY_ITEM_2) {
            R.color.product_item_button_2_background
        } else {
            R.color.product_item_button_3_background
        }
        val itemColor = ContextCompat.getColor(requireContext(), colorId)

        button?.run {
            val itemPrimaryOffer = findViewById<TextView>(R.id.textViewItemOfferTitle)
            val itemTitle = findViewById<TextView>(R.id.textViewItemTitle)
            val itemIcon = findViewById<ImageView>(R.id.imageViewItemIcon)
            // The badge group sits outside the card, so it is looked up from the card's parent.
            val groupSave = (parent as View).findViewById<Group>(R.id.group_badge_big)
            val diagonalLine = findViewById<DiagonalLineView>(R.id.imageViewStroke)

            // setView button background
            setCardBackgroundColor(itemColor)

            // setView offer text
            itemPrimaryOffer.visibility = View.GONE

            // setView icon color
            itemIcon.setColorFilter(itemColor, PorterDuff.Mode.SRC_IN)

            // setView diagonal line text
            diagonalLine.updateColor(itemColor)

            // setView item title
            itemTitle.setTextColor(itemColor)

            // setView save sticker
            groupSave.visibility = View.GONE
        }
    }

    /**
     * Applies the primary colour to the card background, icon, diagonal line and title, shows the
     * offer title and hides the small badge.
     */
    private fun setPrimaryStyledButtonView(button: CardView?) {
        val itemColor = ContextCompat.getColor(requireContext(), R.color.product_item_primary_background)

        button?.run {
            val itemPrimaryOffer = findViewById<TextView>(R.id.textViewItemOfferTitle)
            val itemTitle = findViewById<TextView>(R.id.textViewItemTitle)
            val itemIcon = findViewById<ImageView>(R.id.imageViewItemIcon)
            // Like the big badge in the secondary style, the small badge is found through the
            // card's parent.
            val popularSticker = (parent as View).findViewById<Group>(R.id.group_badge_small)
            val diagonalLine = findViewById<DiagonalLineView>(R.id.imageViewStroke)

            // setView button background
            setCardBackgroundColor(itemColor)

            // setView offer text
            itemPrimaryOffer.visibility = View.VISIBLE

            // setView icon color
            itemIcon.setColorFilter(itemColor, PorterDuff.Mode.SRC_IN)

            // setView diagonal line text
            diagonalLine.updateColor(itemColor)

            // setView item title
            itemTitle.setTextColor(itemColor)

            // setView save sticker
            popularSticker.visibility = View.GONE

        }
    }

    /**
     * Starts the purchase flow for the given product
     */
    private fun onPurchaseClicked(skuDetails: SkuDetails) {
        // Buttons are disabled before the flow starts so a second tap cannot launch another
        // purchase; only a user cancel enables them again.
        view?.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        enablePurchaseButtons(false)
        // Submits any earlier pending tracking and prepares new pending data for this SKU, which
        // the result callbacks then complete.
        requestCtaTrackingSubmissionWhenPossible(optionalSkuDetails = skuDetails)
        mSubscriptionManager.launchPurchaseFlow(requireActivity(), skuDetails)
    }

    /**
     * Submits the pending CTA tracking data (or the latest one, if forced)
     * and prepares the tracking data for the given product.
     */
    private fun requestCtaTrackingSubmissionWhenPossible(optionalSkuDetails: SkuDetails? = null, forceSubmission: Boolean = false) {
        // A forced submission with nothing pending re-sends the last submitted map, e.g. the one
        // onPurchaseSuccess just marked as a conversion.
        if (forceSubmission && purchasingCtaTrackables == null) {
            purchasingCtaTrackables = latestPurchasingCtaTrackables
        }
        purchasingCtaTrackables?.run {
            // Missing keys are sent as "null" strings; extra properties that are not a map are
            // sent as null.
            trackingHelper.trackCTAClick(
                    getOrDefault("extraProperties", null) as? Map<String, Any>,
                    getOrDefault("ctaName", "null") as String,
                    getOrDefault("ctaPlace", "null") as String,
                    getOrDefault("ctaLink", "null") as String,
            )
            // Moving the map to the latest slot and clearing the pending one means each map is
            // submitted once unless a later call forces it.
            latestPurchasingCtaTrackables = purchasingCtaTrackables
            purchasingCtaTrackables = null
        }
        // Without SKU details fillCtaTrackingData returns at once, so plain submissions leave
        // nothing pending.
        fillCtaTrackingData(optionalSkuDetails)
    }

    /**
     * enable/disable all purchase buttons
     */
    private fun enablePurchaseButtons(enable: Boolean) {
        // Covers every card added by initPurchaseItemButtons.
        mPurchaseButtons.forEach {
            it.isEnabled = enable
        }

        // The submit button is switched with the cards, since it starts the purchase too.
        requireView().findViewById<Button>(R.id.buttonSubmit)?.isEnabled = enable
    }

    /**
     * Show/hide purchase buttons
     */
    private fun showPurchaseButtons(show: Boolean) {
        // The product list and the progress bar are always shown opposite each other.
        requireView().findViewById<LinearLayout>(R.id.linearLayoutProductsContainer)?.setVisible(show)
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.setVisible(!show)
    }

    /**
     * Show an alert to the user about something going wrong
     */
    private fun showAlert(message: String) {
        // At most one alert is open: an earlier one is closed before the next is built.
        alertDialog?.dismiss()

        val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
        // Not cancelable, so the only way out is OK, which dismisses the purchase dialog as well.
        builder.setCancelable(false)
        builder.setTitle(context?.getString(R.string.error_default_headline))
        builder.setMessage(message)

        builder.setPositiveButton(context?.getString(R.string.label_ok)) { _, _ ->
            dismiss()
        }

        // Kept so onDestroy and the next alert can dismiss it.
        alertDialog = builder.show()
    }

    private fun initChips() {
        // Chips show the global product features from the view model.
        viewModel.globalProductFeatures.let { features ->
            showChips(features)
        }
    }

    /**
     * Show chips according to given state.
     */
    private fun showChips(items: List<String>) {
        // Old chips are removed first, so repeated updateUI calls do not pile them up.
        requireView().findViewById<FlexboxLayout>(R.id.chipGroup).removeAllViews()
        items.forEach {
            val option = createFilterOptionsChipView(it)
            val params = FlexboxLayout.LayoutParams(
                    FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT

            ).apply {
                // Only a top margin separates the chips; the flexbox wraps them into rows.
                topMargin = resources.getDimensionPixelSize(R.dimen.purchase_item_chips_spacing)
            }
            option.layoutParams = params
            requireView().findViewById<FlexboxLayout>(R.id.chipGroup).addView(option)
        }
    }

    /**
     * Inflated without a parent, so the caller sets the layout params. The chip gets a fresh id
     * and is disabled, which makes it display-only.
     */
    private fun createFilterOptionsChipView(content: String) = (layoutInflater.inflate(R.layout.layout_chip_product_feature_item, null, false) as Chip).apply {
        id = View.generateViewId()
        text = content
        setTypeface(ResourcesCompat.getFont(context, R.font.source_sans_pro_semi_bold), Typeface.BOLD)
        isEnabled = false
    }

    /**
     * initializes and stylizes the upper banner view with the received offer info (after the given delay)
     */
    private fun initTopBanner(forceHide: Boolean? = null, delay: Long = 0L) {
        // Tablets keep the regular banner text size; the size tweak below is for phones only.
        val isTabletView = resources.getBoolean(R.bool.is_tablet)

        // product offers availability
        val hasAnyOffer = viewModel.isItemWithOngoingOffer().any { it }

        // global offer
        val globalOfferTitle = viewModel.badgeTitle
        val globalOfferDiscountPercentage = viewModel.globalOfferDiscountPercentage
        val globalOfferRemainingDays = viewModel.globalOfferRemainingDays

        // The banner needs a non-blank title, an offer on some product and remaining days of at
        // least 0; null days count as 0 and pass.
        var showUpperBanner =
                globalOfferTitle.isNotBlank() &&
                        hasAnyOffer &&
                        (globalOfferRemainingDays ?: 0) >= 0


        // The badge needs an offer on some product, a discount above 0 and a non-blank badge
        // subtitle.
        var showGlobalOfferBadge =
                hasAnyOffer &&
                        globalOfferDiscountPercentage != null &&
                        globalOfferDiscountPercentage > 0 &&
                        viewModel.badgeSubtitle.isNotBlank()


        // forceHide set to true hides both elements whatever the offer data says.
        if (forceHide == true) {
            showUpperBanner = false
            showGlobalOfferBadge = false
        }

        // [0] update headline
        if (!showGlobalOfferBadge) {
            // Without a badge the header moves back to its original top margin after 100 ms; the
            // inner post waits for the header's own layout.
            view?.postDelayed({
                view?.findViewById<TextView>(R.id.textViewHeader)?.post {
                    if (!isAdded) {
                        return@post
                    }

                    val originalTopMargin =
                            requireContext().resources.getDimensionPixelOffset(R.dimen.purchase_item_main_title_margin_top)
                    animateViewTopMargin(requireView().findViewById<TextView>(R.id.textViewHeader), originalTopMargin)
                }
            }, 100)
        }

        // The second headline goes with the offer badge, the first with the plain screen.
        val headerString =
                if (showGlobalOfferBadge) {
                    getString(R.string.purchase_abo_headline_2)
                } else {
                    getString(R.string.purchase_abo_headline_1)
                }
        requireView().findViewById<TextView>(R.id.textViewHeader)?.text = headerString
        requireView().findViewById<TextView>(R.id.textViewHeader)?.visibility = View.VISIBLE

        // [1] update abo offer banner
        view?.postDelayed({
            if (!isAdded) {
                return@postDelayed
            }

            // update upper banner
            if (showUpperBanner) {
                requireView().findViewById<TextView>(R.id.textViewUpperBanner)?.also {
                    it.text = viewModel.globalOfferDurationBannerTitle
                }

                // The close button is pushed down by the banner height so it sits below the
                // banner.
                val heightBanner = resources.getDimensionPixelOffset(R.dimen.purchase_screen_banner_height)
                requireView().findViewById<TextView>(R.id.textViewUpperBanner)?.also {
                    it.setVisible(true)
                }

                animateViewTopMargin(requireView().findViewById<ImageButton>(R.id.buttonClose), heightBanner)

                // on phones, use a smaller font size when no days of the offer are remaining
                if (!isTabletView) {
                    // The font size is in pixels; 6 px is taken off before the sp conversion when
                    // no offer days remain, so a 48 px size becomes 42 px first.
                    val textFontSize = resources.getDimension(R.dimen.product_screen_main_offer_banner_text_size)
                    requireView().findViewById<TextView>(R.id.textViewUpperBanner)?.textSize =
                            if (viewModel.globalOfferRemainingDays == 0) ViewUtils.pixelsToSp(textFontSize - 6, requireContext()) else ViewUtils.pixelsToSp(textFontSize, requireContext())
                }

            } else {
                requireView().findViewById<Group>(R.id.groupUpperBanner)?.setVisible(false)
                requireView().findViewById<TextView>(R.id.textViewUpperBanner)?.setVisible(false)

                // Without the banner the close button returns to its normal top margin.
                val topMargin = requireContext().resources.getDimensionPixelOffset(R.dimen.purchase_screen_close_button_top_margin)

                animateViewTopMargin(requireView().findViewById<ImageButton>(R.id.buttonClose), topMargin)
            }

            // update offer badge
            if (showGlobalOfferBadge) {
                requireView().findViewById<TextView>(R.id.textViewPrimaryOfferBadgeTitle)?.text = globalOfferTitle
                requireView().findViewById<TextView>(R.id.textViewPrimaryOfferbadgeSubtext)?.text = viewModel.badgeSubtitle
                // The badge appears half the delay later, 300 ms after a 600 ms banner delay.
                requireView().findViewById<TextView>(R.id.textViewUpperBanner)?.postDelayed({
                    if (isAdded) {
                        if (!showUpperBanner) {
                            // Without a banner the header makes room for the badge: three selected
                            // border margins plus the title margin, e.g. 3 × 4 px + 20 px = 32 px.
                            val moveTopMargin =
                                    cardBoarderMarginSelected.times(3) + requireContext().resources
                                            .getDimensionPixelOffset(R.dimen.purchase_item_main_title_margin_top)

                            animateViewTopMargin(requireView().findViewById<TextView>(R.id.textViewHeader), moveTopMargin, 200)
                        }
                        requireView().findViewById<Group>(R.id.groupGlobalOfferBadge)?.setVisible(true)
                    }
                }, (delay * 0.5).toLong())
            } else {
                // Hidden explicitly because a previous render may have shown it.
                requireView().findViewById<Group>(R.id.groupGlobalOfferBadge)?.setVisible(false)
            }
        }, delay)
    }

    // -- other

    private fun updateUpperFooterBodyTextStyle(context: Context) {
        // update text, make certain text part bold
        val targetText =
                context.getString(
                        R.string.purchase_abo_footer_body_1_target_text
                )

        // The target text is inserted into the body string, and its position in the result is then
        // made bold.
        val content =
                context.getString(
                        R.string.purchase_abo_footer_body_1,
                        targetText
                )

        // When the font cannot be loaded the text is shown without the bold part.
        val targetFont = ResourcesCompat.getFont(context, R.font.source_sans_pro_bold)

        // indexOf returns -1 when the text is not found, and the span is then skipped.
        val startPos = content.indexOf(targetText)
        val endPos = startPos + targetText.length

        val spannableStringContent = SpannableStringBuilder(content)
        if (startPos != -1 && endPos != -1 && targetFont != null) {
            // Exclusive-exclusive bounds keep text later typed at either edge from taking the bold
            // font.
            spannableStringContent.setSpan(CustomTypefaceSpan(targetFont), startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        requireView().findViewById<TextView>(R.id.textViewFooterBody1)?.text = spannableStringContent
    }

    /**
     * Animates a view's top margin from its current value to targetMargin. The view's layout
     * params must be ConstraintLayout.LayoutParams; the cast below fails otherwise.
     */
    private fun animateViewTopMargin(view: View, targetMargin: Int, animationDuration: Long = 100) {
        if (!isAdded) {
            return
        }
        val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
        // Starts from the current margin, so a second call continues from wherever the first one
        // left the view.
        val valueAnimator = ValueAnimator.ofInt(layoutParams.topMargin, targetMargin)

        valueAnimator.apply {
            duration = animationDuration
            interpolator = AccelerateInterpolator()

            addUpdateListener {
                val value = it.animatedValue as Int
                layoutParams.topMargin = value
                // Setting the params again asks for a new layout pass; changing the field alone
                // would not move the view.
                view.layoutParams = layoutParams
            }

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    // Update listeners are removed at the end so a finished animator no longer
                    // writes margins.
                    removeAllUpdateListeners()
                }

                override fun onAnimationCancel(animation: Animator) {
                    removeAllUpdateListeners()
                }

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }

        view.also {
            // Cancels the view's property animator before the margin animation starts.
            it.animate().cancel()
            valueAnimator.start()
        }
    }

    private fun fillCtaTrackingData(optionalSkuDetails: SkuDetails? = null) {
        // Without SKU details nothing new is prepared and any pending data is kept.
        val skuDetails = optionalSkuDetails ?: return

        val currentProduct = viewModel.getExtendedProductItem(skuDetails)

        val offer = mPurchaseModel.offerVO
        // The product is matched by SKU, so its name and price can be tracked even though
        // currentProduct comes from the view model.
        val productFromResponse = mPurchaseModel.products.find {
            it.skuDetails?.sku == skuDetails.sku
        }

        val ctaName = currentProduct.title
        val extraProperties = mutableMapOf<String, Any>()
        pageProperties?.breadcrumb?.let { extraProperties["breadcrumb"] = it }
        productFromResponse?.productName?.let { extraProperties["product_name"] = it }
        (productFromResponse?.skuDetails?.price.numericOnly() ?: skuDetails.price.numericOnly())?.let {
            extraProperties["price_regular"] = it
        }
        extraProperties["currency"] = skuDetails.priceCurrencyCode

        // offer_type is only computed when the view model reports an ongoing offer for this item
        // and an offer object exists; otherwise the regular price value is tracked.
        if (currentProduct.isThereOngoingOfferOnItem() && offer != null) {
            val offerType = try {
                currentProduct.skuDetails.price
                        .getOfferTypeValue(
                                introductoryPrice = currentProduct.skuDetails.introductoryPrice
                        )
            } catch (e: NumberFormatException) {
                // An unparseable price is reported and tracked as the string "null".
                CrashlyticsLogger.reportToCrashlyticsNow("PurchaseDialog", e.toString(), mSessionModel.userId)
                "null"
            }
            extraProperties["offer_type"] = offerType

            currentProduct.skuDetails.introductoryPrice.numericOnly()?.let {
                extraProperties["price_offer"] = it
            }
        } else {
            extraProperties["offer_type"] = VALUE_TRACKING_PRICE_REGULAR
        }
        // Starts as false; onPurchaseSuccess sets it to true on this same map before the forced
        // submission.
        extraProperties["conversion"] = false

         // Replaces any pending data; ctaLink is later overwritten by the success or error
         // callback.
         purchasingCtaTrackables = mutableMapOf<String, Any?>(
             "extraProperties" to extraProperties,
             "ctaName" to ctaName,
             "ctaPlace" to "Purchase screen",
             "ctaLink" to "into PlayStorePurchaseFlow"
        )
    }

    /**
     * Computes the discount of the `introductoryPrice` compared to the regular price (the receiver).
     *
     * @return e.g. "30% discount", the offer subtext or "Regular price" if no discount can be computed,
     * "null" if one of the prices is blank
     */
    private fun String?.getOfferTypeValue(introductoryPrice: String?): String {
        // Example: price "10" and introductory price "7" give 7 × 100 / 10 = 70, so the discount
        // is 100 − 70 = 30 and the result is "30% discount". CEILING rounds up: 100 − 66.666…
        // gives "33.34".
        val df = DecimalFormat("#.##")
        df.roundingMode = RoundingMode.CEILING
        val offerVO = mPurchaseModel.offerVO

        // A blank introductory price or regular price is reported and returns the string "null"
        // before any parsing.
        return if (introductoryPrice?.isBlank() == true) {
            CrashlyticsLogger.reportToCrashlyticsNow("PurchaseDialog", "introductoryPrice shouldn't be empty!", mSessionModel.userId)
            "null"
        } else if (this?.isBlank() == true) {
            CrashlyticsLogger.reportToCrashlyticsNow("PurchaseDialog", "price shouldn't be empty!", mSessionModel.userId)
            "null"
        } else {
            // toFloat throws NumberFormatException on a numeric part that is not a valid number;
            // the caller catches it.
            val discountedPrice = introductoryPrice?.numericOnly()?.toFloat()?.times(100)?.div(this@getOfferTypeValue?.numericOnly()?.toFloat() ?: 1f)
            // A null introductory price leaves discount null, so the offer subtext or the regular
            // price value is used instead.
            val discount = if (discountedPrice == null) null else df.format(100f - discountedPrice) + VALUE_TRACKING_PRICE_OFFER
            // discount info if available, otherwise offer type info, otherwise default value
            (discount ?: if (offerVO != null) offerVO.subtext ?: "null" else VALUE_TRACKING_PRICE_REGULAR).trim()
        }
    }

    /**
     * Computes the average discount of the given (price, introductoryPrice) pairs.
     *
     * @return e.g. "30% discount", or "Regular price" if no discount can be computed
     */
    private fun List<Pair<Float?, Float?>>.getAvgOfferTypeValue(): String {
        // Example: the pairs (10, 7) and (20, 20) give 70 and 100, their average 85, and 100 − 85
        // = 15, so "15% discount". A pair with a null introductory price adds nothing to the
        // average; a null full price divides by 1.
        val df = DecimalFormat("#.##")
        df.roundingMode = RoundingMode.CEILING

        val discountedPrices = map { (fullPrice, discountedPrice) ->
            discountedPrice?.times(100)?.div(fullPrice ?: 1f)
        }

        // With no non-null values the average is NaN, which the check below turns into the regular
        // price value.
        val avgPrice = discountedPrices.filterNotNull().average().toFloat()

        return if (!discountedPrices.all { it == null } && !avgPrice.isNaN() && !avgPrice.isInfinite()) {
            (df.format(100f - avgPrice) + VALUE_TRACKING_PRICE_OFFER).trim()
        } else {
            VALUE_TRACKING_PRICE_REGULAR
        }
    }

    private fun updateStatusBar(window: Window?, resetStatusBar: Boolean) {
        // Posted to the decor view so it runs once the window is attached; the activity check
        // stops work after it has gone.
        window?.decorView?.post {
            if (activity == null || requireActivity().isFinishing) return@post
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API M and above, showing sets dark status bar icons and resetting restores
                // the flags captured in onCreateView.
                val statusBarColor = if (resetStatusBar) previousStatusBarIconColorStatus else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                window.decorView.systemUiVisibility = statusBarColor
            } else {
                // Below API M the window is set up to draw its own status bar background so the
                // colour change is visible.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            }

            // Showing animates from the captured activity colour to the screen colour; resetting
            // runs the other way.
            val startStatusBarColor = if (resetStatusBar) {
                ContextCompat.getColor(requireActivity(), R.color.status_bar_color_filter_screen)
            } else {
                previousStatusBarColor
            }
            val endStatusBarColor = if (resetStatusBar) {
                previousStatusBarColor
            } else {
                ContextCompat.getColor(requireActivity(), R.color.status_bar_color_filter_screen)
            }
            ValueAnimator.ofObject(ArgbEvaluator(), startStatusBarColor, endStatusBarColor).apply {
                duration = 500
                addUpdateListener {
                    window.statusBarColor = it.animatedValue as Int
                }
                // The animation is skipped when the bar already has the target colour.
                if (window.statusBarColor != endStatusBarColor) {
                    start()
                }
            }
        }
    }

    /**
     * Restyles one card for the current selection: the selected card gets the thicker border
     * margin, the others the thinner one, and the inner views' margins are reduced by the same
     * amount so content stays in place. The footer margin is also adjusted for the selected card.
     */
    private fun adjustItemMarginChanges(collectionOfViews: Map.Entry<String, View>, itemKey: String) {
        val constraintsContainer = collectionOfViews.value.findViewById<ConstraintLayout>(R.id.constraintLayoutInCardContainerDepth1)
        val constraintsInnerContainer = constraintsContainer.findViewById<ConstraintLayout>(R.id.constraintLayoutInCardContainerDepth2)
        val adjustingMargin = if (collectionOfViews.key == itemKey) {
            cardBoarderMarginSelected
        } else {
            cardBoarderMarginUnSelected
        }
        val params = constraintsInnerContainer.layoutParams as ConstraintLayout.LayoutParams
        with(params) {
            marginStart = adjustingMargin
            marginEnd = adjustingMargin
            bottomMargin = adjustingMargin
        }
        constraintsInnerContainer.layoutParams = params
        // Only a selected item_2 or item_3 raises its outer container by the selected margin.
        if (collectionOfViews.key != KEY_ITEM_1 && collectionOfViews.key == itemKey) {
            val availableMarginParams = constraintsContainer.layoutParams as FrameLayout.LayoutParams
            availableMarginParams.topMargin = cardBoarderMarginSelected

            constraintsContainer.layoutParams = availableMarginParams

            val footerLayout = requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutFooterContainerInternal)

            val paramsFooter = footerLayout.layoutParams as LinearLayout.LayoutParams
            // The footer margin is the base margin minus the selected border plus the unselected
            // one, e.g. 24 − 6 + 2 = 20 px.
            paramsFooter.topMargin = resources.getDimensionPixelSize(R.dimen.products_screen_footer_top_margin) - cardBoarderMarginSelected + if (collectionOfViews.key == KEY_ITEM_2 || collectionOfViews.key == KEY_ITEM_3) {
                cardBoarderMarginUnSelected
            } else {
                0
            }

            footerLayout.layoutParams = paramsFooter
        } else {
            val constraintsParams = constraintsContainer.layoutParams as FrameLayout.LayoutParams
            // Unselected cards, and item_1 even when selected, keep the thin top margin.
            constraintsParams.topMargin = cardBoarderMarginUnSelected
            constraintsContainer.layoutParams = constraintsParams

            if (collectionOfViews.key == itemKey) {

                val footerLayout = requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutFooterContainerInternal)

                val paramsFooter = footerLayout.layoutParams as LinearLayout.LayoutParams
                // When item_1 is selected the footer margin is the base minus the unselected
                // border, e.g. 24 − 2 = 22 px.
                paramsFooter.topMargin = resources.getDimensionPixelSize(R.dimen.products_screen_footer_top_margin) - if (collectionOfViews.key == KEY_ITEM_2 || collectionOfViews.key == KEY_ITEM_3) {
                    cardBoarderMarginSelected
                } else {
                    cardBoarderMarginUnSelected
                }

                footerLayout.layoutParams = paramsFooter
            }
        }

        // The secondary offer icon sits two levels above the inner container, so it is looked up
        // from there.
        val groupProductPriceContainer = constraintsContainer.parent.parent as View
        val copyrightIcon =
                groupProductPriceContainer.findViewById<View>(R.id.imageViewItemSecondaryOffer)
        val title = constraintsContainer.findViewById<View>(R.id.textViewItemTitle)
        val profit2 = constraintsContainer.findViewById<View>(R.id.groupProductFeature2)

        val profit3 = constraintsContainer.findViewById<View>(R.id.groupProductFeature3)
        val profit4 = constraintsContainer.findViewById<View>(R.id.groupProductFeature4)
        val groupProductFeature1 = constraintsContainer.findViewById<View>(R.id.group_product_feature_1)

        val profitableProductDiscountPrice = constraintsContainer.findViewById<View>(R.id.tvPrice)
        val profitableProductDetailPrice =
                constraintsContainer.findViewById<View>(R.id.textViewPriceDiscounted)
        val standardProductDetailPrice =
                constraintsContainer.findViewById<View>(R.id.textViewPriceNewSubtitle)
        val productDetailPrice =
                constraintsContainer.findViewById<View>(R.id.textViewPriceNew)
        val standardProductDiscountPrice =
                constraintsContainer.findViewById<View>(R.id.tvPriceSubtitle)

        val bottomMarginIntVal = resources.getDimensionPixelSize(R.dimen.products_screen_item_margin_bottom)

        val adjustingBottomMargin = if (collectionOfViews.key == itemKey) {
            cardBoarderMarginSelected
        } else {
            cardBoarderMarginUnSelected
        }
        // The feature rows keep the same visual distance from the edge: e.g. a bottom dimension of
        // 16 px minus a selected border of 6 px gives 10 px.
        for (view in listOf(profit2, profit3, profit4)) {
            val margin = view.layoutParams as ConstraintLayout.LayoutParams
            with(margin) {
                bottomMargin = bottomMarginIntVal - adjustingBottomMargin
            }
            view.layoutParams = margin
        }
        val margin = groupProductFeature1.layoutParams as ConstraintLayout.LayoutParams
        // The first feature row's start margin uses the bottom margin dimension, reduced by the
        // same border.
        margin.marginStart = resources.getDimensionPixelSize(R.dimen.products_screen_item_margin_bottom) - adjustingBottomMargin
        groupProductFeature1.layoutParams = margin

        // item_1 keeps its title margin; the other cards pull their title up by the border margin.
        if (collectionOfViews.key != KEY_ITEM_1) {
            val topMargin = title.layoutParams as ConstraintLayout.LayoutParams
            val adjustingMargin = if (collectionOfViews.key == itemKey) {
                cardBoarderMarginSelected
            } else {
                cardBoarderMarginUnSelected
            }
            topMargin.topMargin = resources.getDimensionPixelSize(R.dimen.products_screen_item_margin_top) - adjustingMargin

            title.layoutParams = topMargin
        }

        val endMargin = if (collectionOfViews.key == itemKey) {
            cardBoarderMarginSelected
        } else {
            cardBoarderMarginUnSelected
        }
        // Every price view's end margin is the end dimension minus the current border, keeping the
        // prices aligned when the border changes.
        for (view in listOf(profitableProductDiscountPrice, profitableProductDetailPrice, standardProductDetailPrice, productDetailPrice, standardProductDiscountPrice)) {
            // the selected item's price subtitle is updated after the next layout pass
            if (collectionOfViews.key == itemKey && view == standardProductDetailPrice) continue
            val endParams = view.layoutParams as ConstraintLayout.LayoutParams
            endParams.marginEnd = resources.getDimensionPixelSize(R.dimen.products_screen_item_margin_end) - endMargin
            view.layoutParams = endParams
        }

        if (collectionOfViews.key == itemKey) {
            // The selected card's price subtitle gets its margin on the next message of the view's
            // queue, after the current layout changes.
            standardProductDetailPrice.post {
                val scParams = standardProductDetailPrice.layoutParams as ConstraintLayout.LayoutParams
                scParams.marginEnd = resources.getDimensionPixelSize(R.dimen.products_screen_item_margin_end) - cardBoarderMarginSelected
                standardProductDetailPrice.layoutParams = scParams
            }
        }
        // The icon's end margin equals the border margin itself.
        val ciMarginParams = copyrightIcon.layoutParams as ConstraintLayout.LayoutParams
        ciMarginParams.marginEnd = endMargin
        copyrightIcon.layoutParams = ciMarginParams

    }

    /**
     * Fills one card from the product and the view model by slot index. The per-item lists are
     * read at fixed indexes 0, 1 and 2, so the view model must hold at least three entries in
     * each, or the lookup throws.
     */
    private fun stylizeProductItemView(context: Context, button: CardView?, purchaseItemId: String, purchaseProductVO: PurchaseProductVo) {
        button?.run {
            val itemPrimaryOffer = findViewById<TextView>(R.id.textViewItemTitle)
            val itemPrice = findViewById<TextView>(R.id.tvPrice)
            val itemNewPrice = findViewById<TextView>(R.id.textViewPriceNew)
            val itemPrevPrice = findViewById<TextView>(R.id.textViewPriceDiscounted)
            val itemIcon = findViewById<ImageView>(R.id.imageViewItemIcon)
            val groupSave = (parent as View).findViewById<Group>(R.id.group_badge_big)
            val itemPrimaryOfferText = (parent as View).findViewById<TextView>(R.id.textViewItemPrimaryOffer)
            val popularSticker = (parent as View).findViewById<Group>(R.id.group_badge_small)
            val secondaryTitle = (parent as View).findViewById<TextView>(R.id.textViewItemSecondaryOffer)
            val productFeature1 = findViewById<ConstraintLayout>(R.id.group_product_feature_1)
            val productFeature2 = findViewById<ConstraintLayout>(R.id.groupProductFeature2)
            val productFeature3 = findViewById<ConstraintLayout>(R.id.groupProductFeature3)
            val productFeature4 = findViewById<ConstraintLayout>(R.id.groupProductFeature4)
            val priceGroup = findViewById<Group>(R.id.groupPriceOriginal)
            val priceGroup2 = findViewById<Group>(R.id.groupPriceDiscounted)

            val purchaseItemIds = listOf(KEY_ITEM_1,KEY_ITEM_2, KEY_ITEM_3)
            // Turns the slot key into a 0-based index: "item_2" becomes 1.
            val layoutItemId = purchaseItemIds.indexOf(purchaseItemId)

            itemPrimaryOffer?.text = purchaseProductVO.extendedInformation?.title
            itemPrice?.text = purchaseProductVO.extendedInformation?.originalMonthlyPrice
            // Missing price entries show as empty text because getOrNull yields null.
            itemNewPrice.text = viewModel.itemMonthlyNewPrices.getOrNull(layoutItemId)
            itemPrevPrice.text = viewModel.itemMonthlyPrices.getOrNull(layoutItemId)

            // Each slot shows either the original or the discounted price group depending on
            // whether it has an ongoing offer, then its badge, icon and colour style.
            when (purchaseItemId) {
                KEY_ITEM_1 -> {
                    if (viewModel.isItemWithOngoingOffer()[0]) {
                        priceGroup.visibility = View.GONE
                        priceGroup2.visibility = View.VISIBLE
                    } else {
                        priceGroup.visibility = View.VISIBLE
                        priceGroup2.visibility = View.GONE
                    }
                    if (viewModel.isProfitableItemRegardlessOfOffers()[0]) {
                        // The percentage is cut to an integer, so 33.9 shows as "33%".
                        itemPrimaryOfferText.text = "${viewModel.itemDiscountPercentages[0].toInt()}%"
                        groupSave.visibility = View.VISIBLE
                    } else {
                        groupSave.visibility = View.GONE
                    }
                    itemIcon.setImageResource(R.drawable.ic_product_1_logo)

                    setPrimaryStyledButtonView(button)

                }
                KEY_ITEM_2 -> {
                    if (viewModel.isItemWithOngoingOffer()[1]) {
                        priceGroup.visibility = View.GONE
                        priceGroup2.visibility = View.VISIBLE
                    } else {
                        priceGroup.visibility = View.VISIBLE
                        priceGroup2.visibility = View.GONE
                    }
                    if (viewModel.isProfitableItemRegardlessOfOffers()[1]) {
                        // Slots 2 and 3 show the saving on the small badge together with the
                        // saving text.
                        secondaryTitle.text = "${viewModel.itemDiscountPercentages[1].toInt()}% " + context.getString(R.string.purchase_abo_save_text)
                        popularSticker.visibility = View.VISIBLE
                    } else {
                        popularSticker.visibility = View.GONE
                    }
                    itemIcon.setImageResource(R.drawable.ic_product_2_logo)

                    setSecondaryStyledButtonView(button, purchaseItemId)
                }
                else -> {
                    if (viewModel.isItemWithOngoingOffer()[2]) {
                        priceGroup.visibility = View.GONE
                        priceGroup2.visibility = View.VISIBLE
                    } else {
                        priceGroup.visibility = View.VISIBLE
                        priceGroup2.visibility = View.GONE
                    }
                    if (viewModel.isProfitableItemRegardlessOfOffers()[2]) {
                        secondaryTitle.text = "${viewModel.itemDiscountPercentages[2].toInt()}% " + context.getString(R.string.purchase_abo_save_text)
                        popularSticker.visibility = View.VISIBLE
                    } else {
                        popularSticker.visibility = View.GONE
                    }
                    itemIcon.setImageResource(R.drawable.ic_product_3_logo)

                    setSecondaryStyledButtonView(button, purchaseItemId)
                }
            }

            // Rows 0 to 3 take feature rows 0 to 3 of this slot; rows without a text are hidden.
            updateItemFeatureText(productFeature1, 0, purchaseItemId)
            updateItemFeatureText(productFeature2, 1, purchaseItemId)
            updateItemFeatureText(productFeature3, 2, purchaseItemId)
            updateItemFeatureText(productFeature4, 3, purchaseItemId)
        }
    }

}

/*
 * Shows the user's yoga pass: its name, the payment platform, the expiration text, and either a
 * purchase button or a button to manage the subscription. The fragment registers on the default
 * EventBus in `onCreate` and unregisters in `onDestroy`, so session events can arrive while it has
 * no view; these redraw only when a view exists. `onResume` also redraws, reading the current
 * state from `SettingsDetailsViewModel` each time. `navToThis` writes a title into a companion
 * field that every instance reads for its navigation bar. Clicks on purchase and manage are
 * tracked before they open the purchase dialog or the Play Store page.
 */
package de.alvenor.videoapp.settings.view.details

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.SessionModel
import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.purchase.SubscriptionPurchaseDialogFragment
import de.alvenor.videoapp.purchase.util.SubscriptionManager
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class YogaPassFragment: ABaseFragment() {

    private val viewModel: SettingsDetailsViewModel by viewModel()
    private val trackingHelper: TrackingHelper by inject()

    private val mSubscriptionManager: SubscriptionManager by inject()

    companion object {
        const val TAG = "YogaPassFragment"

        //override screen title if set
        var screenTitle: String? = null

        fun newInstance(pageProperties: PageProperties) = YogaPassFragment().apply {
            arguments = Bundle().apply {
                putParcelable("pageProperties", pageProperties)
            }
        }

        // `screenTitle` lives in the companion, so it is shared by all instances and stays set
        // until the next call; passing null makes later screens use the default title.
        fun navToThis(breadcrumb: java.util.ArrayList<String>? = null, title: String?) {
            val fragment = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.SettingsAbo, breadcrumb)
            screenTitle = title
            EventBus.getDefault().post(
                ReplaceFragmentEvent(
                    fragment,
                    TAG
                )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering an object that is already registered makes EventBus throw, so the check
        // guards against a repeated `onCreate` call on the same instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View = inflater.inflate(R.layout.fragment_settings_detail_abo, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.purchaseButton).apply {
            setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                val ctaText = this.text.toString()
                // The button's visible text is sent as the CTA label, so the tracked value changes
                // with the app language.
                trackingHelper.trackCTAClick(null, ctaText, "Yoga-pass", "Purchase screen")
                // Passes `true` along with the breadcrumb to the purchase dialog's navigation
                // helper.
                SubscriptionPurchaseDialogFragment.navToThis(pageProperties?.breadcrumb, true)
            }
        }

        // The map carries the breadcrumb only when one exists; otherwise the screen is tracked
        // with an empty map.
        var tracks = mutableMapOf<String, Any>()
        pageProperties?.breadcrumb?.run {
            tracks["breadcrumb"] = this
        }
        trackingHelper.trackScreen(
            tracks,
            "Yoga-pass viewed",
            "Yoga-pass",
            "Yoga-pass"
        )
    }

    override fun onResume() {
        super.onResume()
        // The subscription state may have changed while the fragment was paused, so the whole UI
        // is rebuilt from the view model on each resume.
        updateUI()
    }

    override fun getNavigationBarTitle(context: Context) = screenTitle ?: super.getNavigationBarTitle(context)

    @Subscribe
    fun onSessionModelEvent(event: SessionModel.SessionModelEvent) {
        // The subscription outlives the view; without this check `requireView()` in `updateUI`
        // would throw for events delivered while the fragment is on the back stack.
        if (view == null) return
        updateUI()
    }

    private fun updateUI() {
        // The views are looked up again on every call, so the method needs no cached references.
        val aboValue = requireView().findViewById<TextView>(R.id.aboValue)
        val plattformValue = requireView().findViewById<TextView>(R.id.plattformValue)
        val manageAboGroup = requireView().findViewById<Group>(R.id.manageAboGroup)
        val purchaseButtonGroup = requireView().findViewById<Group>(R.id.purchaseButtonGroup)
        val manageAboButton = requireView().findViewById<Button>(R.id.manageAboButton)
        val plattformGroup = requireView().findViewById<Group>(R.id.plattformGroup)
        val rightOfUseValue = requireView().findViewById<TextView>(R.id.rightOfUseValue)

        //region valid abo
        if (viewModel.hasValidAbo) {
            // The `when` below sets visibility per payment channel and yields the expiration
            // string resource. Apple, Google and External use the default text, Website uses the
            // web text, and anything else falls back to the trial text.
            aboValue.text = viewModel.sessionData?.passName
            plattformGroup.visibility = View.VISIBLE

            //platform
            val resId = when (viewModel.sessionData?.passPaymentChannel) {
                Constants.PassPaymentChannel.Apple -> {
                    plattformValue.text = getString(R.string.settings_section_my_profile_yogapass_plattform_apple)
                    manageAboGroup.visibility = View.GONE
                    purchaseButtonGroup.visibility = View.GONE
                    R.string.settings_section_my_profile_yogapass_expiration_default
                }
                Constants.PassPaymentChannel.Google -> {
                    // This is the first SKU of the first known purchase. It is null when there are
                    // none and is passed to the URL builder anyway.
                    val productId = mSubscriptionManager.purchases.firstOrNull()?.skus?.firstOrNull()
                    val packageName = context?.packageName
                    
                    // Without a package name the manage group's visibility is left as it was and
                    // no click handler is set.
                    if (packageName != null) {
                        manageAboGroup.visibility = View.VISIBLE
                        manageAboButton.setOnClickListener {
                            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                            val ctaText = manageAboButton.text.toString()
                            trackingHelper.trackCTAClick(null, ctaText, "Yoga-pass", "PlayStoreManageSubscription")
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW, Uri.parse(
                                        Constants.ExternalUrl.PlayStoreManageAbo.path(productId, packageName)
                                    )
                                )
                            )
                        }
                    }
                    
                    plattformValue.text = getString(R.string.settings_section_my_profile_yogapass_plattform_google)
                    purchaseButtonGroup.visibility = View.GONE
                    R.string.settings_section_my_profile_yogapass_expiration_default
                }
                Constants.PassPaymentChannel.External -> {
                    // The external platform text embeds the pass name, or an empty string when
                    // there is none.
                    plattformValue.text = String.format(getString(R.string.settings_section_my_profile_yogapass_plattform_external), viewModel.sessionData?.passName ?: "")
                    manageAboGroup.visibility = View.GONE
                    purchaseButtonGroup.visibility = View.GONE
                    R.string.settings_section_my_profile_yogapass_expiration_default
                }
                Constants.PassPaymentChannel.Website -> {
                    plattformValue.text = getString(R.string.settings_section_my_profile_yogapass_plattform_web)
                    manageAboGroup.visibility = View.GONE
                    purchaseButtonGroup.visibility = View.GONE
                    R.string.settings_section_my_profile_yogapass_expiration_web
                }
                else -> {
                    // An unknown or null channel, even with a valid pass, is shown like having no
                    // pass: the purchase button is visible and the platform row is hidden.
                    aboValue.text = getString(R.string.settings_section_my_profile_yogapass_no_abo)
                    manageAboGroup.visibility = View.GONE
                    purchaseButtonGroup.visibility = View.VISIBLE
                    plattformGroup.visibility = View.GONE
                    R.string.settings_section_my_profile_yogapass_expiration_trail
                }
            }

            //cancelled abo: show trial expiration text
            val expirationResId =  if (viewModel.sessionData?.cancelledSubscription == true) {
                // A cancelled subscription overrides the channel's text. For example, a Website
                // pass with `cancelledSubscription == true` shows the trial text rather than the
                // web text.
                R.string.settings_section_my_profile_yogapass_expiration_trail
            } else {
                resId
            }

            //expiration
            val dFormat = SimpleDateFormat("dd. MMMM yyyy' um 'HH:mm", Locale.getDefault())
            // The resource string takes two arguments: the formatted date (day, full month name,
            // year, a literal " um ", then hours and minutes in the default locale) and the pass
            // name. If `passExpiresAt` is null, the current time is shown.
            rightOfUseValue.text = String.format(resources.getString(expirationResId), dFormat.format(viewModel.sessionData?.passExpiresAt ?: Date()), viewModel.sessionData?.passName)
        }
        //endregion
        //region no abo
        else {
            // In this branch the manage group's visibility is not changed, so it keeps whatever an
            // earlier call set.
            aboValue.text = getString(R.string.settings_section_my_profile_yogapass_no_abo)
            rightOfUseValue.text = getString(R.string.settings_section_my_profile_yogapass_expiration_no)
            purchaseButtonGroup.visibility = View.VISIBLE
            plattformGroup.visibility = View.GONE
        }
        //endregion
    }
}

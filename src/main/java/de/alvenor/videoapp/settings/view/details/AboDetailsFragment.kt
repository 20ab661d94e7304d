/*
 * Shows the user's current subscription pass: its name, the platform it was bought on, when the
 * right of use ends, and either a manage button or a purchase button. The page is reached through
 * navToThis, which builds the fragment, stores the title in a shared companion field and posts a
 * replace-fragment event. Once the view exists, updateUI reads the session data from the view
 * model and fills the layout. The fragment stays on the EventBus from onCreate to onDestroy, so
 * each SessionModelEvent re-runs updateUI and keeps the screen in step with session changes.
 */
package de.alvenor.videoapp.settings.view.details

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
import de.alvenor.videoapp.purchase.PurchaseAboDialogFragment
import de.alvenor.videoapp.purchase.util.SubscriptionManager
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

class AboDetailsFragment : ABaseFragment() {

    /**
     * Holds hasValidAbo and sessionData, the only inputs updateUI reads about the pass.
     */
    private val viewModel: SettingsDetailsViewModel by viewModel()

    /**
     * Resolved lazily through Koin; it is read only on the Google branch to find the SKU of the
     * first purchase.
     */
    private val mSubscriptionManager: SubscriptionManager by KoinJavaComponent.inject(SubscriptionManager::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The registration check stops a second register call from throwing when onCreate runs
        // again on the same instance.
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
    }

    companion object {
        const val TAG: String = "SettingsAbo"

        /**
         * Shared by every instance: navToThis sets it before the fragment is shown, and
         * getNavigationBarTitle reads it, so the last title passed in wins.
         */
        var screenTitle: String? = null

        fun newInstance(pageProperties: PageProperties) = AboDetailsFragment().apply {
            arguments = Bundle().apply {
                putParcelable("pageProperties", pageProperties)
            }
        }

        fun navToThis(breadcrumb: ArrayList<String>? = null, title: String?){
            val fragment = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.SettingsAbo, breadcrumb)
            screenTitle = title
            EventBus.getDefault().post(ReplaceFragmentEvent(fragment = fragment, fragmentReference = "SettingsAbo"))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_settings_detail_abo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.purchaseButton).setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // Opens the purchase dialog as an upgrade and passes on this page's breadcrumb so the
            // navigation path continues.
            PurchaseAboDialogFragment.navToThis(breadcrumb = pageProperties?.breadcrumb, isUpgrade = true)
        }
        updateUI()
    }

    override fun getNavigationBarTitle(): String? {
        // A null title falls back to the base fragment's title.
        return screenTitle ?: super.getNavigationBarTitle()
    }

    /**
     * Runs on every session change while the fragment is registered, and rebuilds the whole screen
     * from the current data.
     */
    @Subscribe
    fun onSessionModelEvent(event: SessionModel.SessionModelEvent){
        updateUI()
    }

    private fun updateUI(){
        // Each branch sets the platform text and the visibility of the manage and purchase groups
        // for its channel. expirationTextId starts with the default text and only the Website and
        // fallback branches replace it.
        if (viewModel.hasValidAbo){
            requireView().findViewById<TextView>(R.id.aboValue).text = viewModel.sessionData?.passName

            var expirationTextId = R.string.settings_section_my_profile_yogapass_expiration_default
            val expirationTextTrialId = R.string.settings_section_my_profile_yogapass_expiration_trail

            when (viewModel.sessionData?.passPaymentChannel) {
                Constants.PassPaymentChannel.Google ->{
                    // Get SKU of current Pass Abo
                    val sku = mSubscriptionManager.getPurchases().firstOrNull()?.skus?.firstOrNull()

                    // Get application`s package name
                    val packageName = context?.packageName

                    // The manage button is wired only while a context is attached; the SKU may
                    // still be null when no purchase is found, and it is passed on as it is.
                    if (packageName != null) {
                        requireView().findViewById<Group>(R.id.manageAboGroup).visibility = View.VISIBLE
                        requireView().findViewById<Button>(R.id.manageAboButton).setOnClickListener {
                            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.ExternalUrl.PlayStoreManageAbo.path(sku, packageName))))
                        }
                    }

                    requireView().findViewById<TextView>(R.id.plattformValue).text = getString(R.string.settings_section_my_profile_yogapass_plattform_google)
                    requireView().findViewById<Group>(R.id.purchaseButtonGroup).visibility = View.GONE
                }
                Constants.PassPaymentChannel.Apple ->{
                    requireView().findViewById<TextView>(R.id.plattformValue).text = getString(R.string.settings_section_my_profile_yogapass_plattform_apple)
                    requireView().findViewById<Group>(R.id.manageAboGroup).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.purchaseButtonGroup).visibility = View.GONE
                }
                Constants.PassPaymentChannel.Website ->{
                    requireView().findViewById<TextView>(R.id.plattformValue).text = getString(R.string.settings_section_my_profile_yogapass_plattform_web)
                    expirationTextId = R.string.settings_section_my_profile_yogapass_expiration_web
                    requireView().findViewById<Group>(R.id.manageAboGroup).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.purchaseButtonGroup).visibility = View.GONE
                }
                Constants.PassPaymentChannel.External ->{
                    val template = getString(R.string.settings_section_my_profile_yogapass_plattform_external)
                    val passName = viewModel.sessionData?.passName ?: ""
                    // The external platform text is a format template that takes the pass name; a
                    // missing name becomes an empty string rather than null.
                    requireView().findViewById<TextView>(R.id.plattformValue).text = String.format(template, passName)
                    requireView().findViewById<Group>(R.id.manageAboGroup).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.purchaseButtonGroup).visibility = View.GONE
                }
                else -> {
                    // A valid pass with an unknown or null channel is shown like having no pass:
                    // the purchase group appears and the trial expiration text is used.
                    requireView().findViewById<TextView>(R.id.aboValue).text = getString(R.string.settings_section_my_profile_yogapass_no_abo)
                    requireView().findViewById<Group>(R.id.manageAboGroup).visibility = View.GONE
                    requireView().findViewById<Group>(R.id.purchaseButtonGroup).visibility = View.VISIBLE
                    requireView().findViewById<Group>(R.id.plattformGroup).visibility = View.GONE
                    expirationTextId = R.string.settings_section_my_profile_yogapass_expiration_trail
                }
            }

            // A cancelled subscription always gets the trial text, even on the Website channel,
            // where it overrides the web text set above.
            val textId = if (viewModel.sessionData?.cancelledSubscription == true) { expirationTextTrialId } else { expirationTextId }
            // Gives a two-digit day, the full month name in the device locale, a four-digit year,
            // the literal word um and a 24-hour time.
            val df = SimpleDateFormat("dd. MMMM yyyy' um 'HH:mm", Locale.getDefault())
            // The format receives the expiry date first and the pass name second; a missing expiry
            // date is shown as the current time.
            requireView().findViewById<TextView>(R.id.rightOfUseValue).text = String.format(resources.getString(textId), df.format(viewModel.sessionData?.passExpiresAt ?: Date()),  viewModel.sessionData?.passName)
        } else {
            // Without a valid pass, the name and right-of-use rows show fixed no-pass texts, the
            // platform row is hidden and the purchase group is shown.
            requireView().findViewById<TextView>(R.id.aboValue).text = getString(R.string.settings_section_my_profile_yogapass_no_abo)
            requireView().findViewById<TextView>(R.id.rightOfUseValue).text = getString(R.string.settings_section_my_profile_yogapass_expiration_no)
            requireView().findViewById<Group>(R.id.purchaseButtonGroup).visibility = View.VISIBLE
            requireView().findViewById<Group>(R.id.plattformGroup).visibility = View.GONE
        }
    }

}

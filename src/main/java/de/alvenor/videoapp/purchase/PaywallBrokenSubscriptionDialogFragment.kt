/*
 * Shows a full-screen dialog about a broken subscription, with a looping wave animation, a header
 * image taken from the purchase offer, and buttons that either close the dialog or open a
 * localized support page. The companion either builds an instance with page properties in its
 * arguments or posts a navigation event on the default EventBus. onViewCreated wires the buttons
 * and attaches the shared wave composition. onResume restarts the wave at the frame stored in
 * LottieAnimationModel, then queries product details and refreshes the header image.
 */
package de.alvenor.videoapp.purchase

import android.animation.ValueAnimator
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.appbar.AppBarLayout
import de.telbenor.helpers.AppHelper
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.LottieAnimationModel
import de.alvenor.videoapp.global.dialogs.AFullscreenDialogFragment
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.loadRectImage
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.purchase.viewModel.PurchaseViewModel
import java.net.URLEncoder
import java.nio.charset.Charset
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel

class PaywallBrokenSubscriptionDialogFragment : AFullscreenDialogFragment() {

    private val viewModel: PurchaseViewModel by viewModel()

    companion object {
        const val TAG = "PaywallBrokenSubscriptionDialog"

        fun newInstance(pageProperties: PageProperties): PaywallBrokenSubscriptionDialogFragment {
            val paywallDialogFragment = PaywallBrokenSubscriptionDialogFragment()
            val bundle = Bundle()

            // The page properties are stored under the key "pageProperties", so any code that
            // reads these arguments must use the same key.
            bundle.putParcelable("pageProperties", pageProperties)
            paywallDialogFragment.arguments = bundle

            return paywallDialogFragment
        }

        fun navToThis(breadcrumb: ArrayList<String>? = null) {
            // Builds no fragment here; it posts a view state to the default EventBus, and
            // whichever subscriber handles NavigateToFragmentEvent performs the navigation.
            val viewState = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.PaywallBrokenSubscription, breadcrumb)
            EventBus.getDefault().post(NavigateToFragmentEvent(viewState, true, false))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_paywall_broken_subscription_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupView()
        setupWaveAni()
    }

    override fun onResume() {
        super.onResume()
        // resume the wave animation at the last stored frame
        val lottie = requireView().findViewById<LottieAnimationView>(R.id.lottie_wave)
        // Setting the frame before resuming makes the wave continue from the last frame recorded
        // by the update listener instead of restarting from frame zero.
        lottie.frame = LottieAnimationModel.waveFrame
        lottie.resumeAnimation()

        // If querySkuDetails returns null, the elvis branch refreshes the UI at once; otherwise
        // updateUI runs from the success callback.
        viewModel.querySkuDetails()?.onSuccess {
            updateUI()
        } ?: run {
            updateUI()
        }
    }

    private fun setupView() {
        val appbar = requireView().findViewById<AppBarLayout>(R.id.appbar)
        val closeButton = requireView().findViewById<ImageView>(R.id.closeButton)
        val contactButton = requireView().findViewById<Button>(R.id.supportButton)

        // disable dragging of the appbar
        appbar.layoutParams?.let {
            // This cast requires the app bar's parent to be a CoordinatorLayout; layout params of
            // any other type would throw ClassCastException.
            val layoutParams = it as CoordinatorLayout.LayoutParams
            val appBarBehavior = AppBarLayout.Behavior()
            // Because canDrag returns false, touches on the app bar itself cannot collapse or
            // expand it.
            appBarBehavior.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                    return false
                }
            })
            layoutParams.behavior = appBarBehavior
        }

        closeButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dismiss()
        }

        contactButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // The browser intent is started before dismiss, so the support page opens even though
            // the dialog closes right after.
            openYESupportLink()
            dismiss()
        }
    }

    private fun openYESupportLink() {
        val version = AppHelper.getVersionCode(this.context)
        val versionName = AppHelper.getVersionName(this.context)
        val osVersion = Build.VERSION.RELEASE

        // The platform_details format receives the OS release, the version code and the version
        // name in that order. URLEncoder then escapes the result for use in a URL, for example
        // turning a space into "+".
        val zendeskLink = String.format(getString(R.string.platform_details), osVersion, version, versionName)
        val encodedLink = URLEncoder.encode(zendeskLink, Charset.defaultCharset().displayName())

        // localized support url, filled with the encoded platform details
        val path = this.context?.let {
            InternationalizationManager.getLocaleFromContext(it)
        }?.let {
            Constants.ExternalUrl.YESupport.pathWithLocale(it)
        }

        val formattedLink = path?.let {
            String.format(it, encodedLink)
        }

        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(formattedLink)))
    }

    private fun setupWaveAni() {
        val mAnimationView: LottieAnimationView = requireView().findViewById(R.id.lottie_wave)
        // A view that already has a composition returns early, so no second update listener is
        // added.
        if (mAnimationView.composition != null) {
            return
        }
        // If the shared composition has not been loaded, the view gets no composition and the
        // later resumeAnimation calls have nothing to play.
        LottieAnimationModel.waveComposition?.let {
            mAnimationView.setComposition(it)
            mAnimationView.addAnimatorUpdateListener {
                // Each animation update writes the current frame to the shared model, which
                // onResume reads back.
                LottieAnimationModel.waveFrame = mAnimationView.frame
            }
            mAnimationView.repeatMode = ValueAnimator.RESTART
            mAnimationView.resumeAnimation()
        }
    }

    private fun updateUI() {
        val headerImageView = requireView().findViewById<ImageView>(R.id.headerImage)

        // offerVO is read right after setProductDetails. The header changes only when the offer
        // and a full-width image version are both non-null; otherwise it keeps its layout default.
        viewModel.setProductDetails()
        viewModel.offerVO?.let {
            // The is_landscape boolean resource selects the landscape or portrait variant for the
            // current configuration.
            val multiVersionImage = if (resources.getBoolean(R.bool.is_landscape)) {
                it.landscapeImage
            }  else {
                it.portraitImage
            }

            val imageBgUri = multiVersionImage?.getVersionForFullWidth(headerImageView.context)

            // Show header image
            imageBgUri?.let {
                headerImageView.loadRectImage(it)
            }
        }
    }
}

/*
 * Shows an offline screen where the user can retry the connection by pulling to refresh or open
 * the downloads screen. navToThis derives a title shared by all instances from the breadcrumb,
 * then posts a navigation event. The created fragment wires its listeners, view model and looping
 * loader in onViewCreated. A pull swaps the refresh spinner for the loader, which is hidden again
 * after one second if the device is still offline; a ConnectivityChangedEvent reaching
 * onConnectivityChanged also hides it, and hideLoader shows the no-connection banner while there
 * is still no connection.
 */
package de.alvenor.videoapp.offline

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.Fade
import androidx.transition.TransitionManager

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

import de.telbenor.events.ConnectivityChangedEvent
import de.telbenor.models.IConnectivityModel
import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.LottieAnimationModel
import de.alvenor.videoapp.global.MainActivity
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.setVisibleByInvisible
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.MessageBannerHelper
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.home.viewModel.HomeViewModel
import de.alvenor.videoapp.home.viewModel.HomeViewModelFactory

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.java.KoinJavaComponent

class OfflineFragment : ABaseFragment() {


    companion object {
        /**
         * This sits in the companion, so one title is shared by every instance and outlives any
         * single fragment. Until navToThis sets it, getNavigationBarTitle gives the default empty
         * title.
         */
        private lateinit var navigationTitle: String
        /**
         * The application context is resolved lazily from Koin on first use and is read only for
         * the result-screen title string.
         */
        private val mContext: Context by KoinJavaComponent.inject(Context::class.java)
        /**
         * Returns null while the lateinit title is unset, so reading it never throws
         * UninitializedPropertyAccessException.
         */
        private fun titleOrNull(): String? = if (::navigationTitle.isInitialized) navigationTitle else null
        fun newInstance(pageProperties: PageProperties): OfflineFragment {
            val fragment = OfflineFragment()
            val bundle = Bundle()

            // Kept in the arguments bundle under the key "pageProperties" so the value survives
            // fragment recreation.
            bundle.putParcelable("pageProperties", pageProperties)
            fragment.arguments = bundle

            return fragment
        }

        fun navToThis(breadcrumb: ArrayList<String>?, navigationTitleString: String? = null) {
            if (breadcrumb != null && breadcrumb.size > 0) {
                // The title is the last ":"-separated segment of the last breadcrumb entry
                val temp = breadcrumb[breadcrumb.size - 1].split(":")
                // For example, a last entry "home:yoga:results" yields "results", which the
                // case-insensitive check below replaces with the localized result title.
                navigationTitle = temp[temp.size - 1]

                if(navigationTitle.contains("result", true)) {
                    navigationTitle = mContext.getString(R.string.title_result_screen)
                }
            }
            // An explicit title overrides the one taken from the breadcrumb; if neither is given,
            // the title from an earlier call stays.
            if (navigationTitleString != null){
                navigationTitle = navigationTitleString
            }
            val newFragment = ViewstatesFactory.Factory.makeFragment(
                ViewstatesFactory.ViewstateType.Offline, breadcrumb
            )

            // The fragment is not shown here; it is handed to whichever subscriber handles
            // NavigateToFragmentEvent on the default EventBus.
            EventBus.getDefault().post(NavigateToFragmentEvent(newFragment, true, false))
        }
    }

    private val connectivityModel: IConnectivityModel by KoinJavaComponent.inject(IConnectivityModel::class.java)
    private lateinit var viewModel: HomeViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_offline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each of these steps looks views up through requireView, so they can only run once the
        // view exists.
        addListeners()
        initViewModel()
        setupLoader()
    }

    override fun getNavigationBarTitle(context: Context): String? {
        // Falls back to the base title only when no title has ever been set.
        return titleOrNull() ?: super.getNavigationBarTitle(context)
    }

    /**
     * This reacts to every connectivity change, whatever the new state. It always hides the hint
     * and the loader, and hideLoader then shows the no-connection banner if there is still no connection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectivityChanged(event: ConnectivityChangedEvent) {
        val swipeRefreshHint = requireView().findViewById<TextView>(R.id.swipe_refresh_hint_tv)
        swipeRefreshHint.setVisibleByInvisible(false)
        hideLoader()
    }

    private fun addListeners(){
        val swipeRefreshHint = requireView().findViewById<TextView>(R.id.swipe_refresh_hint_tv)
        val downloadButton = requireView().findViewById<Button>(R.id.downloadButton)
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)

        // A pull shows the hint, but checkConnectivity hides it again at once, stops the refresh
        // spinner and shows the custom loader instead.
        swipeRefreshLayout?.setOnRefreshListener {
            swipeRefreshHint.setVisibleByInvisible(true)
            checkConnectivity()
        }

        downloadButton.setOnClickListener {
            (activity as? MainActivity)?.showDownloadsScreen()
        }
    }

    private fun checkConnectivity() {
        val swipeRefreshHint = requireView().findViewById<TextView>(R.id.swipe_refresh_hint_tv)
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)

        swipeRefreshHint.setVisibleByInvisible(false)
        swipeRefreshLayout.isRefreshing = false
        showLoader()

        // After 1000 ms the loader is hidden only if the view still exists and the device is still
        // offline; when connected, the loader stays until a connectivity event calls hideLoader.
        Handler(Looper.getMainLooper()).postDelayed({
            if(view != null && !connectivityModel.isConnected()){
                hideLoader()
            }
        }, 1000)
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this,HomeViewModelFactory()).get(HomeViewModel::class.java)
    }

    private fun setupLoader() {
        val loaderAnimationView = requireView().findViewById<LottieAnimationView>(R.id.loaderAni)
        // A composition already present means the loader was set up before, so it is not reloaded
        // or restarted.
        if (loaderAnimationView.composition != null) {
            return
        }

        val composition = LottieAnimationModel.getLoaderComposition()
        // If no loader composition is available, the view stays empty and nothing plays.
        composition?.let {
            loaderAnimationView.setComposition(it)
            loaderAnimationView.repeatMode = LottieDrawable.RESTART
            loaderAnimationView.playAnimation()
        }
    }

    private fun showLoader(){
        val loaderAnimation = requireView().findViewById<ConstraintLayout>(R.id.loaderAnimation)
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        val downloadButton = requireView().findViewById<Button>(R.id.downloadButton)

        val fade = Fade()
        // The fade animates the loader appearing and the download button disappearing inside the
        // refresh layout.
        TransitionManager.beginDelayedTransition(swipeRefreshLayout, fade)
        loaderAnimation.visibility = View.VISIBLE
        downloadButton.visibility = View.GONE
    }

    private fun hideLoader(){
        val loaderAnimation = requireView().findViewById<ConstraintLayout>(R.id.loaderAnimation)
        val downloadButton = requireView().findViewById<Button>(R.id.downloadButton)
        loaderAnimation.visibility = View.GONE
        downloadButton.visibility = View.VISIBLE

        // The activity check skips the cast when the fragment is detached; the banner needs the
        // host to be MainActivity.
        if (activity != null && !connectivityModel.isConnected()) {
            MessageBannerHelper.showNoConnectionIndicator(activity as MainActivity)
        }
    }
}

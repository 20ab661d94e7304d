/*
 * Shows the latest general news entries in a paged, tabbed dialog and handles the button on each
 * news page. It shares ANewsViewDialogFragment with the video dialog, and its model is the
 * FirestoreNewsViewModel object typed as AFirestoreNewsModel<NewsVO>. Opening the dialog sends a
 * "News viewed" tracking event. A button tap records a call-to-action click, then either passes a
 * parsed deeplink to HomeViewModel and closes, or opens the external link in another activity. It
 * neither subscribes to EventBus nor keeps an adapter reference.
 */
package de.alvenor.videoapp.home.dialogs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.parser.DeeplinkParser
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.home.adapters.NewsViewAdapter
import de.alvenor.videoapp.home.models.AFirestoreNewsModel
import de.alvenor.videoapp.home.models.FirestoreNewsViewModel
import de.alvenor.videoapp.home.viewModel.HomeViewModel
import de.alvenor.videoapp.home.views.NewsItemView
import de.alvenor.videoapp.home.vos.NewsVO

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.java.KoinJavaComponent

class NewsViewDialogFragment :
    ANewsViewDialogFragment<NewsItemView, NewsVO, AFirestoreNewsModel<NewsVO>>(),
    INewsViewDialogFragment {

    companion object {
        const val TAG = "NewsViewDialog"

        fun newInstance(pageProperties: PageProperties): NewsViewDialogFragment {
            val fragment = NewsViewDialogFragment()
            val bundle = Bundle()
            bundle.putParcelable("pageProperties", pageProperties)
            fragment.arguments = bundle
            return fragment
        }
    }

    override val model: AFirestoreNewsModel<NewsVO> = FirestoreNewsViewModel
    private val viewModel: HomeViewModel by lazy { getViewModel<HomeViewModel>() }
    private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)

    /**
     * Tracking runs before super.onCreate. The !! on the breadcrumb throws when pageProperties or
     * its breadcrumb is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        //tracking
        val tmpTrackingProps: HashMap<String, Any> = HashMap()
        tmpTrackingProps["type"] = "News"
        tmpTrackingProps["breadcrumb"] = pageProperties?.breadcrumb!!
        tmpTrackingProps["has_unseen_entries"] = model.hasUnseen().toString()
        trackingHelper.trackMixpanelEvent("News viewed", tmpTrackingProps)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news_view_dialog_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter receives this fragment as its listener, which is how taps reach
        // onNewsButtonClick.
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter =
            NewsViewAdapter(model.latestElements, this)
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))

        requireView().findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            dismiss()
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun getViewPager(): ViewPager = requireView().findViewById<ViewPager>(R.id.viewPager)

    override fun getTabLayout(): TabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout)

    override fun onNewsButtonClick(newsVO: NewsVO) {
        // live class deeplinks are not opened in the app, so the external link is tracked instead
        val actionUrl = if (newsVO.deeplink != null && !newsVO.deeplink!!.contains("live-klassen")) {
            newsVO.deeplink!!
        } else {
            newsVO.externalLink ?: "Show News"
        }

        // The breadcrumb key is added only when present, and news_id falls back to an empty
        // string.
        val trackingProps = mutableMapOf<String, Any>("action" to "ye-news")
        pageProperties?.breadcrumb?.let { trackingProps["breadcrumb"] = it }
        trackingProps["news_id"] = newsVO.id ?: ""
        trackingHelper.trackCTAClick(
            trackingProps,
            newsVO.buttonLabel ?: "",
            "Home - YE News",
            actionUrl
        )

        // This condition repeats the actionUrl test, so the tracked URL matches the action taken.
        // A deeplink is parsed and handed to the shared view model, and the dialog then closes. An
        // external link opens through ACTION_VIEW and leaves the dialog open. With neither, only
        // the click is tracked.
        if (newsVO.deeplink != null && !newsVO.deeplink!!.contains("live-klassen")) {
            val deeplinkParser = DeeplinkParser()
            deeplinkParser.parse(Uri.parse(newsVO.deeplink))
            viewModel.setDeeplinkData(deeplinkParser)
            dismiss()
        } else if (newsVO.externalLink != null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(newsVO.externalLink)))
        }
    }

}

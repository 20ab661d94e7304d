/*
 * Shows an article in a rounded bottom sheet by loading its url into a WebView, sending the
 * session headers. When the sheet is destroyed, it reports the article as read, together with
 * timing values. The companion stores the peek height, the article and the optional program data
 * in the arguments, or posts a navigation event so that ViewstatesFactory builds the sheet. A
 * timestamp taken in onCreate and an optional one taken when the page finishes loading are
 * combined in onDestroy into the reported times.
 */
package de.alvenor.videoapp.programs.dialogs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar

import de.alvenor.videoapp.R
import de.alvenor.videoapp.auth.model.ISessionModel
import de.alvenor.videoapp.global.dialogs.ARoundedBottomSheetDialogFragment
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.helper.DisplayHelper
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.navigation.ViewstatesFactory.ViewstateType
import de.alvenor.videoapp.global.services.api.ApiArticlesService
import de.alvenor.videoapp.global.services.networking.retrofit.RetrofitService
import de.alvenor.videoapp.programs.vos.ArticleVO
import de.alvenor.videoapp.programs.vos.UserProgramVO

import java.util.ArrayList
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.koin.java.KoinJavaComponent

class ProgramDetailArticleViewBottomSheet : ARoundedBottomSheetDialogFragment() {

    private val apiArticlesService = ApiArticlesService()

    private val mSessionModel: ISessionModel by KoinJavaComponent.inject(ISessionModel::class.java)
    private val retrofitService: RetrofitService by KoinJavaComponent.inject(RetrofitService::class.java)

    /**
     * Stamped in onCreate; it is the starting point for the timings reported in onDestroy.
     */
    private lateinit var onViewCreatedAt: Date
    /**
     * Stays null unless a page finished loading, and onDestroy uses that to choose how it computes
     * the timings.
     */
    private var webviewLoadAt: Date? = null

    companion object {
        const val TAG = "ArticleViewBottomSheet"
        const val ARG_ARTICLE_VO = "arg.article.vo"

        /**
         * A Context injected through Koin for the companion, so that newInstance can read
         * resources and the display height without a fragment.
         */
        private val mContext: Context by KoinJavaComponent.inject(Context::class.java)

        fun newInstance(
            articleVO: ArticleVO,
            userProgramVO: UserProgramVO? = null,
            userProgramUnitIndex: Int? = null,
            pageProperties: PageProperties,
        ): ProgramDetailArticleViewBottomSheet {
            // On tablets the peek height is 90% of the display height, otherwise the full height.
            // For example, a 2000px display gives 1800 on a tablet. It is stored under
            // arg.peek.height.
            var peekHeight =
                if (mContext.resources.getBoolean(R.bool.is_tablet)) (DisplayHelper.getDisplayHeight(
                    mContext
                ) * 0.9).toInt()
                else DisplayHelper.getDisplayHeight(mContext)


            val f = ProgramDetailArticleViewBottomSheet()
            val b = Bundle()
            b.apply {
                putInt("arg.peek.height", peekHeight)
                putParcelable(ARG_ARTICLE_VO, articleVO)
                // Optional values are written only when present, so the getters below return null
                // for them.
                userProgramVO?.let {
                    putParcelable("arg.user.program.vo", it)
                }
                userProgramUnitIndex?.let {
                    putInt("video_user_program_unit_index", it)
                }
                putParcelable("pageProperties", pageProperties)
            }
            f.arguments = b

            return f
        }

        /**
         * ViewstatesFactory builds the sheet from the article and the optional program data. No
         * PageProperties is passed here, only the breadcrumb.
         */
        fun navToThis(
            breadcrumb: ArrayList<String>? = null,
            articleVO: ArticleVO,
            userProgramVO: UserProgramVO? = null,
            userProgramUnitIndex: Int? = null,
        ) {
            EventBus.getDefault().post(
                    NavigateToFragmentEvent(
                            ViewstatesFactory.makeFragment(
                                    ViewstateType.ProgramDetailArticleViewBottomSheet,
                                    breadcrumb,
                                    articleVO,
                                    userProgramVO,
                                    userProgramUnitIndex,
                            ),
                            true,
                            false,
                    )
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        onViewCreatedAt = Date()
    }

    private fun getUserProgramVO(): UserProgramVO? = arguments?.getParcelable("arg.user.program.vo")
    /**
     * containsKey is checked first because getInt returns 0 for a missing key, which could not be
     * told apart from unit index 0.
     */
    private fun getUserProgramUnitIndex(): Int? = arguments?.takeIf { it.containsKey("video_user_program_unit_index") }?.getInt("video_user_program_unit_index")
    private fun getArticleVO(): ArticleVO? = arguments?.getParcelable(ARG_ARTICLE_VO)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {

        return inflater.inflate(R.layout.fragment_program_detail_article_view_bottomsheet, container, false)
    }


    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        val closeButton = view.findViewById<ImageButton>(R.id.closeButton)
        val webView = view.findViewById<WebView>(R.id.webView)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)

        closeButton.setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            this.dismiss()
        }

        // Clearing includes the disk files, so the article is fetched again rather than served
        // from an earlier load.
        webView.clearCache(true)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String,
            ): Boolean {
                // links inside the article open outside the app
                context?.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                )
                // Returning true keeps the WebView from navigating itself. If the fragment has no
                // context, the link is dropped.
                return true
            }

            override fun onPageFinished(
                view: WebView,
                url: String,
            ) {
                super.onPageFinished(view, url)
                webviewLoadAt = Date()
                progressBar?.visibility = View.GONE
            }
        }
        // Nothing loads without an access token, an attached context and a non-null article url,
        // and the progress bar is only hidden when a started load finishes. The RetrofitService
        // headers go with this initial request.
        if (mSessionModel.accessToken() != null && context != null) {
            getArticleVO()?.let { articleVO ->
                articleVO.url?.let { url ->
                    webView.loadUrl(url, retrofitService.getHeaders())
                }
            }
        }
    }

    override fun onDestroy() {
        var heapTime = (onViewCreatedAt.time - System.currentTimeMillis()).toDouble()
        var loadTime = 0.0
        // When the page finished loading, heapTime becomes the time from creation to page finish
        // and loadTime the time from page finish to destroy, both in milliseconds. For example,
        // created at 1000, finished at 1500 and destroyed at 9500 gives 500 and 8000. Otherwise
        // loadTime stays 0.
        webviewLoadAt?.let {
            heapTime = (it.time - onViewCreatedAt.time).toDouble()
            loadTime = (System.currentTimeMillis() - it.time).toDouble()
        }

        // The read report is sent before super.onDestroy, using the breadcrumb from pageProperties
        // and the optional program data from the arguments. Nothing is sent if the arguments hold
        // no article.
        getArticleVO()?.let { articleVO ->
            apiArticlesService.read(
                articleVO,
                pageProperties?.breadcrumb,
                getUserProgramVO(),
                getUserProgramUnitIndex(),
                heapTime,
                loadTime,
            )
        }

        super.onDestroy()
    }
}

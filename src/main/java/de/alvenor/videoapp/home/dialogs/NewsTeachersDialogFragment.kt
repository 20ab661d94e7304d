/*
 * Shows the latest teacher news in a fullscreen dialog, with one ViewPager page and one tab per
 * entry, built on ANewsViewDialogFragment. onCreate first tracks the view and then lets the base
 * class mark the news as seen. onViewCreated installs the adapter, tabs and close button, then
 * lets the base class restore the last visited page and enable the tabs of seen pages. The
 * fragment hands itself to the adapter, and its show-videos handler tracks the click, loads the
 * teacher's videos, opens the search results and dismisses the dialog.
 */
package de.alvenor.videoapp.home.dialogs

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.model.ICategoriesModel
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreCategoryVO
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.tracking.TrackingHelper
import de.alvenor.videoapp.home.adapters.NewsTeachersAdapter
import de.alvenor.videoapp.home.models.AFirestoreNewsModel
import de.alvenor.videoapp.home.models.FirestoreNewsTeachersModel
import de.alvenor.videoapp.home.viewModel.HomeViewModel
import de.alvenor.videoapp.home.vos.NewsTeacherVO
import de.alvenor.videoapp.search.OldResultFragment

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.java.KoinJavaComponent

class NewsTeachersDialogFragment : ANewsViewDialogFragment(), INewsTeachersDialogFragment {

    companion object {

        const val TAG = "NewsTeacherDialog"

        /**
         * Stores the page properties as a parcelable argument under the key "pageProperties".
         */
        fun newInstance(pageProperties: PageProperties): NewsTeachersDialogFragment {
            val fragment = NewsTeachersDialogFragment()
            val args = Bundle()
            args.putParcelable("pageProperties", pageProperties)
            fragment.arguments = args
            return fragment
        }
    }

    /*
     *   Properties
     *************************************************************************************/
    private val  viewModel by viewModel<HomeViewModel>()

    /**
     * Refers to the FirestoreNewsTeachersModel object itself rather than a new instance, so the
     * seen indexes and last visited index it holds are shared by every instance of this dialog.
     */
    override val model: AFirestoreNewsModel = FirestoreNewsTeachersModel

    private val  mCategoriesModel : ICategoriesModel by KoinJavaComponent.inject(ICategoriesModel::class.java)

    private val trackingHelper: TrackingHelper by KoinJavaComponent.inject(TrackingHelper::class.java)

    /*
    *   LC-Methods
    ***************************************************************************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        // track that user viewed news teachers dialog
        val data = HashMap<String, Any>()
        // Tracking runs before super.onCreate because the base class marks the news as seen there;
        // if it ran afterwards, has_unseen_entries would reflect the state after marking.
        data["type"] = "Teachers"
        data["breadcrumb"] = pageProperties?.breadcrumb as ArrayList<String>
        data["has_unseen_entries"] = model.hasUnseen().toString()
        data.apply {
            trackingHelper.trackMixpanelEvent("News viewed", this)
        }

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_news_teachers_dialog_fragment, container, false)
    }

    /**
     * The adapter, tabs and close button are set up before super.onViewCreated. The base class can
     * then attach its page listener and, after layout, restore the last visited page and enable
     * the seen tabs on a pager that already has pages and a tab strip.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        requireView().apply {
            // setup viewPager with adapter
            findViewById<ViewPager>(R.id.viewPager).adapter = NewsTeachersAdapter(model.getLatestElements() as List<NewsTeacherVO>, this@NewsTeachersDialogFragment)
            // add tabs to viewPager
            findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))
            // dismiss on close btn click
            findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                this@NewsTeachersDialogFragment.dismiss()
            }
        }

        super.onViewCreated(view, savedInstanceState)
    }


    /*
     *   IVH-Methods
     ***************************************************************************************/
    override val viewPager: ViewPager
        get() = requireView().findViewById(R.id.viewPager)

    /**
     * Both views are looked up through requireView on every access, so they may only be used while
     * the fragment's view exists.
     */
    override val tabLayout: TabLayout
        get() = requireView().findViewById(R.id.tabLayout)

    /**
     * Clicks without a teacher are ignored. The breadcrumb and teacher name enter the tracking
     * data only when present. The button text is rebuilt from the string resource and the first
     * name: with no context the format string is empty, and a null first name becomes an empty
     * string. Videos are requested before the search result screen opens, and the dialog then
     * closes.
     */
    override fun onShowTeacherVideosButtonClick(newsTeacherVO: NewsTeacherVO?) {
        if (newsTeacherVO == null || newsTeacherVO.teacherVO == null)
            return

        // track event
            val data = mutableMapOf<String, Any>()
            data["action"] = "Show Videos"
            pageProperties?.breadcrumb?.apply {  data["breadcrumb"] = this}
            data["teacher_id"] = newsTeacherVO.teacherVO.id
            newsTeacherVO.teacherVO.name?.apply { data["teacher_name"]= this}
            val ctaText = String.format( context?.getString(R.string.home_news_teachers_videos_button) ?: "", newsTeacherVO.firstName ?: "")
            trackingHelper.trackCTAClick(data, ctaText, "Home - New Teachers", "Videos List screen" )

        // get videos of teacher
        viewModel.getVideosOfTeacher(newsTeacherVO)
        // nav to search videos list
        OldResultFragment.navToThis(pageProperties?.breadcrumb, mCategoriesModel.getCategoryVoByType(FirestoreCategoryVO.Type.Search))
        // dismiss dialog
        dismiss()
    }
}

/*
 * Shows the user's profile: a banner with name, email and date of birth, and below it either a
 * list of yoga-profile answers or an empty state with a create button. loadData asks
 * YogaProfileViewModel for the profile and posts the result to the view's thread, where updateUI
 * fills the banner and picks the empty or list layout. Creating or editing answers opens
 * QAYogaProfileActivity, and each DataUpdateSuccessEvent from the EventBus reloads the data. The
 * fragment subscribes in onStart and unsubscribes in onDestroy, so it also gets events while
 * stopped.
 */
package de.alvenor.videoapp.myprofile.presentation.view.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.events.DataUpdateSuccessEvent
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.extensions.runLayoutAnimation
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.global.helper.MessageBannerHelper
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.myAlvenor.MyVideosListFragment
import de.alvenor.videoapp.myAlvenor.viewModel.MyAlveNorViewModel
import de.alvenor.videoapp.myprofile.data.model.UserProfileVO
import de.alvenor.videoapp.myprofile.presentation.view.QAYogaProfileActivity
import de.alvenor.videoapp.myprofile.presentation.view.adapter.YogaProfileQAAdapter
import de.alvenor.videoapp.myprofile.presentation.view.model.OnboardingQuestionViewVO
import de.alvenor.videoapp.myprofile.presentation.viewModel.YogaProfileViewModel
import de.alvenor.videoapp.onboarding.presentation.view.common.helpers.GenericAlertDialogHelper
import de.alvenor.videoapp.settings.view.details.ProfileDetailsFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Implements the adapter's click listener so that edit taps on answer rows reach
 * onEditClickQAItem.
 */
class YogaProfileFragment : ABaseFragment(), YogaProfileQAAdapter.OnClickListener {

    /**
     * Used only after the saved dialog's positive button, to look up videos for the user's
     * category.
     */
    private val myAlveNorViewModel: MyAlveNorViewModel by viewModel()
    private val viewModel: YogaProfileViewModel by viewModel()

    companion object {
        // Shared by every instance: navToThis sets it before navigating, and getNavigationBarTitle
        // reads it until the next navToThis call replaces it.
        var screenTitle: String? = null
        val TAG: String = YogaProfileFragment::class.java.name

        // Puts the page properties in the arguments under the literal key "pageProperties".
        fun newInstance(pageProperties: PageProperties) =
            YogaProfileFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("pageProperties", pageProperties)
                }
            }

        fun navToThis(
            breadcrumb: ArrayList<String>? = null,
            title: String?
        ) {
            // Builds the fragment through ViewstatesFactory rather than newInstance, passing the
            // breadcrumb along.
            val fragment = ViewstatesFactory.makeFragment(
                ViewstatesFactory.ViewstateType.YogaProfile,
                breadcrumb,
            )
            // Set before the navigation event is posted, so the title is already in place when the
            // new fragment asks for it.
            screenTitle = title
            EventBus.getDefault().post(NavigateToFragmentEvent(fragment, true, false))
        }
    }

    // ----- Lifecycle events -----

    @Suppress("unused")
    @Subscribe
    fun onDataUpdatedEvent(event: DataUpdateSuccessEvent) {
        // The reload happens on every event, in both modes.
        loadData()
        activity?.let {
            // A single changed item gets the saved dialog; a multi-item change gets only a success
            // banner.
            if (!event.isMultipleItemsChangeMode) {
                GenericAlertDialogHelper.showYogaProfileSavedDialog(it, object : GenericAlertDialogHelper.GenericDialogListener {
                    override fun onPositiveClicked() {
                        myAlveNorViewModel.myYECategoryVo?.subcategories?.let {
                            // Of the fetched result it uses the element at index 1; with fewer
                            // than two elements getOrNull yields null and no navigation happens.
                            myAlveNorViewModel.getAllVideosOfCategories(activity, it).onSuccess { task ->
                                task.result?.getOrNull(1)?.categoryVO?.let { categoryVO ->
                                    view?.post {
                                        // The post runs later, so the fragment may have been
                                        // removed by then; navigation is skipped in that case.
                                        if (isAdded) {
                                            MyVideosListFragment.navToThis(pageProperties, categoryVO)
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
            } else {
                view?.run {
                    rootView?.run {
                        // A null activity also fails this comparison, so no banner is shown
                        // without a live activity.
                        if (activity?.isFinishing == false) {
                            MessageBannerHelper.notifySuccess(this, Constants.SuccessMessageType.SettingsItemChange)
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the fragment becomes visible again, so the check prevents a
        // second registration, which EventBus would reject.
        if (EventBus.getDefault().isRegistered(this).not()) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the onStart registration but undone only here, so subscriptions last through
        // stop and restart.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_my_yoga_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run after the view exists, so setIsLoading can reach the loading view.
        loadData()
        addListeners()
    }

    override fun getNavigationBarTitle(context: Context): String? {
        // A title passed to navToThis takes precedence; without one the base class decides.
        return screenTitle ?: super.getNavigationBarTitle(context)
    }

    private fun addListeners() {
        // The edit icon sits inside the banner and opens the profile-details screen with this
        // page's breadcrumb.
        view?.findViewById<View>(R.id.profile_banner_view)?.run {
            findViewById<ImageView>(R.id.iv_personal_data_edit)?.setOnClickListener {
                ProfileDetailsFragment.navToThis(
                    pageProperties?.breadcrumb,
                    getString(R.string.settings_section_my_profile_data),
                )
            }
        }
        // Opens the question activity without a question id.
        view?.findViewById<Button>(R.id.btn_yoga_profile_create)?.setOnClickListener {
            switchToQASingleActivity()
        }
    }

    private fun loadData() {
        setIsLoading(true)
        // setIsLoading(false) runs on success, failure and cancellation alike, and before the
        // posted updateUI has run; a faulted or cancelled task leaves the UI unchanged.
        viewModel.getMyProfile().continueWith { task ->
            if (!task.isFaulted && !task.isCancelled) {
                view?.post {
                    // The fragment can be detached between posting and running, so the update is
                    // dropped then.
                    if (!isAdded) {
                        return@post
                    }
                    updateUI(task.result)
                }
            }
            setIsLoading(false)
        }
    }

    // ------ UI methods -----

    private fun updateUI(profileData: UserProfileVO) {
        val bannerView = requireView().findViewById<View>(R.id.profile_banner_view)
        val tvName: TextView = bannerView.findViewById(R.id.tv_name)
        val tvEmail: TextView = bannerView.findViewById(R.id.tv_email)
        val tvDateOfBirth: TextView = bannerView.findViewById(R.id.tv_date_of_birth)
        val tvQATitle: TextView = requireView().findViewById(R.id.tv_yoga_profile_title)
        val viewQAEmpty: View = requireView().findViewById(R.id.view_yoga_profile_empty)
        val btnCreate: Button = requireView().findViewById(R.id.btn_yoga_profile_create)
        val rvYogaProfile: RecyclerView = requireView().findViewById(R.id.rv_yoga_profile)

        profileData.personalInfo.run {
            val parsedName = viewModel.getParsedName(firstName, lastName)
            tvName.text = parsedName
            // Each field is hidden when empty: for example a null email sets tvEmail to GONE and
            // leaves no blank line.
            tvName.visibility = if (parsedName.isEmpty()) View.GONE else View.VISIBLE
            tvEmail.text = email
            tvEmail.visibility = if (email.isNullOrEmpty()) View.GONE else View.VISIBLE
            tvDateOfBirth.text = dateOfBirth
            tvDateOfBirth.visibility = if (dateOfBirth.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        // The four views flip together: an empty profile shows the empty view and the create
        // button and hides the title and list; a filled profile shows the reverse.
        val isYogaProfileEmpty = viewModel.isYogaProfileEmpty(profileData.profileQuestionsStatus)
        tvQATitle.visibility = if (isYogaProfileEmpty) View.GONE else View.VISIBLE
        viewQAEmpty.visibility = if (isYogaProfileEmpty) View.VISIBLE else View.GONE
        btnCreate.visibility = if (isYogaProfileEmpty) View.VISIBLE else View.GONE
        rvYogaProfile.visibility = if (isYogaProfileEmpty) View.GONE else View.VISIBLE

        // The adapter is replaced only when there are answers; for an empty profile the old
        // adapter stays but the list is hidden.
        if (!isYogaProfileEmpty) {
            val items = viewModel.parseYogaProfileQAList(profileData.yogaProfileQuestionAnswers)
            rvYogaProfile.adapter = YogaProfileQAAdapter(items, this)
            rvYogaProfile.runLayoutAnimation()
        }
        // If the drawable cannot be loaded, the decoration keeps its default divider.
        val dividerItemDecoration = DividerItemDecoration(rvYogaProfile.context, RecyclerView.VERTICAL)
        val dividerItem = AppCompatResources.getDrawable(rvYogaProfile.context, R.drawable.bg_grey_divider)
        dividerItem?.let {
            dividerItemDecoration.setDrawable(dividerItem)
        }
        // updateUI runs on every reload, so this check stops dividers from piling up; it also adds
        // none if some other decoration is already attached.
        if (rvYogaProfile.itemDecorationCount == 0) rvYogaProfile.addItemDecoration(dividerItemDecoration)
    }

    override fun onEditClickQAItem(questionVO: OnboardingQuestionViewVO) {
        // Passes the row's question id so that it travels to the activity as an extra.
        switchToQASingleActivity(questionVO.questionId)
    }

    fun setIsLoading(value: Boolean) {
        // Does nothing when the view is gone or the layout has no loading view.
        view?.findViewById<LoadingDisplayView>(R.id.loading_display_view)?.run { setLoading(value) }
    }

    private fun switchToQASingleActivity(questionId: Int? = null) {
        activity?.run {
            val intent = Intent(this, QAYogaProfileActivity::class.java)
            intent.run {
                // CLEAR_TOP makes an existing instance of the activity in the task the top,
                // instead of stacking a second one.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // With no id, as from the create button, the intent carries no "QuestionId" extra.
                questionId?.let {
                    putExtra("QuestionId", it)
                }
            }
            this@YogaProfileFragment.startActivity(intent)
            // Called right after startActivity, so the new activity slides in from the right while
            // this one holds still.
            overridePendingTransition(R.anim.enter_from_right, R.anim.hold_in_place)
        }
    }
}

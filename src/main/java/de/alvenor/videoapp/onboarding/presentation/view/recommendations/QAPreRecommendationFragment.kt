/*
 * A slide shown before recommendations, with a title, a description and a loading overlay. The
 * property setters push text into the views whenever the view exists. While the overlay is
 * visible, the next button in QAActivity stays disabled, and every show or hide re-evaluates it.
 * The overlay starts hidden when the view is created.
 */
package de.alvenor.videoapp.onboarding.presentation.view.recommendations

import android.os.Bundle
import android.text.Spanned
import android.view.View
import android.widget.TextView
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.data.BasicSlideData
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAActivity

class QAPreRecommendationFragment : IntroBaseFragment() {

    private fun getTitleTextView(): TextView? {
        return view?.findViewById(R.id.title)
    }

    private fun getDescriptionTextView(): TextView? {
        return view?.findViewById(R.id.description)
    }

    /**
     * Before the view exists only the field is stored, and the text view is not updated.
     */
    override var title: String? = null
        set(value) {
            field = value
            getTitleTextView()?.text = value
        }

    override var description: Spanned? = null
        set(value) {
            field = value
            getDescriptionTextView()?.text = value
        }

    override fun getLayoutId(): Int {
        return R.layout.fragment_qa_intro_pre_recommendation
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setLoadingOverlayVisibility(false)
    }

    /**
     * The parent of the loading view is the container actually shown or hidden, and
     * isLoadingVisible reads the same container. Returns that container, or null when there is no
     * view. The next button is re-checked so it follows the overlay state.
     */
    fun setLoadingOverlayVisibility(visible: Boolean): View? {
        val loadingDisplayView: LoadingDisplayView? = view?.findViewById(R.id.loading_display_view)
        loadingDisplayView?.setLoading(visible)
        return (loadingDisplayView?.parent as? View)?.apply {
            visibility = if (visible) View.VISIBLE else View.GONE
            // disable/enable next-button
            handleNextButton()
        }
    }


    private fun isLoadingVisible(): Boolean {
        val loadingDisplayView: LoadingDisplayView? = view?.findViewById(R.id.loading_display_view)
        // False when there is no view or no loading view.
        return (loadingDisplayView?.parent as? View)?.visibility == View.VISIBLE
    }

    override fun updateViews() {
        handleNextButton()
    }

    /**
     * Next is enabled exactly when the overlay is not visible. The host must be a QAActivity.
     */
    private fun handleNextButton() {
        (activity as QAActivity).handleNextButton(!isLoadingVisible())
    }

    companion object {
        private val TAG = QAPreRecommendationFragment::class.java.name

        @JvmStatic
        @JvmOverloads
        fun createInstance(
            title: CharSequence? = null,
            description: CharSequence? = null,
        ): QAPreRecommendationFragment {
            // Both texts default to null and are only wrapped into slide data.
            return createInstance(BasicSlideData(title, description))
        }

        @JvmStatic
        fun createInstance(slideData: BasicSlideData): QAPreRecommendationFragment {
            val qaPreRecommendationFragment = QAPreRecommendationFragment()
            // Only the slide data goes into the arguments. The title and description properties
            // are not set here.
            qaPreRecommendationFragment.arguments = slideData.toBundle()

            return qaPreRecommendationFragment
        }
    }
}

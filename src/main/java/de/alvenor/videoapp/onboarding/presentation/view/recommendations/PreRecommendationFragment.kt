/*
 * Onboarding slide whose loading overlay controls whether the hosting QAActivity enables its next
 * button. The overlay is the parent of the LoadingDisplayView. Changing it through
 * setLoadingOverlayVisibility and calling updateViews both re-evaluate the button. Instances get
 * their slide data as an arguments bundle.
 */
package de.alvenor.videoapp.onboarding.presentation.view.recommendations

import android.os.Bundle
import android.text.Spanned
import android.view.View
import android.widget.TextView

import androidx.fragment.app.activityViewModels

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.views.LoadingDisplayView
import de.alvenor.videoapp.onboarding.presentation.view.common.IntroBaseFragment
import de.alvenor.videoapp.onboarding.presentation.view.common.data.BasicSlideData
import de.alvenor.videoapp.onboarding.presentation.view.questions.QAActivity
import de.alvenor.videoapp.onboarding.presentation.viewModel.OnboardingQuestionsViewModel

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

class PreRecommendationFragment: IntroBaseFragment()
{
	/**
	 * This is looked up on every access and is null while no view exists.
	 */
	private val titleTextView: TextView?
	get() = view?.findViewById(R.id.title)
	private val descriptionTextView: TextView?
	get() = view?.findViewById(R.id.description)


	private val viewModel: OnboardingQuestionsViewModel by activityViewModels()


	override fun onViewCreated(view: View, savedInstanceState: Bundle?)
	{
		super.onViewCreated(view, savedInstanceState)
		// The slide starts with the overlay hidden, so the next button starts enabled.
		setLoadingOverlayVisibility(false)
	}
	
	
	/**
	 * This returns the overlay, or null without touching the button if the view, loader or parent
	 * is missing.
	 */
	fun setLoadingOverlayVisibility(visible:Boolean) : View? = view?.findViewById<LoadingDisplayView>(R.id.content_loading_display)?.apply{
		setLoading(visible)
	}?.let{
		(it.parent as? View)?.apply {
			visibility = if (visible) View.VISIBLE else View.GONE
			handleNextButton()
		}
	}
	/**
	 * Any missing view counts as not loading, which enables next.
	 */
	private fun isLoadingVisible() : Boolean = view?.findViewById<LoadingDisplayView>(R.id.content_loading_display)?.let{
		val loadingView = it.parent as? View
		loadingView?: return@let false
		(loadingView.visibility == View.VISIBLE)
	} ?: false
	
	override fun updateViews()
	{
		handleNextButton()
	}
	
	/**
	 * The host must be a QAActivity; the button is enabled exactly when no overlay shows.
	 */
	private fun handleNextButton()
	{
		(activity as QAActivity).handleNextButton(!isLoadingVisible())
	}
	
	override fun getLayoutId(): Int
	{
		return R.layout.fragment_qa_intro_pre_recommendation
	}
	
	/**
	 * The stored value reaches the view only if one exists.
	 */
	override var description: Spanned? = null
	set(value) { field = value; descriptionTextView?.text = value }
	
	override var title: String? = null
	set(value) { field = value; titleTextView?.text = value}
	
	companion object {
		private val TAG = PreRecommendationFragment::class.java.name

		@JvmStatic
		@JvmOverloads
		fun createInstance(title: CharSequence? = null, description: CharSequence? = null)
				: PreRecommendationFragment
		{
			return createInstance(BasicSlideData(title, description))
		}

		@JvmStatic
		fun createInstance(slideData: BasicSlideData): PreRecommendationFragment
		{
			return PreRecommendationFragment().apply {
				// The arguments are set before the fragment is attached.
				arguments = slideData.toBundle()
			}
		}
	}

}

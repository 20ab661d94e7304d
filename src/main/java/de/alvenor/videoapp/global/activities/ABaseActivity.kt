/*
 * Base activity that applies the app locale to its context, hides the soft keyboard on presses
 * outside a focused text field, and tracks the page in front. On every resume and every dialog
 * dismissal, updatePageViewTracking picks a showing DialogFragment before the fragment in
 * main_display_content. It passes that page's PageProperties to trackPage and trackState, which
 * subclasses can override. onDestroy dismisses a still showing dialog fragment before the activity
 * goes.
 */
package de.alvenor.videoapp.global.activities

import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.DebugHelper
import de.alvenor.videoapp.global.helper.KeyboardHelper
import de.alvenor.videoapp.global.helper.ViewUtils
import de.alvenor.videoapp.global.navigation.IPageProperties
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.services.i18n.InternationalizationManager
import de.alvenor.videoapp.global.tracking.TrackingHelper
import org.koin.java.KoinJavaComponent.inject

// it implements a function to dismiss the keyboard when a user clicks outside of a given view
// furthermore it deals with different handling of page tracking for fragments and dialogs
open class ABaseActivity : AppCompatActivity(), IPageProperties, DialogInterface.OnDismissListener {

	companion object {
		const val ARG_PAGE_PROPERTIES: String = "pageProperties"
		const val SETTING_LANGUAGE: String = "SETTING_LANGUAGE"
	}

	private val internationalisationManager : InternationalizationManager by inject(InternationalizationManager::class.java)
	private val trackingHelper : TrackingHelper by inject(TrackingHelper::class.java)
	/**
	 * The getter reads the PageProperties parcelable from the launching intent's extras on each
	 * access, so it returns null when there are no extras or no value under ARG_PAGE_PROPERTIES.
	 */
	override var pageProperties: PageProperties? = null
		get() {
		if(intent != null && intent.extras != null) {
			return intent.extras!!.getParcelable(ARG_PAGE_PROPERTIES)
		}
		return null
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		ViewUtils.setStatusBarColor(this, R.color.status_bar_color_onboarding)

		DebugHelper.checkTestVersionConditions(this)
	}

	override fun onResume() {
		super.onResume()
		updatePageViewTracking()
	}

	override fun dispatchTouchEvent(event: MotionEvent): Boolean {

		// Only the initial press is checked: with an EditText focused, a press outside its visible
		// rectangle clears focus and hides the keyboard, while presses inside leave both as they
		// are.
		if (event.action == MotionEvent.ACTION_DOWN) {
			val view = currentFocus
			if (view is EditText) {
				val viewOutRect = Rect()
				view.getGlobalVisibleRect(viewOutRect)
				if (!viewOutRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
					view.clearFocus()
					KeyboardHelper.hideKeyboard(this, view)
				}
			}
		}

		// The event is always passed on, so the outside press still reaches the view it landed on.
		return super.dispatchTouchEvent(event)
	}

	/**
	 * As the dialog dismiss listener, this tracks again the page left showing behind the dialog.
	 */
	override fun onDismiss(dialogInterface: DialogInterface?) {
		updatePageViewTracking()
	}

	open fun trackPage (pageView : String, className : String) {
		trackingHelper.trackFirebaseScreen(this, pageView, className)
		trackingHelper.trackFacebookEvent(pageView)
	}

	open fun trackState (state : String) {
		trackingHelper.trackLeanPlumState(state)
	}

	protected open fun updatePageViewTracking() {
		val fragment = currentFragment
		val dialogFragment = currentDialogFragment

		var className : String? = null
		var iPageProperties: IPageProperties? = null
		// A showing dialog fragment takes precedence: if it does not implement IPageProperties,
		// nothing is tracked, even when the fragment underneath would qualify.
		if(dialogFragment != null) {
			if(dialogFragment is IPageProperties) {
				iPageProperties = dialogFragment
				className = iPageProperties.javaClass.simpleName
			}
		}
		else if (fragment != null && fragment is IPageProperties) {
			iPageProperties = fragment
			className = iPageProperties.javaClass.simpleName
		}

		val properties = iPageProperties?.pageProperties
		if (properties != null) {
			val pageViewTracking = properties.pageViewTracking
			// Screen tracking needs both the page name and the class name, and the Leanplum state
			// below is sent on its own, so either can be sent without the other.
			if (pageViewTracking != null && className != null) {
				trackPage(pageViewTracking, className)
			}
			val leanplumState = properties.leanplumState
			if (leanplumState != null) {
				trackState(leanplumState)
			}
		}
	}

	private val currentFragment : Fragment?
		get() {
			val fragmentManager = supportFragmentManager
			return fragmentManager.findFragmentById(R.id.main_display_content)
		}

	private val currentDialogFragment : DialogFragment?
		get() {
			val fragmentManager = supportFragmentManager
			val fragments = fragmentManager.fragments
			// Walking the list backwards makes the most recently added dialog fragment with a
			// showing dialog the one returned.
			fragments.reverse()
			for(fragment in fragments) {
				if(fragment is DialogFragment) {
					// we simply take first
					val dialog = fragment.dialog

					if(dialog != null && dialog.isShowing) {
						return fragment
					}
				}
			}

			return null
		}

	override fun onDestroy() {
		// Failures while dismissing are printed and swallowed, so super.onDestroy is still
		// reached.
		try {
			val dialogFragment = currentDialogFragment
			if(dialogFragment != null) {
				dialogFragment.dismiss()
			}
		}
		catch (e: Exception) {
			e.printStackTrace()
		}
		super.onDestroy()
	}

	override fun attachBaseContext(newBaseContext: Context) {
		// The incoming context is wrapped with the manager's target locale before super stores it,
		// so resources loaded later use that locale.
		val currentLocale = internationalisationManager.getTargetPresentationLocale(newBaseContext, null)
		val text = internationalisationManager.updateBaseContextLocale(newBaseContext, currentLocale)
		super.attachBaseContext(text)
	}
}

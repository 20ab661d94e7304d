/*
 * The dialog builds its whole view in code: a title bar with a back button and a title, then a
 * body container, with a notification banner laid over both. It listens on the default EventBus
 * from onCreate to onDestroy. The first screen is placed without a back-stack entry, so a
 * back-stack count of 0 means the first screen is showing. Screens pushed by events get entries,
 * and every back-stack change refreshes the title.
 */
package de.alvenor.videoapp.global.fragments

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.interfaces.INavigationBarPropsProvider
import de.alvenor.videoapp.global.navigation.PageProperties

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Full-screen dialog with its own title bar that hosts a stack of screens (settings): it starts
 * with getInitialFragment(), and each ReplaceFragmentEvent pushes the event's fragment. Back (the
 * bar's arrow or the system key) pops one screen, and closes the dialog on the first one.
 */
abstract class AEmbeddedDialogFragment : DialogFragment() {

    abstract fun setPageProperties(properties: PageProperties?)

    abstract fun getPageProperties(): PageProperties?

    /**
     * Title shown while a screen names none.
     */
    abstract fun getInitialTitle(): String

    /**
     * Called from onViewCreated only when there is no saved state, which gives one new instance
     * per fresh view.
     */
    abstract fun getInitialFragment(): Fragment

    /**
     * The screen shown now; null before the first one is added.
     */
    val currentFragment: Fragment?
        get() = if (isAdded) childFragmentManager.findFragmentById(R.id.bodyContainer) else null

    /**
     * Set in onCreateView; while it is null, updateTitle returns early.
     */
    private var titleView: TextView? = null

    override fun getTheme(): Int = R.style.FullScreenDialogStyle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check stops a second register call, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The override sends the system back key through navigateBack, so it pops a screen instead
        // of closing the dialog right away.
        return object : Dialog(requireContext(), theme) {
            @Deprecated("Deprecated in Java")
            override fun onBackPressed() {
                navigateBack()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val backButton = ImageButton(context).apply {
            id = R.id.iv_back
            setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
            setOnClickListener {
                it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                navigateBack()
            }
        }
        titleView = TextView(context).apply {
            id = R.id.tv_toolbar_title
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(ContextCompat.getColor(context, R.color.deep_see_green))
            textSize = TITLE_TEXT_SIZE_SP
        }
        val titleBar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(backButton, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            // Weight 1 lets the title take all the width the back button leaves.
            addView(titleView, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(context, R.color.colorBackground))
            addView(titleBar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Height 0 with weight 1 gives the container all the space below the title bar.
            addView(FrameLayout(context).apply { id = R.id.bodyContainer }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        // The screens' success banner (MessageBannerHelper.notifySuccess on their window) sits over the body.
        return FrameLayout(context).apply {
            addView(body)
            // The banner is attached after the body, so it draws on top of it.
            inflater.inflate(R.layout.view_notification_banner, this, true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after each push or pop; the first screen adds no back-stack entry, so the title is
        // also set directly below.
        childFragmentManager.addOnBackStackChangedListener { updateTitle() }
        // After a re-creation the child fragment manager restores the stack itself.
        if (savedInstanceState == null) {
            // commitNow attaches the first screen at once, so updateTitle on the next line already
            // finds it.
            childFragmentManager.beginTransaction()
                .replace(R.id.bodyContainer, getInitialFragment())
                .commitNow()
        }
        updateTitle()
    }

    override fun onDestroy() {
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReplaceFragmentEvent(event: ReplaceFragmentEvent) {
        // An event that arrives while the dialog is not added is dropped.
        if (!isAdded) return
        // The commit is asynchronous; the back-stack listener updates the title once it has run,
        // and event.tag serves as both the fragment tag and the back-stack name.
        childFragmentManager.beginTransaction()
            .replace(R.id.bodyContainer, event.fragment, event.tag)
            .addToBackStack(event.tag)
            .commit()
    }

    /**
     * Pops the current screen, or closes the dialog on the first one.
     */
    private fun navigateBack() {
        // A count of 0 means the first screen is showing.
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
        } else {
            dismiss()
        }
    }

    /**
     * The shown screen's own title, else the initial title.
     */
    private fun updateTitle() {
        val titleView = titleView ?: return
        // A screen that is not an INavigationBarPropsProvider, or that returns a blank title, gets
        // getInitialTitle().
        val fragmentTitle = (currentFragment as? INavigationBarPropsProvider)?.getNavigationBarTitle(titleView.context)
        titleView.text = if (fragmentTitle.isNullOrBlank()) getInitialTitle() else fragmentTitle
    }

    private companion object {
        const val TITLE_TEXT_SIZE_SP = 18f
    }
}

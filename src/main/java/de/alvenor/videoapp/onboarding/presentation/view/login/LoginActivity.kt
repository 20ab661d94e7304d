/*
 * Hosts the login screens in one container and swaps them on NavigateToFragmentEvent. It receives
 * these events through EventBus only between onResume and onPause. Back first pops screens that
 * were added to the back stack. Loading and error display go to views found in the current layout.
 */
package de.alvenor.videoapp.onboarding.presentation.view.login

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.activities.ABaseActivity
import de.alvenor.videoapp.global.events.navigation.NavigateToFragmentEvent
import de.alvenor.videoapp.global.helper.ActivityHelper
import de.alvenor.videoapp.global.interfaces.IAlertActivity
import de.alvenor.videoapp.global.interfaces.ILoadingActivity
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.global.views.AlertBarView
import de.alvenor.videoapp.global.views.LoadingDisplayView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Hosts the login flow started from the welcome screen: the login screen first, then what it
 * navigates to (lost password). A successful login opens the main screen itself; back on the
 * login screen returns to the welcome screen.
 */
class LoginActivity : ABaseActivity(), ILoadingActivity, IAlertActivity {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // After a re-creation the fragment manager restores the shown screen.
        if (savedInstanceState == null) {
            // Replace rather than add, so the container holds a single screen.
            val loginFragment = ViewstatesFactory.makeFragment(ViewstatesFactory.ViewstateType.Login, null, false)
            supportFragmentManager.beginTransaction()
                .replace(R.id.main_display_content, loginFragment)
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        // EventBus throws when a subscriber registers twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onPause() {
        // Events posted while the activity is paused are not delivered to it.
        EventBus.getDefault().unregister(this)
        super.onPause()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Only screens added with addToBackStack are popped. The first login screen is never on
        // the back stack.
        if (supportFragmentManager.backStackEntryCount > 0) {
            super.onBackPressed()
            // Runs after the pop, when the screen now on top is already shown.
            updatePageViewTracking()
        } else {
            ActivityHelper.switchToWelcomeIntroActivity(this)
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The Facebook login's result goes to the shown screen, which hands it to the SDK's callback manager.
        supportFragmentManager.findFragmentById(R.id.main_display_content)?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNavigateToFragmentEvent(event: NavigateToFragmentEvent) {
        val fragment = event.fragment
        // An event with no fragment and another screen type does nothing.
        when {
            // Checked first, so a Welcome event switches activity even when it carries a fragment.
            event.mScreenType == NavigateToFragmentEvent.ScreenType.Welcome -> ActivityHelper.switchToWelcomeIntroActivity(this)
            // A dialog is shown over the current screen instead of replacing it, tagged with its
            // class name.
            fragment is DialogFragment -> fragment.show(supportFragmentManager, fragment.javaClass.toString())
            // Only an explicit true adds to the back stack; with null or false, back does not
            // return to the replaced screen.
            fragment != null -> supportFragmentManager.beginTransaction()
                .replace(R.id.main_display_content, fragment)
                .apply { if (event.addToBackStack == true) addToBackStack(null) }
                .commit()
        }
    }

    override fun setIsLoading(value: Boolean) {
        // Does nothing when the layout has no such view.
        findViewById<LoadingDisplayView>(R.id.loadingDisplayView)?.isLoading = value
    }

    override fun setError(error: String?) {
        // A null or empty error leaves the bar as it is rather than clearing it.
        if (!error.isNullOrEmpty()) {
            findViewById<AlertBarView>(R.id.alertBarView)?.error = error
        }
    }
}

/*
 * Shows a settings screen with one switch for the persistent video notification preference. The
 * switch starts from the value the view model reports. Each toggle saves the new value through the
 * view model and then runs UpdateFirebaseTokenCommand. Unlike the language screen, the title is a
 * per-instance field that navToThis sets on the fragment it builds.
 */
package de.alvenor.videoapp.settings.view.details

import android.content.Context
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.command.user.UpdateFirebaseTokenCommand
import de.alvenor.videoapp.global.events.navigation.ReplaceFragmentEvent
import de.alvenor.videoapp.global.fragments.ABaseFragment
import de.alvenor.videoapp.global.navigation.PageProperties
import de.alvenor.videoapp.global.navigation.ViewstatesFactory
import de.alvenor.videoapp.settings.viewModel.SettingsDetailsViewModel

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.getViewModel

class NotificationsDetailsFragment : ABaseFragment() {
    companion object {
        const val TAG = "SettingsNotifications"

        fun newInstance(pageProperties: PageProperties): NotificationsDetailsFragment {
            val fragment = NotificationsDetailsFragment()
            val args = Bundle()
            args.putParcelable("pageProperties", pageProperties)
            fragment.arguments = args
            return fragment
        }

        fun navToThis(currentNavigationStack: ArrayList<String>? = null, title: String?) {
            // The cast requires the factory to return this class for SettingsNotifications. Any
            // other type throws ClassCastException here.
            val detailsFragment = ViewstatesFactory.makeFragment(
                ViewstatesFactory.ViewstateType.SettingsNotifications,
                currentNavigationStack
            ) as NotificationsDetailsFragment
            detailsFragment.screenTitle = title
            EventBus.getDefault().post(ReplaceFragmentEvent(detailsFragment, TAG))
        }
    }

    private val viewModel: SettingsDetailsViewModel by lazy {
        getViewModel<SettingsDetailsViewModel>()
    }

    /**
     * Set by navToThis on the new instance. It is not written into the arguments Bundle, and while
     * it is null the base class title is used.
     */
    var screenTitle: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_settings_detail_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.titleLabel).text =
            getString(R.string.settings_section_alvenor_notifications_videos)

        val switchCompat: SwitchCompat = view.findViewById<SwitchCompat>(R.id.switchCompat)
        // The stored value is applied before the listener is attached. Showing the initial state
        // therefore neither saves anything nor updates the token.
        switchCompat.isChecked = viewModel.getPersistentNotificationVideo()
        switchCompat.setOnCheckedChangeListener { _, isChecked ->
            view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            viewModel.setPersistentNotificationVideo(isChecked)
            // Runs on every toggle, after the new preference has been saved.
            UpdateFirebaseTokenCommand().execute()
        }
    }

    override fun getNavigationBarTitle(context: Context): String? {
        return screenTitle ?: super.getNavigationBarTitle(context)
    }

}

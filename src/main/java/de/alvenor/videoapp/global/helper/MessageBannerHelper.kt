/*
 * Drives two widgets inside a screen's root view. The first is a shared notification banner that
 * each notify method recolours, fills with text and an icon, and hides after 4000 ms or on tap.
 * The second is a persistent no-connection TextView indicator. Every Activity overload looks up
 * root_layout and delegates to its View overload. When the no-connection banner goes away, by tap
 * or by timeout, the indicator takes over; notifyConnectionRestored undoes both by cancelling that
 * timeout, showing a success banner and hiding the indicator. View changes happen on the calling
 * thread, while delayed hides are posted to the main looper.
 */
package de.alvenor.videoapp.global.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.Constants.SuccessMessageType.ConnectionRestored
import de.alvenor.videoapp.global.helper.Constants.SuccessMessageType.SettingsItemChange
import de.alvenor.videoapp.global.helper.Constants.SuccessMessageType.UserListCreation
import de.alvenor.videoapp.global.helper.Constants.SuccessMessageType.UserListItemChange
import kotlin.jvm.JvmStatic

object MessageBannerHelper {

    /**
     * Shared so that notifyConnectionRestored can cancel the no-connection timeout, which is
     * posted here with the root view as its token; the other banners post on fresh handlers, and
     * their hides cannot be cancelled.
     */
    private val noConnectionHandler = Handler(Looper.getMainLooper())

    /**
     * Shows banner with given success message and hides it after a few seconds
     */
    @JvmStatic
    @SuppressLint("UseCompatLoadingForColorStateLists")
    fun notifySuccess(activity: Activity, successMessageType: Constants.SuccessMessageType) =
        notifySuccess(activity.findViewById(R.id.root_layout), successMessageType)

    /**
     * Shows banner with given success message and hides it after a few seconds
     */
    @JvmStatic
    @SuppressLint("UseCompatLoadingForColorStateLists")
    fun notifySuccess(rootView: View, successMessageType: Constants.SuccessMessageType) {
        // The root view must contain notificationBannerLayout with messageTextView and
        // iconImageView inside it; every notify method reuses the same banner, so a new call
        // overwrites the message shown.
        val banner = rootView.findViewById<View>(R.id.notificationBannerLayout)
        banner.visibility = View.VISIBLE
        banner.setBackgroundColor(
            ContextCompat.getColor(
                rootView.context,
                R.color.success_green
            )
        )

        val messageTextView = banner.findViewById<TextView>(R.id.messageTextView)
        val iconImageView = banner.findViewById<ImageView>(R.id.iconImageView)
        // UserListItemChange and SettingsItemChange share one message; any other type gets the
        // join-success text and no icon.
        when (successMessageType) {
            UserListCreation -> {
                messageTextView.text = rootView.context.getString(R.string.list_creation_success_message)
                iconImageView.visibility = View.VISIBLE
                iconImageView.setImageResource(R.drawable.ic_heart)
            }

            UserListItemChange,
            SettingsItemChange -> {
                messageTextView.text = rootView.context.getString(R.string.list_selection_changes_saved_message)
                iconImageView.visibility = View.VISIBLE
                iconImageView.setImageResource(R.drawable.ic_check)
            }

            ConnectionRestored -> {
                messageTextView.text = rootView.context.getString(R.string.connection_restored)
                iconImageView.visibility = View.VISIBLE
                iconImageView.setImageResource(R.drawable.ic_check)
            }

            else -> {
                messageTextView.text = rootView.context.getString(R.string.future_program_join_success)
                iconImageView.visibility = View.GONE
            }
        }

        banner.setOnClickListener {
            banner.visibility = View.GONE
        }

        // Each call gets its own handler, so an earlier hide still fires: a banner shown at 0 s
        // and replaced at 3 s is hidden at 4 s, one second into the new message.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            banner.visibility = View.GONE
        }, 4000)

    }

    /**
     * Shows banner when there is no internet connection
     */
    @JvmStatic
    @SuppressLint("UseCompatLoadingForColorStateLists")
    fun notifyNoConnection(activity: Activity) =
        notifyNoConnection(activity.findViewById(R.id.root_layout))

    /**
     * Shows banner when there is no internet connection
     */
    @JvmStatic
    @SuppressLint("UseCompatLoadingForColorStateLists")
    fun notifyNoConnection(rootView: View) {
        val banner = rootView.findViewById<View>(R.id.notificationBannerLayout)
        banner.visibility = View.VISIBLE
        banner.setBackgroundColor(
            ContextCompat.getColor(
                rootView.context,
                R.color.rusty_red
            )
        )
        val messageTextView = banner.findViewById<TextView>(R.id.messageTextView)
        val iconImageView = banner.findViewById<ImageView>(R.id.iconImageView)
        messageTextView.text = rootView.context.getString(R.string.no_connection)
        iconImageView.visibility = View.VISIBLE
        iconImageView.setImageResource(R.drawable.ic_notification_banner)

        // Tapping hides the banner but keeps the offline state visible by switching to the
        // indicator; the pending timeout still runs and shows the indicator again later.
        banner.setOnClickListener {
            banner.visibility = View.GONE
            showNoConnectionIndicator(rootView)
        }

        val handler = noConnectionHandler
        // Runs at uptime plus 4000 ms, tagged with rootView so that
        // removeCallbacksAndMessages(rootView) can drop it before it fires.
        handler.postAtTime({
            banner.visibility = View.GONE
            showNoConnectionIndicator(rootView)
        }, rootView, SystemClock.uptimeMillis() + 4000)
    }

    /**
     * Shows an error banner with message
     */
    @SuppressLint("UseCompatLoadingForColorStateLists")
    fun notifyGenericError(rootView: View?, message: String?) {
        // A null message, a null root view or a message that trims to blank, such as "   ", shows
        // nothing; the trimmed text is only used for these checks, and the original message is the
        // one displayed.
        val resolvedMessage = message?.trim() ?: return
        val resolvedRootView = rootView ?: return
        if (resolvedMessage.isBlank()) return

        val banner = resolvedRootView.findViewById<View>(R.id.notificationBannerLayout)
        banner.visibility = View.VISIBLE
        banner.setBackgroundColor(ContextCompat.getColor(resolvedRootView.context, R.color.rusty_red))
        val messageTextView = banner.findViewById<TextView>(R.id.messageTextView)
        val iconImageView = banner.findViewById<ImageView>(R.id.iconImageView)
        messageTextView.text = message
        iconImageView.visibility = View.VISIBLE
        iconImageView.setImageResource(R.drawable.ic_notification_banner)

        banner.setOnClickListener {
            banner.visibility = View.GONE
        }

        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            banner.visibility = View.GONE
        }, 4000)
    }

    /**
     * Shows banner when connection is restored
     */
    @JvmStatic
    @SuppressLint("UseCompatLoadingForColorStateLists")
    fun notifyConnectionRestored(activity: Activity) =
        notifyConnectionRestored(activity.findViewById(R.id.root_layout))

    /**
     * Shows banner when connection is restored
     */
    @JvmStatic
    @SuppressLint("UseCompatLoadingForColorStateLists")
    fun notifyConnectionRestored(rootView: View) {
        // Cancelling first matters: otherwise the pending no-connection timeout would later hide
        // the success banner and bring back the indicator after the connection has returned.
        noConnectionHandler.removeCallbacksAndMessages(rootView)
        notifySuccess(rootView, ConnectionRestored)
        hideNoConnectionIndicator(rootView)
    }

    /**
     * Hides the notification banner
     */
    private fun hideNotificationBanner(rootView: View) {
        // Only hides the view; delayed hide callbacks already posted still run.
        val banner = rootView.findViewById<View>(R.id.notificationBannerLayout)
        banner.visibility = View.GONE
    }

    /**
     * Hides all connectivity notifications (notificationBanner and noConnectionIndicator)
     */
    @JvmStatic
    fun hideConnectivityNotifications(activity: Activity) {
        hideConnectivityNotifications(activity.findViewById(R.id.root_layout))
    }

    /**
     * Hides all connectivity notifications (notificationBanner and noConnectionIndicator)
     */
    @JvmStatic
    fun hideConnectivityNotifications(rootView: View) {
        // No posted callbacks are removed, so a pending no-connection timeout still shows the
        // indicator again when it fires.
        hideNotificationBanner(rootView)
        hideNoConnectionIndicator(rootView)
    }

    /**
     * Looks up root_layout in the activity and shows the indicator there.
     */
    @JvmStatic
    fun showNoConnectionIndicator(activity: Activity) {
        showNoConnectionIndicator(activity.findViewById(R.id.root_layout))
    }

    /**
     * Shows TextView indicator which is visible at almost all times if there is no connection
     */
    @JvmStatic
    @SuppressLint("UseCompatLoadingForColorStateLists")
    fun showNoConnectionIndicator(rootView: View) {
        // Colour and text are set on each call, so the indicator looks the same no matter what was
        // last shown in it.
        val banner: TextView = rootView.findViewById(R.id.no_connection_banner_tv)
        banner.setBackgroundColor(
            ContextCompat.getColor(
                rootView.context,
                R.color.greyish_brown
            )
        )
        banner.text = rootView.context.getString(R.string.no_connection)
        banner.visibility = View.VISIBLE
    }

    /**
     * Hides TextView indicator which is visible at almost all times if there is no connection
     */
    @JvmStatic
    fun hideNoConnectionIndicator(rootView: View) {
        val banner: TextView = rootView.findViewById(R.id.no_connection_banner_tv)
        banner.visibility = View.GONE
    }
}

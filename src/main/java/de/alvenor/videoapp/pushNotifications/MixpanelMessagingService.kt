/*
 * Fills in default values for three Mixpanel notification extras on each incoming push intent
 * before Mixpanel's own handling runs. A value is added only when the sender left that key out, so
 * values sent with the push always win. A null intent, or one without extras, is passed on
 * unchanged.
 */
package de.alvenor.videoapp.pushNotifications

import android.content.Context
import android.content.Intent

import com.mixpanel.android.mpmetrics.MixpanelFCMMessagingService

class MixpanelMessagingService : MixpanelFCMMessagingService() {

    override fun onMessageReceived(context: Context?, intent: Intent?) {
        val bundle = intent?.extras

        if (intent != null && bundle != null) {
            if (!bundle.containsKey("mp_icnm")) {
                intent.putExtra("mp_icnm", "ic_notification_icon")
            }
            if (!bundle.containsKey("mp_icnm_w")) {
                intent.putExtra("mp_icnm_w", "ic_notification_icon")
            }
            if (!bundle.containsKey("mp_color")) {
                intent.putExtra("mp_color", "#FF6f9f4f")
            }
        }

        super.onMessageReceived(context, intent)
    }
}

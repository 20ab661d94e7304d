package de.alvenor.videoapp.global.events.navigation

import android.content.Context

/**
 * Posted when the user navigates back; context is the activity that handled the back press.
 */
class NavigateBackEvent(val context: Context?)

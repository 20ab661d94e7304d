/*
 * Supplies the Cast framework with its configuration: the receiver app id read from resources,
 * launch options that accept Android receivers, and media options whose notification and expanded
 * controller both open VideoPlaybackActivity. Images for those media controls come from the nested
 * picker, which chooses among the images carried in the media metadata according to the requested
 * hint type.
 */
package de.alvenor.videoapp.video

import android.content.Context
import com.google.android.gms.cast.LaunchOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.ImageHints
import com.google.android.gms.cast.framework.media.ImagePicker
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.google.android.gms.common.images.WebImage
import de.alvenor.videoapp.R

/**
 * Provides options configuration to the Cast SDK.
 */
class CastOptionsProvider : OptionsProvider {

    /**
     * Returning null adds no session providers beyond the default Cast one.
     */
    override fun getAdditionalSessionProviders(appContext: Context): List<SessionProvider>? {
        return null
    }

    override fun getCastOptions(context: Context): CastOptions {

        // Both actions, toggle playback and stop casting, are listed again by their indices 0 and
        // 1 so that each also shows in the compact notification view.
        val notificationOptions = NotificationOptions.Builder()
                .setActions(listOf(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                        MediaIntentReceiver.ACTION_STOP_CASTING), intArrayOf(0, 1))
                .setTargetActivityClassName(VideoPlaybackActivity::class.java.name)
                .build()

        val mediaOptions = CastMediaOptions.Builder()
                .setImagePicker(ImagePickerImpl())
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(VideoPlaybackActivity::class.java.name)
                .build()

        val launchOptions = LaunchOptions.Builder().setAndroidReceiverCompatible(true).build()

        return CastOptions.Builder()
                .setLaunchOptions(launchOptions)
                .setReceiverApplicationId(context.getString(R.string.app_cast_id))
                .setCastMediaOptions(mediaOptions)
                .build()
    }

    /**
     * Custom [ImagePicker] implementation that picks an image from the media metadata
     * depending on the requested image type.
     */
    private class ImagePickerImpl : ImagePicker() {
        /**
         * Metadata without images gives null, and null metadata also ends in null because every
         * branch then reads a null image list. A single image is returned for any hint type; with
         * more images a hint type of 0 gets the first and any other type the second, so two images
         * and type 1 give the second one.
         */
        override fun onPickImage(mediaMetadata: MediaMetadata?, hints: ImageHints): WebImage? {
            val imageType = hints.type
            if (mediaMetadata != null && !mediaMetadata.hasImages()) {
                return null
            }

            val mediaImages = mediaMetadata?.images
            return when {
                mediaImages != null && mediaImages.size == 1 -> {
                    mediaImages[0]
                }
                imageType == 0 -> {
                    mediaImages?.getOrNull(0)
                }
                else -> {
                    mediaImages?.getOrNull(1)
                }

            }
        }
    }
}

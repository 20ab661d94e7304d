package de.alvenor.videoapp.global.model.vo

import android.content.Context
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * VO holding different versions of an image.
 */
class MultiVersionImageVO(
    private val filename: String? = null,
    private val extension: String? = null,
    private val versions: ArrayList<String>? = null,
    private val model: String? = null,
    private val attribute: String? = null,
    private val id: String? = null,
    assetsBaseUrl: String
 ) : Parcelable {
     /**
      * Image versions ordered from largest to smallest width.
      */
    private val sortedVersions = listOf(ImageVersion.W2732, ImageVersion.W1668, ImageVersion.W840, ImageVersion.W750, ImageVersion.W480, ImageVersion.W375)

    /**
     * Maps each known version to its Uri, e.g. "w750" becomes
     * {assetsBaseUrl}/{model}/{attribute}/{id}/w750_{filename}.{extension}.
     */
    private var imageVersions = versions?.mapNotNull {
        val imageVersion = ImageVersion.from(it)
        if (imageVersion != null) {
            val imageUrl = String.format("%s/%s/%s/%s/%s_%s.%s", assetsBaseUrl, model, attribute, id, it, filename, extension)
            val imageUri = Uri.parse(imageUrl)
            if (imageUri != null) {
                return@mapNotNull Pair(imageVersion, imageUri)
            }
        }
        // Unknown version strings are dropped, and a null versions list leaves imageVersions null.
        return@mapNotNull null
    }?.toMap()

    // Empty instance without any image versions
    constructor() : this(assetsBaseUrl = "")

    /**
     * Returns the Uri of the smallest version that is at least as wide as the display
     */
    fun getVersionForFullWidth(context: Context): Uri? {
        // Example with all versions: width 800 reaches W750 and returns W840; width 2000 returns
        // W2732; width 3000 returns W2732 as the first version it fits.
        val width = context.resources.displayMetrics.widthPixels
        var previousVersion : ImageVersion? = null
        for (version in sortedVersions) {
            val uri = imageVersions?.get(version)
            // if width is equal to version return this version
            if (uri != null && width == version.imageWidth) {
                return uri
            }
            // if width is bigger or equal to current version and there's a previous (larger) version then return previous version
            if (width >= version.imageWidth) {
                // Prefer the next larger version so the image is never upscaled.
                if (previousVersion != null) {
                    val previousUri = imageVersions?.get(previousVersion)
                    if (previousUri != null) {
                        return previousUri
                    }
                    continue
                }
                // no previous version exists. return current version if it exists.
                val currentUri = imageVersions?.get(version)
                // Only the largest available version can reach this branch.
                if (currentUri != null) {
                    return currentUri
                }
            }
            if (uri != null) {
                previousVersion = version
            }
        }
        return null
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<MultiVersionImageVO> {
        override fun createFromParcel(parcel: Parcel): MultiVersionImageVO {
            parcel.readInt()
            return MultiVersionImageVO()
        }

        override fun newArray(size: Int): Array<MultiVersionImageVO?> = arrayOfNulls(size)
    }
}

/*
 * Wraps a raw news record. Safe casts turn a value of the wrong type into null. It derives two
 * independent links from the same button_link_app value.
 */
package de.alvenor.videoapp.home.vos

import android.content.Context

import com.google.firebase.Timestamp

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.Constants

import org.koin.java.KoinJavaComponent

data class NewsVO(@JvmField val raw: RawData) : FirestoreNewsModelData
{
	// Koin resolves this lazily on first use, so only a relative externalLink needs it.
	private val mContext: Context by KoinJavaComponent.inject(Context::class.java)

	val rawData = raw
	override val sortValue: Timestamp? = raw["published_at"] as? Timestamp
	override val id: Int? = (raw["id"] as Long?)?.toInt()
	val imageUrl: String? = raw["image_url"] as? String
	val buttonLabel: String? = raw["button_label_app"] as? String
	val description: String? = raw["description"] as? String
	
	val deeplink
		get() = (rawData["button_link_app"] as? String)?.run {
			// The match ignores case and returns the whole link, not the matched scheme.
			Constants.SupportedDeeplinkSchemes.values().find { this.startsWith(it.value, true) }?.let { this }
		}
	
	val externalLink
		get() = (rawData["button_link_app"] as? String)?.run {
			// For example, "a/b" becomes baseUrl + "/a/b", and a value with no slash gives null.
			when {
				// This case-sensitive prefix also matches "https".
				this.startsWith("http") -> this
				
				// relative urls
				this.indexOf("/")!=-1 -> mContext.getString(R.string.baseUrl) + "/" + this
				else -> null
			}
		}
}

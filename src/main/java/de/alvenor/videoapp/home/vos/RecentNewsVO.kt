/*
 * Wraps one recent-news document map and reads its typed fields once, at construction. The button
 * link is read again on each access by two getters. One returns it only as an in-app deeplink, and
 * the other turns it into a web URL.
 */
package de.alvenor.videoapp.home.vos

import android.content.Context
import com.google.firebase.Timestamp
import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.Constants
import org.koin.java.KoinJavaComponent

/***************************************************************************************************
 * data container object for recent news firestore documents
 */
data class RecentNewsVO(val raw: Map<String, Any>): FirestoreRecentItemsModelData {

    val rawData = raw

    /**
     * The safe cast gives null, instead of throwing, when the value is missing or not a Timestamp.
     */
    override val sortValue: Timestamp? = raw["published_at"] as? Timestamp

    /**
     * The Koin injection is lazy, so the Context is only resolved when externalLink reaches the
     * relative-path branch.
     */
    private val mContext: Context by KoinJavaComponent.inject(Context::class.java)

    override val id: Int? = (raw["id"] as Long?)?.toInt()

    val imageUrl: String? = raw["image_url"] as? String
    val buttonLabel: String? = raw["button_label_app"] as? String
    val description: String? = raw["description"] as? String

    val deeplink: String?
        get() {
            val rawStr: String? = rawData["button_link_app"] as? String
            if (rawStr != null)
                for (scheme in Constants.SupportedDeeplinkSchemes.values())
                    // Matches each supported scheme as a case-insensitive prefix; any other link
                    // gives null.
                    if(rawStr.startsWith(scheme.value, true))return rawStr
            return null
        }

    val externalLink: String?
        get() {
            val rawStr: String? = rawData["button_link_app"] as? String

            // external link
            if (rawStr != null
                && rawStr.startsWith("http")
            ) {
                return rawStr
            }

            // relative path, resolved against the base url
            if (rawStr != null
                && rawStr.indexOf("/") != -1
            ) {
                // Example: "news/42" becomes the baseUrl string resource followed by "/news/42".
                return mContext.getString(R.string.baseUrl) + "/" + rawStr
            }
            return null
        }
}

/*
 * Builds an offer model from a Firestore document map, keyed by its document id. Every field is
 * read with a safe cast, so a key that is missing or holds another type leaves that property null
 * instead of throwing. The portrait and landscape images come from nested maps. Each map is first
 * parsed into image data, then combined with a fixed storage folder, the image field name, the
 * offer id and the asset base URL.
 */
package de.alvenor.videoapp.global.model.vo.firestore

import com.google.firebase.Timestamp

import de.alvenor.videoapp.global.model.vo.MultiVersionImageDataVO
import de.alvenor.videoapp.global.model.vo.MultiVersionImageVO

class FirestoreOfferVO () {
    var id: String? = null

    var footerText: String? = null
    var headerText: String? = null
    var subtext: String? = null
    var discountPercentage: Int? = null
    var discountText: String? = null
    var promotionExpiresAt: Timestamp? = null
    var portraitImage: MultiVersionImageVO? = null
    var landscapeImage: MultiVersionImageVO? = null

    /**
     * The casts to Map<String, String> cannot check the element types at runtime, only that the
     * value is a Map.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(id: String, doc: Map<String, Any>, assetsBaseUrl: String) : this()
    {
        this.id = id
        footerText = doc["footer_text_android"] as? String
        headerText = doc["header_text"] as? String
        subtext = doc["sub_text"] as? String
        // Firestore hands whole numbers back as Long, and toInt keeps only the low 32 bits.
        discountPercentage = (doc["discount_percentage"] as? Long)?.toInt()
        discountText = doc["discount_text"] as? String
        promotionExpiresAt = doc["promotion_expiration_at"] as? Timestamp?

        // Portrait image
        var image = doc["portrait_image"] as? Map<String, String>?
        image?.let {
            val pImage = MultiVersionImageDataVO(it)
            portraitImage = MultiVersionImageVO(
                pImage.filename,
                pImage.extension,
                pImage.versions,
                "configuration/offer/variants",
                "portrait_image",
                id,
                assetsBaseUrl
            )
        }

        image = doc["landscape_image"] as? Map<String, String>?
        image?.let {
            val lImage = MultiVersionImageDataVO(it)
            landscapeImage = MultiVersionImageVO(
                lImage.filename,
                lImage.extension,
                lImage.versions,
                "configuration/offer/variants",
                "landscape_image",
                id,
                assetsBaseUrl
            )
        }
    }
}

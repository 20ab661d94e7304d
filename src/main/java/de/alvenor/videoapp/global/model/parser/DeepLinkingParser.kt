/*
 * Reads deep-link data from either a Bundle or a Uri into the public mutable fields, which callers
 * read afterwards. A Uri is routed by its host to query-parameter reading or to path-segment
 * reading, and only the path form fills the three index fields. Neither parse call clears fields
 * it does not assign, so reusing an instance can keep values from an earlier parse. Call
 * hasValidData after parsing to learn whether a type was recognised.
 */
package de.alvenor.videoapp.global.model.parser

import android.net.Uri
import android.os.Bundle

import de.alvenor.videoapp.global.model.DeepLinkingModel

class DeepLinkingParser {

    // Supported links:
    //  - hosts "filters", "yoga-profile" and "recommendations" with an optional item_id query parameter
    //  - host "deeplink" with item_type and item_id query parameters
    //  - any other host: path segments /<type>/<id>/<index>/<indexType>/<indexTypeId>

    companion object {
        const val ITEM_TYPE = "item_type"
        const val ITEM_ID = "item_id"
        const val DEEPLINK = "deeplink"
        const val FILTERS = "filters"
        const val YOGA_PROFILE = "yoga-profile"
        const val RECOMMENDATIONS = "recommendations"
    }

    /**
     * Every parse path may assign this, and hasValidData checks nothing else.
     */
    var type: DeepLinkingModel.DeeplinkType? = null
    var id: String? = null
    var index: String? = null
    var indexType: DeepLinkingModel.DeeplinkType? = null
    var indexTypeId: String? = null
    var linkUri: Uri? = null


    /**
     * Only id and type change here, while linkUri and the index fields keep whatever they held
     * before.
     */
    fun parse(deeplinkData: Bundle) {
        id = deeplinkData.getString(ITEM_ID)
        type = deeplinkData.getString(ITEM_TYPE)?.let { DeepLinkingModel.DeeplinkType.byString(it) }
    }

    fun parse(deeplinkData: Uri) {
        // The Uri is stored before the host check, so it is kept even when the host is null and
        // nothing else is set.
        linkUri = deeplinkData
        val host = deeplinkData.host

        host?.let {
            // For these three hosts the host itself supplies the type, so a filters link with
            // item_id=7 gives the type from "filters" and id "7".
            if (listOf(FILTERS, YOGA_PROFILE, RECOMMENDATIONS).contains(host)) {
                id = deeplinkData.getQueryParameter(ITEM_ID)
                type = DeepLinkingModel.DeeplinkType.byString(host)
            } else if (host == DEEPLINK) {
                // A missing item_type query parameter leaves type null, so hasValidData reports
                // false.
                type = deeplinkData.getQueryParameter(ITEM_TYPE)?.let { DeepLinkingModel.DeeplinkType.byString(it) }
                id = deeplinkData.getQueryParameter(ITEM_ID)
            } else {
                parsePathSegments(deeplinkData)
            }
        }

    }

    /**
     * A link with a type but no id still counts as valid.
     */
    fun hasValidData(): Boolean {
        return this.type != null
    }

    private fun parsePathSegments(deeplinkData: Uri) {
        // Segments are positional, and getOrNull turns missing trailing ones into null: /video/42
        // gives the type from "video", id "42" and null for the rest. An empty path leaves every
        // field unchanged.
        deeplinkData.pathSegments?.takeIf { !it.isNullOrEmpty() }?.let { list ->
            type = DeepLinkingModel.DeeplinkType.byString(list.getOrNull(0))
            id = list.getOrNull(1)
            index = list.getOrNull(2)
            indexType = list.getOrNull(3)?.let { DeepLinkingModel.DeeplinkType.byString(it) }
            indexTypeId = list.getOrNull(4)
        }
    }

}

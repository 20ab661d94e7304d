/*
 * Holds a static page that Gson parses from id, title and body_html; rawJsonData is transient, so
 * Gson neither reads nor writes it.
 */
package de.alvenor.videoapp.global.model.vo

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class StaticPageVO(
    @JvmField @SerializedName("id") @Expose var id: String? = null,
    @JvmField @SerializedName("title") @Expose var title: String? = null,
    @JvmField @SerializedName("body_html") @Expose var bodyHtml: String? = null,
    @JvmField @Transient var rawJsonData: String? = null)

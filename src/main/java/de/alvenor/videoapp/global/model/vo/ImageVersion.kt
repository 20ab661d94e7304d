/*
 * Lists the image widths that are available as versions, pairing each with its lowercase type
 * string and its pixel width.
 */
package de.alvenor.videoapp.global.model.vo

enum class ImageVersion(val type: String) {
    W375("w375"),
    W480("w480"),
    W750("w750"),
    W840("w840"),
    W1668("w1668"),
    W2732("w2732")
    ;

    val imageWidth: Int
        get() = when(this) {
            W375 -> 375
            W480 -> 480
            W750 -> 750
            W840 -> 840
            W1668 -> 1668
            W2732 -> 2732
        }

    companion object {
        /**
         * Matches the type exactly, so "W375" or an unknown width yields null.
         */
        fun from(findType: String): ImageVersion? = ImageVersion.values().firstOrNull { it.type == findType }
    }
}

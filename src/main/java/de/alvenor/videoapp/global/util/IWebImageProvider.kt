/*
 * Abstracts turning a URI into a web image, returning an untyped result.
 */
package de.alvenor.videoapp.global.util

import android.net.Uri

interface IWebImageProvider {
    fun getWebImage(uri: Uri?): Any?
}

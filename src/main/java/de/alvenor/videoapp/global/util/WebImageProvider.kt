/*
 * Wraps a non-null URI in a Play services WebImage; a null URI yields null.
 */
package de.alvenor.videoapp.global.util

import android.net.Uri

import com.google.android.gms.common.images.WebImage

class WebImageProvider : IWebImageProvider {

    override fun getWebImage(uri: Uri?): Any? =
        if (uri != null) WebImage(uri) else null

}

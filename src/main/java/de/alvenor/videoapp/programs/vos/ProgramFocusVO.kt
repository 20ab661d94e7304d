/*
 * Holds a program focus's id, image URL and title for Firestore mapping and Parcelize parceling.
 */
package de.alvenor.videoapp.programs.vos

import android.os.Parcelable

import com.google.firebase.firestore.PropertyName

import kotlinx.parcelize.Parcelize

/**
 * PropertyName maps the stored image_url field onto imageURL.
 */
@Parcelize
data class ProgramFocusVO(
        @JvmField val id                                  : Int? = null,
        @JvmField @PropertyName("image_url") val imageURL : String? = null,
        @JvmField var title                               : String? = null
) : Parcelable

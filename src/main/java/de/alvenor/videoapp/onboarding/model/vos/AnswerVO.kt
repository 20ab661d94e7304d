/*
 * Holds one answer option. Gson maps "answer_id" and "selected" explicitly, while label,
 * description and slug use their Kotlin names as JSON keys.
 */
package de.alvenor.videoapp.onboarding.model.vos

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AnswerVO(
    @JvmField
    @SerializedName("answer_id")
    var answerId: Int,
    var label: String,
    var description: String? = null,
    var slug: String? = null,
    @JvmField
    @SerializedName("selected")
    var selected: Boolean = false
) : Serializable

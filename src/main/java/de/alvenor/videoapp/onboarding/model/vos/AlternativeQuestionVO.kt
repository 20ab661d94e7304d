/*
 * Holds an alternative question: Gson maps the JSON "id" key to questionId, and reads "text" under
 * its own field name.
 */
package de.alvenor.videoapp.onboarding.model.vos

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AlternativeQuestionVO(
    @JvmField
    @SerializedName("id")
    var questionId: Int,
    var text: String
) : Serializable

/*
 * Pairs one question id with a list of answer ids, serialized by Gson under question_id and
 * answer_ids.
 */
package de.alvenor.videoapp.onboarding.model.vos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UserQA(
    @SerializedName("question_id")
    @Expose
    val questionId: Int,

    @SerializedName("answer_ids")
    @Expose
    val answers: List<Int>
) : Serializable

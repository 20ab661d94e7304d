/*
 * Wraps the collected answers in one Gson-serializable request body whose JSON holds a single
 * "answers" array.
 */
package de.alvenor.videoapp.onboarding.model.requests

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import de.alvenor.videoapp.onboarding.model.vos.UserQA
import java.io.Serializable

data class UserAnswersRequest(
    @Expose
    @SerializedName("answers")
    val answers: List<UserQA>
) : Serializable

/*
 * Models the profile API response: personal info, the question list that YogaProfileService caches
 * and searches, and the status string, each filled by Gson from the JSON key in its annotation.
 */
package de.alvenor.videoapp.myprofile.data.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO
import java.io.Serializable

data class UserProfileVO (
        @Expose @SerializedName("profile_info")                  var personalInfo: PersonalDataVO,
        @Expose @SerializedName("questions")                     var yogaProfileQuestionAnswers: List<OnboardingQuestionVO>,
        @Expose @SerializedName("profile_questions_status")      var profileQuestionsStatus: String
): Serializable

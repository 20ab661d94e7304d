package de.alvenor.videoapp.myprofile.presentation.view.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

// Extra View Value Object to add boolean
data class OnboardingQuestionViewVO(
    @JvmField
    @SerializedName("id")
    var questionId: Int,
    var headline: String,
    var hasAnswer : Boolean = false,
    var answer : String,
    var skipped : Boolean = false,
) : Serializable

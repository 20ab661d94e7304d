/*
 * Models one onboarding question as Gson reads it from JSON: its texts, how answers are picked and
 * laid out, its stage and its AnswerVO options. Layout, stage, selection and next action are kept
 * as plain strings. Their known values are the value strings of QuestionLayout, QuestionStage,
 * QuestionTypeSelection and NextAction.
 */
package de.alvenor.videoapp.onboarding.model.vos

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class OnboardingQuestionVO(
    @JvmField
    @Expose
    @SerializedName("id")
    var questionId: Int,
    @JvmField
    @Expose
    @SerializedName("headline")
    var headline: String,
    @JvmField
    @Expose
    @SerializedName("question")
    var question: String,
    @JvmField
    @Expose
    @SerializedName("description")
    var description: String? = null,
    @JvmField
    @Expose
    @SerializedName("selection")
    var selection: String,
    @JvmField
    @Expose
    @SerializedName("mandatory")
    var mandatory: Boolean = false,
    @JvmField
    @Expose
    @SerializedName("layout") // options: chips/ health/ selection
    var layout: String,
    @JvmField
    @SerializedName("is_main_question")
    var isMainQuestion: Boolean = false,
    @JvmField
    @SerializedName("skip_text")
    var skipText: String? = null,
    @JvmField
    @SerializedName("none_answer_text")
    var noneAnswerText: String? = null,
    @JvmField
    @SerializedName("alternative_question")
    var alternativeQuestion: AlternativeQuestionVO?,
    @JvmField
    @SerializedName("next_action")
    var nextAction: String? = null,
    @JvmField
    @Expose
    @SerializedName("stage") // options: Stage1/ Stage2/ Stage3/ Stage4
    var stage: String,
    @JvmField
    @Expose
    @SerializedName("answers")
    var answers: List<AnswerVO>,

    @JvmField
    @Expose
    @SerializedName("skipped")
    var skipped: Boolean = false,

    @JvmField
    @SerializedName("none_answered")
    var isNoneAnswered: Boolean = false

) : Serializable

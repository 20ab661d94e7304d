/*
 * Adapts the yoga profile service for the profile screen by passing profile and question lookups
 * straight through to the injected IYogaProfileService. It also turns onboarding question records
 * into flat display rows. getParsedName and parseYogaProfileQAList only read their arguments, so
 * they keep no state between calls.
 */
package de.alvenor.videoapp.myprofile.presentation.viewModel

import bolts.Task

import de.alvenor.videoapp.global.BaseViewModel
import de.alvenor.videoapp.global.helper.Constants
import de.alvenor.videoapp.myprofile.data.api.IYogaProfileService
import de.alvenor.videoapp.myprofile.data.model.UserProfileVO
import de.alvenor.videoapp.myprofile.presentation.view.model.OnboardingQuestionViewVO
import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO

class YogaProfileViewModel(
    private val service: IYogaProfileService
) : BaseViewModel() {

    /**
     * Get Myprofile data
     * @return Task<UserProfileVO>
     */
    fun getMyProfile(): Task<UserProfileVO> {
        return service.getYogaProfile()
    }

    /**
     * Generate fullName by checking firstName and lastName
     */
    fun getParsedName(firstName: String?, lastName: String?): String {
        var fullName = ""

        // Each part is added only when it is non-null and non-empty, so a missing first name
        // leaves a leading space: (null, "Doe") gives " Doe", and (null, null) gives an empty
        // string.
        if (!firstName.isNullOrEmpty()) {
            fullName += firstName
        }

        if (!lastName.isNullOrEmpty()) {
            fullName += " $lastName"
        }

        return fullName
    }

    /**
     * Check YogaProfileStatus and return boolean
     */
    fun isYogaProfileEmpty(status: String): Boolean {
        return status == Constants.YogaProfileStatus.Empty.value
    }


    //This helps with structure of the questions and answers
    fun parseYogaProfileQAList(questionAnswersList: List<OnboardingQuestionVO>): List<OnboardingQuestionViewVO> {
        return questionAnswersList.map { questionAnswer ->
            val answers = mutableListOf<String>()

            // A none-answer text wins over a skip text, and selected labels are used only when
            // neither applies with non-null text; for example, selected labels "A" and "B" become
            // the answer "A, B" with hasAnswer true.
            if (questionAnswer.isNoneAnswered && questionAnswer.noneAnswerText != null) {
                answers.add(questionAnswer.noneAnswerText as String)
            } else if (questionAnswer.skipped && questionAnswer.skipText != null) {
                answers.add(questionAnswer.skipText as String)
            } else {
                questionAnswer.answers.forEach { answer ->
                    if (answer.selected) {
                        answers.add(answer.label)
                    }
                }
            }

            OnboardingQuestionViewVO(
                questionId = questionAnswer.questionId,
                headline = questionAnswer.headline,
                hasAnswer = answers.isNotEmpty(),
                answer = answers.joinToString(", "),
                skipped = questionAnswer.skipped
            )
        }
    }

     fun getQuestionById(id: Int): OnboardingQuestionVO {
         // The cast throws if the service returns null or a different type.
         return service.getQuestionById(id) as OnboardingQuestionVO
     }


    fun getQuestionsList() : List<OnboardingQuestionVO>? {
        return service.getQuestions()
    }
}

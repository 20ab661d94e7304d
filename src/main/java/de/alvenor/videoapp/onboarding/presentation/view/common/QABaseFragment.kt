/*
 * Intro slide base that adds an abstract OnboardingQuestionVO, which each subclass must provide.
 */
package de.alvenor.videoapp.onboarding.presentation.view.common

import de.alvenor.videoapp.onboarding.model.vos.OnboardingQuestionVO

abstract class QABaseFragment : IntroBaseFragment() {

    private val TAG = QABaseFragment::class.java.name

    abstract var question: OnboardingQuestionVO

}

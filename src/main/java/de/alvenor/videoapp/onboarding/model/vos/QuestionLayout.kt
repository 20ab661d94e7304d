/*
 * Names the three layout strings an onboarding question may carry.
 */
package de.alvenor.videoapp.onboarding.model.vos

enum class QuestionLayout(val value: String) {
    HEALTH("health"),
    CHIPS("chips"),
    SELECTION("selection"),
}

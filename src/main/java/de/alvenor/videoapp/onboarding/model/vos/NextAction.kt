/*
 * Lists the known strings for a question's next_action field.
 */
package de.alvenor.videoapp.onboarding.model.vos

enum class NextAction(val value: String) {
    LEVEL("level"),
    RECOMMENDATION("recommendation"),
}

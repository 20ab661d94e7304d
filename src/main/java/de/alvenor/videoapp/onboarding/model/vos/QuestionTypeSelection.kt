/*
 * Lists the strings for the selection field: multiple answers or a single answer.
 */
package de.alvenor.videoapp.onboarding.model.vos

enum class QuestionTypeSelection(val value: String) {
    MULTIPLE("multiple"),
    SINGLE("single"),
}

/*
 * Stage strings keep the capital S shown in the stage field's options.
 */
package de.alvenor.videoapp.onboarding.model.vos

enum class QuestionStage(val value: String) {
    STAGE1("Stage1"),
    STAGE2("Stage2"),
    STAGE3("Stage3"),
    STAGE4("Stage4"),
}

/*
 * Four slug strings, each constant keeping its lowercase hyphenated text in value.
 */
package de.alvenor.videoapp.onboarding.model.vos

enum class SlugImageValues(val value: String) {
    SANFT_RUHIG("sanft-ruhig"),
    SPIRITUELL("spirituell"),
    PRAZISE_LANGSAM("prazise-langsam"),
    DYNAMISCH_KRAFTVOLL("dynamisch-kraftvoll");

}

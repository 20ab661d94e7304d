package de.alvenor.videoapp.onboarding.presentation.view.common.helpers

/**
 * How the intro slides move while the pager scrolls; SlidesViewPager applies the matching page
 * transformer.
 */
sealed class SlideTransformerType {

    /**
     * A slide's content lags behind the slide itself.
     */
    class Parallax : SlideTransformerType()

    /**
     * The slides stay in place and cross-fade.
     */
    object Fade : SlideTransformerType()
}

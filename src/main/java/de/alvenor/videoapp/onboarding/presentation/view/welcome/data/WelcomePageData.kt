package de.alvenor.videoapp.onboarding.presentation.view.welcome.data

import android.os.Bundle

/**
 * Data of a welcome page.
 *
 * @property title Title of the View Pager Item.
 * @property description Description of the View Pager Item.
 * @property imageDrawable Drawable of image View of the View Pager Item.
 * @constructor Create Welcome page data; every value is optional.
 */
data class WelcomePageData @JvmOverloads constructor(
    var title: CharSequence? = null,
    var description: CharSequence? = null,
    var imageDrawable: Int? = null
){


    /**
     * Return title in string.
     *
     * @return title in [String].
     */
    private fun getTitleString(): String? {
        return title?.toString()
    }

    /**
     * Return description as string.
     *
     * @return description in [String].
     */
    private fun getDescriptionString(): String? {
        return description?.toString()
    }

    /**
     * Create  bundle from this.
     */

    fun toBundle(): Bundle {
        val bundle = Bundle()

        with(bundle) {
            // Text is flattened with toString, so any styling spans on the title or description
            // are not kept in the bundle.
            putString("title", getTitleString())
            putString("desc", getDescriptionString())
            // The "drawable" key is only written when an image is set, so a reader must check for
            // the key rather than trust Bundle's default of zero.
            imageDrawable?.let {
                putInt("drawable", it)
            }
        }

        return bundle
    }
}

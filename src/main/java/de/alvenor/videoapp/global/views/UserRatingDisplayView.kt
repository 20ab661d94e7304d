/*
 * Custom ConstraintLayout that inflates its own rating layout into itself and shows a user's star
 * count as text, passing whether the count differs from -1 to setVisible.
 */
package de.alvenor.videoapp.global.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.extensions.setVisible

class UserRatingDisplayView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_user_rating_display, this)
    }

    fun setUserStars(userStars: Int) {
        // -1 means the user has not rated yet
        setVisible(userStars != -1)
        // The text is written even while hidden, so an unrated view still holds the string "-1".
        findViewById<TextView>(R.id.userRatingTextView).text = userStars.toString()
    }

}

/*
 * Shows a row of level badges and a separate "all levels" label from an inflated layout. Assigning
 * levels hides every badge in the holder, then reveals and tints each listed one. The tint comes
 * from getColorForLevelNumber, which reads colorStyle. colorStyle is read only during that
 * assignment, so set it before levels for it to take effect.
 */
package de.alvenor.videoapp.global.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.Constants

class LevelNumbersView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attributeSet, defStyleAttr) {
    /**
     * Setter for Java callers. The property's own setter is renamed assignLevels so the two JVM
     * signatures don't clash.
     */
    fun setLevels(value: ArrayList<Int>?) { levels = value }

    @set:JvmName("assignLevels")
    var levels: ArrayList<Int>? = null
        set(value) {
            field = value

            if (!isInEditMode) {
                val holder = findViewById<LinearLayout>(R.id.levelHolder)
                val levelAll = findViewById<TextView>(R.id.levelAll)

                // Resets every child to GONE so badges from an earlier assignment don't stay
                // visible. A null or empty list leaves them all hidden.
                for (x in 0 until holder.childCount) {
                    holder.getChildAt(x).visibility = View.GONE
                }

                field?.forEach { level ->
                    val color = getColorForLevelNumber(level)

                    // -1 stands for all levels
                    if (level == -1) {
                        levelAll.visibility = View.VISIBLE
                        levelAll.setTextColor(color)
                    } else {
                        // Badges are found by tag: level 2 looks for "level_2". A level with no
                        // matching view is skipped through the safe calls.
                        val levelNumber = holder.findViewWithTag<ImageView>("level_$level")
                        levelNumber?.setColorFilter(color)
                        levelNumber?.visibility = View.VISIBLE
                    }
                }
            }
        }
    var colorStyle: ColorStyle = ColorStyle.Default

    init {
        inflate(context, R.layout.view_level_numbers, this)
    }

    /**
     * With White style every level gets one accent color. Otherwise values equal to the L0 to L3
     * ordinals get their own color, and anything else, including -1, gets levelAllColor.
     */
    private fun getColorForLevelNumber(levelNumber: Int): Int {
        return if (colorStyle == ColorStyle.White) {
            ContextCompat.getColor(context, R.color.accentButtonFontColor)
        } else {
            when (levelNumber) {
                Constants.Levels.L0.ordinal -> ContextCompat.getColor(
                    context,
                    R.color.colorLevel0
                )
                Constants.Levels.L1.ordinal -> ContextCompat.getColor(
                    context,
                    R.color.colorLevel1
                )
                Constants.Levels.L2.ordinal -> ContextCompat.getColor(
                    context,
                    R.color.colorLevel2
                )
                Constants.Levels.L3.ordinal -> ContextCompat.getColor(
                    context,
                    R.color.colorLevel3
                )
                else -> ContextCompat.getColor(context, R.color.levelAllColor)
            }
        }
    }

    enum class ColorStyle {
        Default,
        White
    }
}

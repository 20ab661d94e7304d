/*
 * Shows a tappable banner for a user's program. Assigning userProgramVO fills the inflated
 * layout's subtitle, status icons, tint and calendar number from the program's next unit. A tap on
 * the main layout passes that same object to the registered OnClickListener. The setter and the
 * click handler share the userProgramVO field, so a tap forwards whatever value was assigned last.
 */
package de.alvenor.videoapp.programs.views.banner

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat

import de.alvenor.videoapp.R
import de.alvenor.videoapp.global.helper.DateHelper
import de.alvenor.videoapp.programs.vos.UserProgramVO

class ProgramBannerView : ConstraintLayout {

    /**
     * Optional receiver of banner taps; while it is null, a tap only gives haptic feedback.
     */
    private var clickListener: OnClickListener? = null

    fun setClickListener(listener: OnClickListener?) {
        clickListener = listener
    }

    /**
     * The child views are looked up again on every assignment and nothing is reset, so assigning
     * null, or a program with no next unit, leaves the previous content on screen.
     */
    var userProgramVO: UserProgramVO? = null
        set(value) {
            field = value

            val subtitle = findViewById<TextView>(R.id.subtitle)
            val checkIcon = findViewById<ImageView>(R.id.checkIcon)
            val arrowRight = findViewById<ImageView>(R.id.arrowRight)
            val calendarText = findViewById<AppCompatTextView>(R.id.calendarText)
            val backgroundView = findViewById<View>(R.id.backgroundView)

            // Everything below depends on the next unit's index; the nested lets read the
            // property, which already holds value.
            value?.nextUnitIndex?.let {
                val program = userProgramVO?.program
                val userProgramUnit = userProgramVO?.getUserProgramUnit(it)
                val readableIndex = userProgramVO?.getProgramUnit(it)?.readableUnitIndex

                program?.let {
                    // The wrapped background drawable and the calendar number both take the
                    // program colour; Color.parseColor throws on a string it cannot parse.
                    val wrappedDrawable = DrawableCompat.wrap(backgroundView.background)
                    it.backgroundColor?.let { color ->
                        DrawableCompat.setTint(wrappedDrawable, Color.parseColor(color))
                        calendarText.setTextColor(Color.parseColor(color))
                    }

                    userProgramUnit?.let {
                        // A completed unit swaps the arrow for the check mark; INVISIBLE keeps the
                        // space of the hidden icon reserved.
                        if (it.completedAt != null) {
                            arrowRight.visibility = View.INVISIBLE
                            checkIcon.visibility = View.VISIBLE
                        } else {
                            arrowRight.visibility = View.VISIBLE
                            checkIcon.visibility = View.INVISIBLE
                        }

                        // Without a due date the subtitle is left unchanged; otherwise the focus
                        // name is used first, then the title, then an empty string.
                        it.dueDate?.let { dueDate ->
                            val focus = program.primaryFocusName
                                ?: program.title
                                ?: ""
                            val fmtString = context.getString(R.string.program_banner_subtitle)
                            subtitle.text = fmtString.format(focus, DateHelper.getTodayTomorrowDate(context, dueDate))
                        }
                    }
                }

                // The calendar text shows the unit's readable index, not the raw nextUnitIndex
                // used for the lookups.
                readableIndex?.let {
                    calendarText.text = it.toString()
                }
            }
        }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.view_program_banner, this)

        findViewById<View>(R.id.mainLayout).setOnClickListener {
            it.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
            // The tap is dropped unless both a program and a listener are set.
            userProgramVO?.let { program ->
                clickListener?.onClickBanner(program)
            }
        }
    }

    interface OnClickListener {
        fun onClickBanner(userProgramVO: UserProgramVO)
    }
}

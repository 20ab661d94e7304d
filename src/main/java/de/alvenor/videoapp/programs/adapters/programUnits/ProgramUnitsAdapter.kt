/*
 * Supplies a ViewPager with one ProgramUnitView page per unit of the program inside the current
 * UserProgramVO. Each page gets the program unit and the user's unit at the same index, a
 * completion flag and a tag built from its position. A page is removed from the container when the
 * pager destroys it.
 */
package de.alvenor.videoapp.programs.adapters.programUnits

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import de.alvenor.videoapp.programs.views.programUnits.ProgramUnitView
import de.alvenor.videoapp.programs.vos.UserProgramVO

class ProgramUnitsAdapter(private var userProgramVO: UserProgramVO,
                          private val listener: ProgramUnitView.OnClickListener): PagerAdapter() {

    companion object {
        const val ID = "program_units_item_"

        fun getTag(position: Int): String {
            return "$ID$position"
        }
    }

    /**
     * Only swaps the stored user program: pages created afterwards and getCount use it, while
     * pages already created keep their earlier values.
     */
    fun update(userProgramVO: UserProgramVO) {
        this.userProgramVO = userProgramVO
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        val view = ProgramUnitView(context)
        view.listener = listener
        view.userProgramVO = userProgramVO
        view.programUnitVO = userProgramVO.program?.units?.get(position)
        view.userProgramUnitVO = userProgramVO.units?.get(position)
        // A unit counts as completed when the whole program is finished or when this unit has its
        // own completion time.
        view.isCompleted = (userProgramVO.finishedAt != null) || (view.userProgramUnitVO?.completedAt != null)
        // For position 2 the tag is "program_units_item_2".
        view.tag = getTag(position)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        return userProgramVO.program?.units?.size ?: 0
    }

}
